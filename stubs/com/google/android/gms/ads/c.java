package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's ad request (obfuscated name "c"), built through c.a.
 */
public class c {
    c() {
    }

    public static class a {
        public c a() {
            return new c();
        }
    }
}
