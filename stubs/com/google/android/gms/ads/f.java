package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

/**
 * Stand-in for the ad network's interstitial ad (obfuscated name "f"). A load for a set ad unit
 * reports loaded on the main looper (error 1, invalid request, without a unit). A show of a loaded
 * ad reports opened, then closed, and uses the ad up.
 */
public class f {
    private final Handler handler;
    private String adUnitId;
    private com.google.android.gms.ads.a listener = new com.google.android.gms.ads.a();
    private boolean loaded;

    public f(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void a(com.google.android.gms.ads.a listener) {
        this.listener = listener;
    }

    public void a(c request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onAdFailedToLoad(1);
                } else {
                    loaded = true;
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void f() {
        if (loaded) {
            loaded = false;
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
