/*
 * Decides whether an interstitial may be shown and manages the unit ids used to request ads. The
 * show checks combine a global gate with the per-scene AdSettings from AdConfigCache. The global
 * gate covers time since install and time since the last interstitial, both read from AppPrefs.
 * recordInsertShown has to be called after each shown ad so that the per-scene last-shown time and
 * the global insert time both advance. Unit ids flow from preferences through applyAdId into the
 * mutable static fields of AdConfig.
 */
package com.talrobex.dualspacepro.ads;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.boost.AppPrefs;
import app.boost.Logger;

import com.talrobex.dualspacepro.base.InstallPrefs;
import com.talrobex.dualspacepro.util.pref.PrefUtils;

/**
 * 广告展示条件判断与广告ID管理的辅助方法。
 */
public class AdHelper {
    public static boolean isAppRecentlyStarted() {
        // Compares time since install with a minute count from AppPrefs.getNewUserAdAvoidTime,
        // called with 10. For example, 10 minutes means no ads until 600000 ms after install.
        return System.currentTimeMillis() - InstallPrefs.getInstallTime() < TimeUnit.MINUTES.toMillis(AppPrefs.getNewUserAdAvoidTime(10 /* 新用户广告屏蔽时间（分钟） */));
    }

    public static boolean isAdIntervalElapsed() {
        // The comparison is strictly greater: with a 5 minute interval, an interstitial shown
        // exactly 300000 ms ago still blocks the next one.
        return System.currentTimeMillis() - AppPrefs.getInsertAdTime() > TimeUnit.MINUTES.toMillis(AppPrefs.getInsertAdInterval());
    }

    /**
     * 熄屏插屏广告不受总展示间隔限制，其余场景需满足总间隔。
     */
    public static boolean canShowBackgroundInsert(String scene) {
        // Example: for "key_background_insert" only the recent-install check applies here, while
        // any other key also needs the global interval to have passed. The per-scene rules below
        // apply in both cases.
        if (isAppRecentlyStarted() || (!TextUtils.equals(scene, "key_background_insert") && !isAdIntervalElapsed())) {
            return false;
        }
        AdConfigCache.AdSettings settings = AdConfigCache.getSettings(scene);
        return settings.enabled && !settings.isNewUserAvoided() && !settings.isWithinInterval(scene);
    }

    /**
     * Unlike canShowBackgroundInsert, this skips the global interval for every scene and relies
     * only on the recent-install check and the scene's own settings.
     */
    public static boolean canShowInsert(String scene) {
        if (isAppRecentlyStarted()) {
            return false;
        }
        AdConfigCache.AdSettings settings = AdConfigCache.getSettings(scene);
        return settings.enabled && !settings.isNewUserAvoided() && !settings.isWithinInterval(scene);
    }

    /**
     * 保存广告id
     * @param key
     * @param adId
     */
    public static void saveAdId(String key, String adId) {
        // The id is persisted first so loadSavedAdIds can reapply it on a later start, and only
        // then applied to the in-memory field.
        PrefUtils.putString(key, adId);
        applyAdId(key, adId);
    }

    public static void applyAdId(String key, String adId) {
        // Empty or null ids are ignored, so a missing stored value leaves the current field
        // unchanged.
        if(TextUtils.isEmpty(adId)) {
            return;
        }
        // A string switch throws NullPointerException on a null key, so callers must pass a
        // non-null key. Unknown keys fall through and are ignored.
        switch (key) {
            case AdConfig.AdIdKeys.APP_ID_KEY:
                AdConfig.AdmobAdIds.APP_ID = adId;
                break;

            case AdConfig.AdIdKeys.MAIN_INSERT_ID_KEY:
                AdConfig.AdmobAdIds.MAIN_INSERT_UNIT = adId;
                break;

            case AdConfig.AdIdKeys.MAIN_BANNER_ID_KEY:
                break;

            case AdConfig.AdIdKeys.RESUME_INSERT_ID_KEY:
                AdConfig.AdmobAdIds.RESUME_INSERT_UNIT = adId;
                break;

            case AdConfig.AdIdKeys.BACKGROUND_INSERT_ID_KEY:
                AdConfig.AdmobAdIds.BACKGROUND_INSERT_UNIT = adId;
                break;

            case AdConfig.AdIdKeys.VAPP_SPLASH_INSERT_ID_KEY:
                AdConfig.AdmobAdIds.VAPP_SPLASH_INSERT_UNIT = adId;
                break;
            case AdConfig.AdIdKeys.SHORTCUT_EXIT_ID_KEY:
                AdConfig.AdmobAdIds.SHORTCUT_EXIT_UNIT = adId;
                break;
            case AdConfig.AdIdKeys.MAIN_INSERT_FB_ID_KEY:
                AdConfig.FacebookAdIds.MAIN_INSERT_FB_UNIT = adId;
                break;
            case AdConfig.AdIdKeys.VAPP_SPLASH_INSERT_FB_ID_KEY:
                AdConfig.FacebookAdIds.VAPP_SPLASH_INSERT_FB_UNIT = adId;
                break;
            case AdConfig.AdIdKeys.RESUME_INSERT_FB_ID_KEY :
                AdConfig.FacebookAdIds.RESUME_INSERT_FB_UNIT = adId;
                break;
            case AdConfig.AdIdKeys.BACKGROUND_INSERT_FB_ID_KEY:
                AdConfig.FacebookAdIds.BACKGROUND_INSERT_FB_UNIT = adId;
                break;
            case AdConfig.AdIdKeys.SHORTCUT_INSERT_FB_ID_KEY:
                AdConfig.FacebookAdIds.SHORTCUT_INSERT_FB_UNIT = adId;
                break;
        }
    }

