package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Mobile Ads SDK's NativeAd, the base of NativeAppInstallAd and
 * NativeContentAd: the assets of one loaded ad and the loader's listener, which hears about clicks
 * until the ad is destroyed.
 */
public abstract class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    /**
     * The app icon of an app install ad, the logo of a content ad.
     */
    final Image iconOrLogo;
    private final List<Image> images = new ArrayList<>();
    AdListener listener;

    NativeAd(String headline, String body, String callToAction, Image iconOrLogo, Image image, AdListener listener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.iconOrLogo = iconOrLogo;
        this.images.add(image);
        this.listener = listener;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public List<Image> getImages() {
        return images;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    void release() {
        images.clear();
        listener = null;
    }

    /**
     * An image asset.
     */
    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
