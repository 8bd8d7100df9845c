package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

/**
 * Stand-in for the Google Mobile Ads SDK's NativeAppInstallAd.
 */
public class NativeAppInstallAd extends NativeAd {
    private final VideoController videoController = new VideoController();

    /**
     * Unlike the SDK's abstract class, this stub builds an ad from given assets.
     */
    public NativeAppInstallAd(String headline, String body, String callToAction, Image icon, Image image, AdListener listener) {
        super(headline, body, callToAction, icon, image, listener);
    }

    public Image getIcon() {
        return iconOrLogo;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public void destroy() {
        release();
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
