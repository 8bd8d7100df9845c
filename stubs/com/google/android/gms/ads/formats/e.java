package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for the ad network's content native ad (obfuscated name "e").
 */
public class e extends com.google.android.gms.ads.formats.a {
    public e(String headline, String body, String callToAction, b logo, b image, AdListener listener) {
        super(headline, body, callToAction, logo, image, listener);
    }

    public void l() {
        release();
    }

    public interface a {
        void onContentAdLoaded(e ad);
    }
}
