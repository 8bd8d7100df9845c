/*
 * Holds app-wide constants for byte sizes, time units and storage subpaths, plus two values
 * computed once when the class is first loaded: the UI language and an upper-case country code.
 * The static initializer reads both through the SuperBoostApplication singleton, so the class must
 * not be loaded before attachBaseContext has set that instance.
 */
package com.talrobex.dualspacepro.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.talrobex.dualspacepro.BuildConfig;
import com.talrobex.dualspacepro.application.SuperBoostApplication;

import java.io.File;
import java.util.Locale;

/**
 * APP参数信息
 */
public class AppEnvironment {

    public interface ByteSizes {
        long MEGABYTE = 1024 * 1024;
    }

    public interface TimeUnits {
        long SECOND = 1000;
        /**
         * These are milliseconds: MINUTE is 60000, HOUR 3600000 and DAY 86400000.
         */
        long MINUTE = 60 * SECOND;
        long HOUR = 60 * MINUTE;
        long DAY = 24 * HOUR;
    }

    public interface StoragePaths {
        String SUPERBOOST_DIR = "superboost";
        /**
         * These are relative subpaths built with the platform separator; for example, LOG_DIR is
         * "superboost/log" where the separator is "/".
         */
        String LOG_DIR = SUPERBOOST_DIR + File.separator + "log";
        String CRASH_DIR = SUPERBOOST_DIR + File.separator + "crash";
        String APK_DIR = SUPERBOOST_DIR + File.separator + "apk";
    }

    public static final String APP_FOLDER = "superboost";

    public static boolean initialized = false;

    /**
     * Debug builds talk to the beta server (HttpClient).
     */
    public static final boolean isDebug = BuildConfig.DEBUG;

    public static String language;

    public static String simCountry;

    static {
        initLanguage();
        initSimCountry();
    }

    /**
     * Falls back to "en" when the resources, configuration or locale is null, or when the language
     * code is empty; otherwise it keeps the locale's code, such as "fr".
     */
    private static void initLanguage() {
        Resources resources = SuperBoostApplication.getInstance().getResources();
        if (resources == null) {
            language = "en";
            return;
        }
        Configuration config = resources.getConfiguration();
        if (config == null) {
            language = "en";
            return;
        }
        Locale locale = config.locale;
        if (locale == null) {
            language = "en";
            return;
        }
        language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            language = "en";
        }
    }

    /**
     * Prefers the SIM's country code and falls back to the default locale's country when that is
     * empty, upper-casing whichever is used. If the telephony service is unavailable, simCountry
     * stays null.
     */
    private static void initSimCountry() {
        TelephonyManager telephonyManager = (TelephonyManager) SuperBoostApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            simCountry = telephonyManager.getSimCountryIso().toUpperCase();
            simCountry = TextUtils.isEmpty(simCountry) ? Locale.getDefault().getCountry().toUpperCase() : simCountry;
        }
    }

}
