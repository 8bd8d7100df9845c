package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

/**
 * Stand-in for the ad network's app install native ad (obfuscated name "d").
 */
public class d extends com.google.android.gms.ads.formats.a {
    private final VideoController videoController = new VideoController();

    public d(String headline, String body, String callToAction, b icon, b image, AdListener listener) {
        super(headline, body, callToAction, icon, image, listener);
    }

    public VideoController j() {
        return videoController;
    }

    public void n() {
        release();
    }

    public interface a {
        void onAppInstallAdLoaded(d ad);
    }
}
