package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Stand-in for the Google Mobile Ads SDK's AdLoader, built through AdLoader.Builder. A load
 * for a set ad unit delivers, on the main looper, one ad of a requested format with a headline, a
 * body, a call to action and solid-colour images. When both formats are requested they take turns.
 */
public class AdLoader {
    private static int loadCount;

    private final Context context;
    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener listener;

    AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        appInstallListener = builder.appInstallListener;
        contentListener = builder.contentListener;
        listener = builder.listener;
    }

    /**
     * The request is ignored and nothing is fetched, unlike the SDK; the ad is built locally from
     * the app's label and a running count.
     */
    public void loadAd(AdRequest request) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId) || (appInstallListener == null && contentListener == null)) {
                    listener.onAdFailedToLoad(1);
                    return;
                }
                CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
                String body = "Ad " + (loadCount + 1) + " for unit " + adUnitId;
                NativeAd.Image icon = new NativeAd.Image(new ColorDrawable(Color.rgb(0x3F, 0x51, 0xB5)));
                NativeAd.Image image = new NativeAd.Image(new ColorDrawable(Color.rgb(0xFF, 0xC1, 0x07)));
                // With both listeners set, one static count shared by all loaders alternates the
                // formats: counts 0 and 2 give app install ads, 1 and 3 give content ads.
                boolean appInstall = appInstallListener != null && (contentListener == null || loadCount % 2 == 0);
                loadCount++;
                if (appInstall) {
                    appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(appName.toString(), body, "Install", icon, image, listener));
                } else {
                    contentListener.onContentAdLoaded(new NativeContentAd(appName.toString(), body, "Open", icon, image, listener));
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener listener = new AdListener();

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener) {
            this.appInstallListener = appInstallListener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener contentListener) {
            this.contentListener = contentListener;
            return this;
        }

        /**
         * The options are dropped here, so video settings such as start muted take no effect,
         * unlike the SDK.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
