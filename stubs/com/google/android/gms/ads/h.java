package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's video controller (obfuscated name "h"). Ads from this stand-in
 * carry images only, so there is never video content and the callbacks are only kept.
 */
public class h {
    private a callbacks;

    public void a(a callbacks) {
        this.callbacks = callbacks;
    }

    public boolean i() {
        return false;
    }

    /**
     * Video lifecycle callbacks; d() is the end of the video.
     */
    public static abstract class a {
        public void d() {
        }
    }
}
