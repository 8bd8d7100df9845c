/*
 * Static helpers that turn a store choice or a promotion key into an ACTION_VIEW launch through
 * the AppUtils in this package.
 */
package com.talrobex.dualspacepro.util;

import android.content.Context;
import android.text.TextUtils;

import com.talrobex.dualspacepro.ads.RecommendImageAds;

/**
 * Actions the screens start: store pages and the promoted app.
 */
public class AppActionUtils {

    /**
     * The package of the Google Play store app. It is used both to test whether Play is installed
     * and as the intent's target.
     */
    private static final String GOOGLE_PLAY = "com.android.vending";

    /**
     * With store "google" and Google Play on the device the listing opens in Google Play; else in
     * any market app, or on the web.
     */
    public static void openAppStore(Context context, String packageName, String store) {
        // The framework AppUtils is written out in full because this package's own AppUtils
        // shadows the short name.
        if ("google".equals(store) && com.talrobex.framework.utils.AppUtils.isAppInstalled(GOOGLE_PLAY)) {
            AppUtils.startView(context, "market://details?id=" + packageName, GOOGLE_PLAY);
        } else {
            // An empty referrer makes openMarket leave the referrer parameter out entirely.
            AppUtils.openMarket(context, packageName, "");
        }
    }

    /**
     * Follows the promotion configured under customKey: its jump URL when set, else the store page
     * of its package with the key as utm_source.
     */
    public static void launchRecommendApp(Context context, String customKey) {
        RecommendImageAds.RecommendConfig config = RecommendImageAds.getConfig(customKey);
        if (!TextUtils.isEmpty(config.jumpUrl)) {
            AppUtils.startView(context, config.jumpUrl, null);
        } else {
            // For a key of banner, the referrer becomes utm_source=banner, which openMarket then
            // URL-encodes.
            AppUtils.openMarket(context, config.packageName, "utm_source=" + customKey);
        }
    }
}
