package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's ad listener (obfuscated name "a"): the events an interstitial or
 * a native loader reports. Every event does nothing unless overridden.
 */
public class a {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }
}
