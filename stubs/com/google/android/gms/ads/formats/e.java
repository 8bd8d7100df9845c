package com.google.android.gms.ads.formats;

/**
 * Stand-in for the ad network's content native ad (obfuscated name "e").
 */
public class e extends com.google.android.gms.ads.formats.a {
    public e(String headline, String body, String callToAction, b logo, b image, com.google.android.gms.ads.a listener) {
        super(headline, body, callToAction, logo, image, listener);
    }

    public void l() {
        release();
    }

    public interface a {
        void onContentAdLoaded(e ad);
    }
}