    /**
     * 加载广告id
     */
    public static void loadSavedAdIds() {
        // All twelve keys are read with "" as the default, so keys that were never saved keep
        // their built-in field values through applyAdId.
        ArrayList<String> ads = new ArrayList<>();
        ads.add(AdConfig.AdIdKeys.MAIN_BANNER_ID_KEY);
        ads.add(AdConfig.AdIdKeys.MAIN_INSERT_ID_KEY);
        ads.add(AdConfig.AdIdKeys.APP_ID_KEY);
        ads.add(AdConfig.AdIdKeys.RESUME_INSERT_ID_KEY);
        ads.add(AdConfig.AdIdKeys.BACKGROUND_INSERT_ID_KEY);
        ads.add(AdConfig.AdIdKeys.VAPP_SPLASH_INSERT_ID_KEY);
        ads.add(AdConfig.AdIdKeys.SHORTCUT_EXIT_ID_KEY);
        ads.add(AdConfig.AdIdKeys.MAIN_INSERT_FB_ID_KEY);
        ads.add(AdConfig.AdIdKeys.VAPP_SPLASH_INSERT_FB_ID_KEY);
        ads.add(AdConfig.AdIdKeys.RESUME_INSERT_FB_ID_KEY);
        ads.add(AdConfig.AdIdKeys.BACKGROUND_INSERT_FB_ID_KEY);
        ads.add(AdConfig.AdIdKeys.SHORTCUT_INSERT_FB_ID_KEY);
        for(int i = 0; i < ads.size(); i++) {
            String key = ads.get(i).toString();
            String value = PrefUtils.getString(key, "");
            applyAdId(key, value);
            Logger.log("AdMgr", "key=" + key + " v=" + value);
        }
    }

    public static String getFacebookUnitId(String scene) {
        String id = null;
        // Returns null for a null scene and for any scene without a Facebook placement, such as
        // SCENE_MAIN_BANNER.
        if (scene == null) {
            return id;
        }
        if (scene.equals(AdConfig.AdSceneKeys.SCENE_MAIN_INSERT)) {
            id = AdConfig.FacebookAdIds.MAIN_INSERT_FB_UNIT;
        }
        else if (scene.equals(AdConfig.AdSceneKeys.SCENE_RESUME_INSERT)) {
            id = AdConfig.FacebookAdIds.RESUME_INSERT_FB_UNIT;
        }
        else if (scene.equals(AdConfig.AdSceneKeys.SCENE_VAPP_SPLASH_INSERT)) {
            id = AdConfig.FacebookAdIds.VAPP_SPLASH_INSERT_FB_UNIT;
        }
        else if (scene.equals(AdConfig.AdSceneKeys.SCENE_BG_SCREEN_ON_INSERT)) {
            id = AdConfig.FacebookAdIds.BACKGROUND_INSERT_FB_UNIT;
        }
        else if (scene.equals(AdConfig.AdSceneKeys.SCENE_SHORTCUT_INSERT)) {
            id = AdConfig.FacebookAdIds.SHORTCUT_INSERT_FB_UNIT;
        }
        return id;
    }


    /**
     * 记录该场景广告的上次展示时间。
     *
     * @param scene
     */
    public static void recordInsertShown(String scene) {
        if (AdConfig.AdSceneKeys.SCENE_MAIN_INSERT.equals(scene)) {
            AdConfigCache.setLastShownTime("key_main_insert", System.currentTimeMillis());
        } else if (AdConfig.AdSceneKeys.SCENE_BG_SCREEN_ON_INSERT.equals(scene)) {
            AdConfigCache.setLastShownTime("key_background_insert", System.currentTimeMillis());
        } else if (AdConfig.AdSceneKeys.SCENE_RESUME_INSERT.equals(scene)) {
            AdConfigCache.setLastShownTime("key_resume_insert", System.currentTimeMillis());
        } else if (AdConfig.AdSceneKeys.SCENE_VAPP_SPLASH_INSERT.equals(scene)) {
            AdConfigCache.setLastShownTime("key_vapp_splash_insert", System.currentTimeMillis());
        } else if (AdConfig.AdSceneKeys.SCENE_SHORTCUT_INSERT.equals(scene)) {
            AdConfigCache.setLastShownTime("key_shortcut_insert", System.currentTimeMillis());
        }
        // This runs for every scene except the screen-on one, including scenes that match none of
        // the branches above, so those still restart the global interval checked by
        // isAdIntervalElapsed.
        if (!AdConfig.AdSceneKeys.SCENE_BG_SCREEN_ON_INSERT.equals(scene)) {
            // 熄屏广告不参与总时间计时。
            AppPrefs.setInsertAdTime(System.currentTimeMillis());
        }
    }
}
