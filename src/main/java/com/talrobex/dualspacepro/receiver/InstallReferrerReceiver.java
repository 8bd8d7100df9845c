/*
 * Handles the install-referrer broadcast. It stores the raw referrer string in preferences,
 * reports it as a statistic, then pulls out utm_source and reports that as the install channel.
 */
package com.talrobex.dualspacepro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talrobex.dualspacepro.util.pref.PrefUtils;
import com.talrobex.framework.utils.AppUtils;

import app.boost.StatisticsManager;

/**
 * 安装时渠道统计
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    public static final String TAG = "InstallReferrerReceiver";

    /**
     * 渠道参数格式：utm_source%3D...
     * */
    private final static String UTM_SOURCE_PREFIX = "utm_source%3D";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // If the extra is missing or empty, nothing is stored or reported.
            String referrer = intent.getStringExtra("referrer");
            Log.i(TAG, "onReceive referrer " + referrer);
            if (!TextUtils.isEmpty(referrer)) {
                PrefUtils.putString(AppUtils.KEY_INSTALL_REFERRER, referrer);
                StatisticsManager.getInstance().sendStatistic("app_env", "app_new_install_referrer", referrer, false);
                Uri uri = Uri.parse("?" + referrer); // 以问号开头解析，就可以当做get请求的参数列表一样了
                // For a referrer of "utm_source=google&utm_medium=cpc", the channel is "google".
                // When the key is missing the call returns null, and no channel event is sent.
                String channel = uri.getQueryParameter("utm_source");
                Log.i(TAG, "onReceive channel " + channel);
                if (!TextUtils.isEmpty(channel)) {
                    StatisticsManager.getInstance().sendStatistic("app_env", "app_new_install_channel", channel, true);
                }
            }
        }
    }
}
