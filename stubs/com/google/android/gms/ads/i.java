package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's video options (obfuscated name "i"), built through i.a.
 */
public class i {
    final boolean startMuted;

    i(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public static class a {
        private boolean startMuted;

        public a a(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public i a() {
            return new i(startMuted);
        }
    }
}
