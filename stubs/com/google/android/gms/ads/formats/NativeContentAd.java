package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for the Google Mobile Ads SDK's NativeContentAd.
 */
public class NativeContentAd extends NativeAd {
    /**
     * Unlike the SDK's abstract class, this takes assets directly.
     */
    public NativeContentAd(String headline, String body, String callToAction, Image logo, Image image, AdListener listener) {
        super(headline, body, callToAction, logo, image, listener);
    }

    public Image getLogo() {
        return iconOrLogo;
    }

    public void destroy() {
        release();
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
