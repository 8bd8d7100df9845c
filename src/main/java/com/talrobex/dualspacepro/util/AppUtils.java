/*
 * Builds VIEW intents for store listings. startView is package-private so that AppActionUtils can
 * share it.
 */
package com.talrobex.dualspacepro.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens the app store page of a package.
 */
public class AppUtils {

    /**
     * Opens the market listing of packageName, with the referrer when one is given. Without a
     * market app the web listing opens instead.
     */
    public static void openMarket(Context context, String packageName, String referrer) {
        // With package pkg and referrer utm_source=banner, this gives
        // details?id=pkg&referrer=utm_source%3Dbanner, because Uri.encode escapes the equals sign.
        String query = "details?id=" + packageName
                + (TextUtils.isEmpty(referrer) ? "" : "&referrer=" + Uri.encode(referrer));
        try {
            startView(context, "market://" + query, null);
        } catch (ActivityNotFoundException e) {
            startView(context, "https://play.google.com/store/apps/" + query, null);
        }
    }

    static void startView(Context context, String uri, String targetPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A null package leaves the intent implicit, so any matching activity may handle it.
        intent.setPackage(targetPackage);
        // NEW_TASK is needed because the context may be a non-Activity one, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
