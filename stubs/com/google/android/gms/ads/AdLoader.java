package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.d;
import com.google.android.gms.ads.formats.e;

/**
 * Stand-in for the Google Mobile Ads SDK's AdLoader, built through AdLoader.Builder. A load
 * for a set ad unit delivers, on the main looper, one ad of a requested format with a headline, a
 * body, a call to action and solid-colour images. When both formats are requested they take turns.
 */
public class AdLoader {
    private static int loadCount;

    private final Context context;
    private final String adUnitId;
    private final d.a appInstallListener;
    private final e.a contentListener;
    private final AdListener listener;

    AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        appInstallListener = builder.appInstallListener;
        contentListener = builder.contentListener;
        listener = builder.listener;
    }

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
                com.google.android.gms.ads.formats.a.b icon = new com.google.android.gms.ads.formats.a.b(new ColorDrawable(Color.rgb(0x3F, 0x51, 0xB5)));
                com.google.android.gms.ads.formats.a.b image = new com.google.android.gms.ads.formats.a.b(new ColorDrawable(Color.rgb(0xFF, 0xC1, 0x07)));
                boolean appInstall = appInstallListener != null && (contentListener == null || loadCount % 2 == 0);
                loadCount++;
                if (appInstall) {
                    appInstallListener.onAppInstallAdLoaded(new d(appName.toString(), body, "Install", icon, image, listener));
                } else {
                    contentListener.onContentAdLoaded(new e(appName.toString(), body, "Open", icon, image, listener));
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private d.a appInstallListener;
        private e.a contentListener;
        private AdListener listener = new AdListener();

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(d.a appInstallListener) {
            this.appInstallListener = appInstallListener;
            return this;
        }

        public Builder forContentAd(e.a contentListener) {
            this.contentListener = contentListener;
            return this;
        }

        public Builder withNativeAdOptions(com.google.android.gms.ads.formats.b options) {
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
