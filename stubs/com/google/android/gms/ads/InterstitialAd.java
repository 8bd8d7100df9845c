package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

/**
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd. A load for a set ad unit
 * reports loaded on the main looper (error 1, invalid request, without a unit). A show of a loaded
 * ad reports opened, then closed, and uses the ad up.
 */
public class InterstitialAd {
    private final Handler handler;
    private String adUnitId;
    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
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

    /**
     * Unlike the SDK, nothing is displayed: opened and closed are both reported at once, before
     * show returns.
     */
    public void show() {
        if (loaded) {
            loaded = false;
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
