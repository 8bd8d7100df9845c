/*
 * Stores per-scene ad display rules as JSON strings in preferences and serves them as parsed
 * AdSettings objects cached in memory. saveConfig writes the JSON and drops the cached entry, so
 * the next getSettings call rebuilds it from the new JSON. Both methods are synchronized on the
 * class. Last-shown times are kept apart in preferences under the scene key plus "_last_time", and
 * AdSettings reads them to enforce each scene's interval.
 */
package com.talrobex.dualspacepro.ads;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.talrobex.dualspacepro.base.InstallPrefs;
import com.talrobex.dualspacepro.util.pref.PrefUtils;

/**
 * 广告展示配置缓存。
 */
public class AdConfigCache {
    private static final int DEFAULT_MAX_INTERVAL_MINUTES = 12 * 60;
    private static final int DEFAULT_INTERVAL_MINUTES = 0; // 默认展示间隔，单位分钟。
    private static ConcurrentHashMap<String, AdSettings> settingsCache = new ConcurrentHashMap<>();

    /**
     * 保存覆盖默认广告配置。
     *
     * @param key  示例：key_main_insert
     * @param json 广告配置
     */
    public static synchronized void saveConfig(String key, JSONObject json) {
        // Only the six known fields are copied. Missing ones become false, 0 or "" (a missing source
        // "google"), so a config without is_show is saved as disabled.
        JSONObject config = new JSONObject();
        try {
            config.put(AdConfigKeys.KEY_IS_SHOW, json.optBoolean(AdConfigKeys.KEY_IS_SHOW));
            config.put(AdConfigKeys.KEY_SHOW_INTERVAL, json.optInt(AdConfigKeys.KEY_SHOW_INTERVAL));
            config.put(AdConfigKeys.KEY_NEW_USER_AVOID_TIME, json.optInt(AdConfigKeys.KEY_NEW_USER_AVOID_TIME));
            config.put(AdConfigKeys.KEY_SOURCE, json.optString(AdConfigKeys.KEY_SOURCE, "google"));
            config.put(AdConfigKeys.KEY_AD_ID, json.optString(AdConfigKeys.KEY_AD_ID));
            config.put(AdConfigKeys.KEY_FACEBOOK_AD_ID, json.optString(AdConfigKeys.KEY_FACEBOOK_AD_ID));
            PrefUtils.putString(key, config.toString());
            // Removing the entry makes the next getSettings reparse the saved JSON instead of
            // returning the old settings.
            if (settingsCache.containsKey(key)) {
                settingsCache.remove(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored or the stored text is not valid JSON. getSettings then
     * treats the scene as unconfigured.
     */
    private static JSONObject loadConfigJson(String key) {
        String jsonString = PrefUtils.getString(key, null);
        if (jsonString != null) {
            try {
                return new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 检索指定广告场景的配置。
     *
     * @param key 示例：key_main_insert
     */
    public static synchronized AdSettings getSettings(String key) {
        AdSettings settings = settingsCache.get(key);
        if (settings == null) { // 缓存中不存在时创建新配置并读取本地json。
            // A new AdSettings starts with enabled false. A scene with no saved config, or with an
            // empty object, therefore reports disabled and is not cached, and each such call
            // builds a fresh object.
            settings = new AdSettings();
            if (TextUtils.equals(key, "key_notification_native")) {
            }
            settings.intervalMinutes = DEFAULT_INTERVAL_MINUTES;

            JSONObject json = loadConfigJson(key);
            if (json != null && json.length() > 0) { // 读取到本地json，向新建配置中设置各个字段。
                // A missing is_show defaults to true here, but saveConfig writes is_show on every
                // save, so configs saved through it carry an explicit value.
                settings.enabled = json.optBoolean(AdConfigKeys.KEY_IS_SHOW, true);
                settings.intervalMinutes = json.optInt(AdConfigKeys.KEY_SHOW_INTERVAL, DEFAULT_INTERVAL_MINUTES);
                settings.newUserAvoidDays = json.optInt(AdConfigKeys.KEY_NEW_USER_AVOID_TIME, 0);

                // A missing source counts as "google". Example: source "google" gives adSource 2,
                // and any other string, such as "facebook", gives 1.
                if (TextUtils.equals("google", json.optString(AdConfigKeys.KEY_SOURCE, "google"))) {
                    settings.adSource = 2;
                } else {
                    settings.adSource = 1;
                }

                settings.adId = json.optString(AdConfigKeys.KEY_AD_ID);
                settingsCache.put(key, settings);
            }
        }
        return settings;
    }

    /**
     * Stores the time under scene + "_last_time", for example "key_main_insert_last_time".
     * getLastShownTime reads it back as 0 when it is absent.
     */
    public static void setLastShownTime(String scene, long time) {
        PrefUtils.putLong(scene + "_last_time", time);
    }

    public static long getLastShownTime(String scene) {
        return PrefUtils.getLong(scene + "_last_time", 0L);
    }

    interface AdConfigKeys {
        String KEY_IS_SHOW = "is_show";
        String KEY_SOURCE = "source";
        String KEY_SHOW_INTERVAL = "show_interval";
        String KEY_NEW_USER_AVOID_TIME = "new_user_avoid_time";
        String KEY_AD_ID = "ad_id";
        String KEY_FACEBOOK_AD_ID = "facebook_ad_id";
    }

    /***
     * 展示配置。
     *
     * 播控字段说明：
     * enabled 是否显示广告。
     * newUserAvoidDays 新用户广告屏蔽天数。
     * intervalMinutes 广告间隔，单位分钟。
     */
    static class AdSettings {
        boolean enabled;
        int intervalMinutes;
        int newUserAvoidDays;
        int adSource;
        String adId;

        public boolean isNewUserAvoided() {
            // True while the install is younger than newUserAvoidDays. Example: with 3 days
            // configured and an install 2 days ago, the result is true. With 0 days it is false
            // unless the install time lies in the future.
            return System.currentTimeMillis() - InstallPrefs.getInstallTime() < TimeUnit.DAYS.toMillis(newUserAvoidDays);
        }

        public boolean isWithinInterval(String scene) {
            // Example: with a 30 minute interval and the last show 10 minutes ago, 600000 <
            // 1800000 is true, so the ad is held back. A scene never shown reads 0, so the gap is
            // the whole current epoch time in ms.
            return System.currentTimeMillis() - getLastShownTime(scene) < TimeUnit.MINUTES.toMillis(intervalMinutes);
        }
    }
}
