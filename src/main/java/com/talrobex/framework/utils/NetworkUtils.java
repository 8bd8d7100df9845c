/*
 * Asks the ConnectivityManager of the ContextUtils context for the active NetworkInfo; no active
 * network, or no manager, reads as false.
 */
package com.talrobex.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) ContextUtils.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        // isConnected needs an established connection, while isNetworkAvailable only asks whether
        // one is possible, so it can be true while this is false.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    /**
     * Whether a network is connected, as the crash upload needs.
     */
    public static boolean isNetworkConnected() {
        return isConnected();
    }
}
