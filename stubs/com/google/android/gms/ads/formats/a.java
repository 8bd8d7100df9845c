package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad network's native ad (obfuscated name "a"): the assets of one loaded ad and
 * the loader's listener, which hears about clicks until the ad is destroyed.
 */
public abstract class a {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final b icon;
    private final List<b> images = new ArrayList<>();
    AdListener listener;

    a(String headline, String body, String callToAction, b icon, b image, AdListener listener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.images.add(image);
        this.listener = listener;
    }

    public CharSequence b() {
        return headline;
    }

    public List<b> c() {
        return images;
    }

    public CharSequence d() {
        return body;
    }

    /**
     * The app icon of an app install ad, the logo of a content ad.
     */
    public b e() {
        return icon;
    }

    public CharSequence f() {
        return callToAction;
    }

    void release() {
        images.clear();
        listener = null;
    }

    /**
     * An image asset.
     */
    public static class b {
        private final Drawable drawable;

        public b(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable a() {
            return drawable;
        }
    }
}
