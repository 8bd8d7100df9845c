/*
 * Names the preference file and keys for install, update and report-caching data, and reads back
 * the install and update timestamps that install tracking writes into sp_app_file. All three
 * readers treat a missing value as 0.
 */
package com.talrobex.dualspacepro.base;

import com.talrobex.dualspacepro.util.pref.PrefUtils;

import java.util.concurrent.TimeUnit;

/**
 * 安装相关数据
 */
public class InstallPrefs {

    public static final String KEY_DAILY_NOTIFY_SUCCESS_TIME = "sp_report_daily_notify_succ_timestamp";
    public static final String KEY_DAILY_NOTIFY_FAILED_TIME = "sp_report_daily_notify_failed_timestamp";

    /** 缓存上报的前置key */
    public static final String KEY_CACHE_REPORT_PREFIX = "sp_cache_report_prefix_";

    public static final String KEY_CACHE_REPORT_NEW_INSTALL = KEY_CACHE_REPORT_PREFIX + "app_new_install";
    public static final String KEY_CACHE_REPORT_UPDATE = KEY_CACHE_REPORT_PREFIX + "app_update";
    public static final String KEY_CACHE_REPORT_OPEN = KEY_CACHE_REPORT_PREFIX + "app_open";

    public static final String PREF_FILE_APP = "sp_app_file";
    public static final String KEY_APP_NEW_INSTALL = "sp_app_new_install";
    public static final String KEY_APP_UPDATE = "sp_app_update";
    public static final String KEY_APP_INSTALL_TIME = "sp_app_install_time";
    public static final String KEY_APP_LAST_UPDATE_TIME = "sp_app_last_update_time";

    public static final String KEY_FROM_SHORTCUT = "from_shortcut";





    /**
     * 最近是否安装（24小时内）
     */
    public static boolean isInstalledWithin24Hours() {
        // With no install time stored, the default of 0 makes the difference the whole epoch time,
        // so the result is false. Installed 23 hours ago gives 82800000 ms, which is below
        // 86400000, so the result is true.
        return System.currentTimeMillis() - PrefUtils.getLong(KEY_APP_INSTALL_TIME, 0L, PREF_FILE_APP) < TimeUnit.HOURS.toMillis(24);
    }

    /**
     * 安装时间
     */
    public static long getInstallTime() {
        // Returns 0 if the install was never recorded.
        return PrefUtils.getLong(KEY_APP_INSTALL_TIME, 0L, PREF_FILE_APP);
    }

    /**
     * 是否更新过
     */
    public static boolean hasBeenUpdated() {
        // True once the update branch of install tracking has stored a time; the new-install
        // branch does not set this key.
        return PrefUtils.getLong(KEY_APP_LAST_UPDATE_TIME, 0L, PREF_FILE_APP) > 0;
    }
}
