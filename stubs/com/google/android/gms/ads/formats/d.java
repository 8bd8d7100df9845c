package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.h;

/**
 * Stand-in for the ad network's app install native ad (obfuscated name "d").
 */
public class d extends com.google.android.gms.ads.formats.a {
    private final h videoController = new h();

    public d(String headline, String body, String callToAction, b icon, b image, com.google.android.gms.ads.a listener) {
        super(headline, body, callToAction, icon, image, listener);
    }

    public h j() {
        return videoController;
    }

    public void n() {
        release();
    }

    public interface a {
        void onAppInstallAdLoaded(d ad);
    }
}
