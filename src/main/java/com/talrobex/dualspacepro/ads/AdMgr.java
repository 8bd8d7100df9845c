/*
 * A process-wide singleton that gates and routes interstitials by scene. Each entry point first
 * asks AdHelper whether the scene's pacing allows an ad, then reads the scene's source from
 * AdConfigCache. An AdMob scene goes through one cached AdProvider per unit and scene and is shown
 * by a handler activity once it has loaded. An AdMob insert that has not loaded is only started,
 * so it can show on a later call. init restores the saved ids at process start, and initAdSdk
 * starts the Mintegral and Facebook sides once.
 */
package com.talrobex.dualspacepro.ads;

import android.content.Context;

import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.ui.activity.ShortCutInsertCleanRecommendActivity;

import java.util.HashMap;
import java.util.Map;

import app.boost.AppPrefs;
import app.boost.Logger;

/**
 * 广告管理入口
 * Decides for each insert scene whether its config and pacing allow an ad now, then hands it to
 * the source its config names: AdMob through the handler activities, Facebook through the ad
 * proxy. Scene keys are the AdConfigCache keys AdConfigFetcher saves and
 * AdHelper.recordInsertShown times.
 */
public class AdMgr {
    /**
     * Set by MainActivity between onResume and onPause. The resume insert shows only then.
     */
    public static boolean sAllowResumeAd = false;

    /**
     * Each key selects a scene's settings and its last-shown time, so two scenes sharing a key
     * would also share pacing.
     */
    private static final String KEY_MAIN_INSERT = "key_main_insert";
    private static final String KEY_RESUME_INSERT = "key_resume_insert";
    private static final String KEY_VAPP_SPLASH_INSERT = "key_vapp_splash_insert";
    private static final String KEY_SHORTCUT_INSERT = "key_shortcut_insert";
    private static final String KEY_BACKGROUND_INSERT = "key_background_insert";
    // AdConfigCache.AdSettings.adSource for source "google"; any other source is Facebook.
    private static final int SOURCE_ADMOB = 2;
    // setLaunchVappInfo's "from" for a launch from a home-screen shortcut; 1 is the main grid.
    private static final int LAUNCH_FROM_SHORTCUT = 2;

    /**
     * volatile lets the unlocked first check in getInstance never see a half-built instance.
     */
    private static volatile AdMgr instance = null;
    /**
     * Touched only inside the synchronized getOrCreateAd, so the plain HashMap is never used from
     * two threads at once.
     */
    private final Map<String, AdProvider> providers = new HashMap<>();
    /**
     * volatile so isInitialized sees the flag from any thread without taking the lock.
     */
    private volatile boolean initialized;

    private AdMgr() {
    }

    public static AdMgr getInstance() {
        if (instance == null) {
            synchronized (AdMgr.class) {
                // Checked again under the lock, so two threads racing past the first check still
                // create only one instance.
                if (instance == null) {
                    instance = new AdMgr();
                }
            }
        }
        return instance;
    }

    /**
     * 进程启动时读取上次拉取配置保存的广告id
     */
    public void init(Context context) {
        // This runs on every call, unlike initAdSdk. It reads the ids an earlier config fetch
        // saved.
        AdHelper.loadSavedAdIds();
    }

    /**
     * 初始化广告sdk，只有第一次调用生效
     */
    public synchronized void initAdSdk(Context context) {
        // The method lock makes concurrent calls start the SDKs only once. The flag is set only
        // after both steps finish, so an exception in them leaves it false and a later call tries
        // again.
        if (initialized) {
            return;
        }
        MintegralManager.getInstance().init(context);
        // The wall tile only shows when its config says is_show, so only then is the wall loaded.
        if (MintegralManager.getInstance().isAdEnabled()) {
            MintegralManager.getInstance().preloadWall();
        }
        // Once the proxy is ready it calls showInsertAds again.
        FbAdClient.getInstance().connectAdProxy();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * 主界面插屏。The handler shows a loading screen for 1 s while the ad started here loads.
     */
    public void showMainInsertAd(Context context) {
        // The main scene uses the plain insert pacing, not the background check the other scenes
        // use.
        if (!AdHelper.canShowInsert(KEY_MAIN_INSERT)) {
            return;
        }
        if (isAdmob(KEY_MAIN_INSERT)) {
            // The load starts before the handler activity opens, so the ad can arrive while its
            // loading screen is up.
            getOrCreateAd(AdConfig.AdSceneKeys.SCENE_MAIN_INSERT, AdConfig.AdType.INSERT, 2, AdConfig.AdmobAdIds.MAIN_INSERT_UNIT).loadAd(context, true);
            MainInsertAdHandlerActivity.start(AdConfig.AdmobAdIds.MAIN_INSERT_UNIT, AdConfig.AdSceneKeys.SCENE_MAIN_INSERT);
        } else {
            showFbInsert(KEY_MAIN_INSERT, AdConfig.AdSceneKeys.SCENE_MAIN_INSERT);
        }
    }

    /**
     * 切回前台的插屏
     */
    public void showInsertAds(Context context) {
        // Both the foreground flag and the pacing must pass. A call made while the main screen is
        // paused shows nothing and loads nothing.
        if (sAllowResumeAd && AdHelper.canShowBackgroundInsert(KEY_RESUME_INSERT)) {
            showInsert(context, KEY_RESUME_INSERT, AdConfig.AdSceneKeys.SCENE_RESUME_INSERT, AdConfig.AdmobAdIds.RESUME_INSERT_UNIT);
        }
    }

    /**
     * 快捷方式启动前预加载插屏
     */
    public void preloadShortcutInsert(Context context) {
        // Nothing is loaded for a scene its config turns off.
        if (!AdConfigCache.getSettings(KEY_SHORTCUT_INSERT).enabled) {
            return;
        }
        if (isAdmob(KEY_SHORTCUT_INSERT)) {
            getOrCreateAd(AdConfig.AdSceneKeys.SCENE_SHORTCUT_INSERT, AdConfig.AdType.INSERT, 2, AdConfig.AdmobAdIds.SHORTCUT_EXIT_UNIT).loadAd(context, true);
        } else {
            // With a null callback, a failed preload is reported to no one.
            FbAdClient.getInstance().preloadInterstitial(AdConfig.FacebookAdIds.SHORTCUT_INSERT_FB_UNIT, AdConfig.AdSceneKeys.SCENE_SHORTCUT_INSERT, null);
        }
    }

    /**
     * 熄屏后回到前台的插屏。The keep-alive service calls this once when it starts after a screen event:
     * when the pacing allows, it shows the insert loaded before, or else one as soon as it loads.
     */
    public void preloadBackgroundInsert(Context context) {
        // Only when pacing allows and showInsert finds no loaded AdMob ad, so it has just started
        // a load, does the same provider get showFullScreen. A Facebook scene returns true from
        // showInsert and stops here. When pacing refuses, nothing is loaded.
        if (AdHelper.canShowBackgroundInsert(KEY_BACKGROUND_INSERT)
                && !showInsert(context, KEY_BACKGROUND_INSERT, AdConfig.AdSceneKeys.SCENE_BG_SCREEN_ON_INSERT, AdConfig.AdmobAdIds.BACKGROUND_INSERT_UNIT)) {
            getOrCreateAd(AdConfig.AdSceneKeys.SCENE_BG_SCREEN_ON_INSERT, AdConfig.AdType.INSERT, 2, AdConfig.AdmobAdIds.BACKGROUND_INSERT_UNIT).showFullScreen(context, false);
        }
    }

    /**
     * 启动分身应用时调用，from 1 主界面，2 桌面快捷方式
     * A shortcut launch shows the promo popup every (interval + 1)th time, counted by the shortcut
     * insert count, and the shortcut insert otherwise; a launch from the grid shows the app-start
     * insert.
     */
    public void setLaunchVappInfo(String packageName, int from) {
        Logger.log("AdMgr", "launch vapp " + packageName + " from=" + from);
        Context context = SuperBoostApplication.getAppContext();
        // Any value other than 2, including 1 and unknown ones, takes the grid branch at the end.
        if (from == LAUNCH_FROM_SHORTCUT) {
            // The promo wins only outside the time limit and when shouldShowPopup agrees.
            // Otherwise the shortcut insert is tried.
            if (!RecommendImageAds.isWithinTimeLimit() && RecommendImageAds.shouldShowPopup()) {
                ShortCutInsertCleanRecommendActivity.launch(context, true);
            } else if (AdHelper.canShowBackgroundInsert(KEY_SHORTCUT_INSERT)
                    && showInsert(context, KEY_SHORTCUT_INSERT, AdConfig.AdSceneKeys.SCENE_SHORTCUT_INSERT, AdConfig.AdmobAdIds.SHORTCUT_EXIT_UNIT)) {
                // The count grows only when showInsert returns true. A launch that merely starts
                // an AdMob load is not counted.
                AppPrefs.incrementShortcutInsertAdShowCount();
            }
        } else if (AdHelper.canShowBackgroundInsert(KEY_VAPP_SPLASH_INSERT)) {
            showInsert(context, KEY_VAPP_SPLASH_INSERT, AdConfig.AdSceneKeys.SCENE_VAPP_SPLASH_INSERT, AdConfig.AdmobAdIds.VAPP_SPLASH_INSERT_UNIT);
        }
    }

    /**
     * One provider per type, ad unit and scene, kept for the process so its preloaded ad is reused.
     * Every provider is AdMob's, at priority 2.
     *
     * @param scene 场景，AdConfig.AdSceneKeys
     * @param unitId 广告单元id
     */
    public synchronized AdProvider getOrCreateAd(String scene, AdConfig.AdType type, int priority, String unitId) {
        // For example, INSERT___unit___scene. Priority is not part of the key, so calls that
        // differ only in priority share a provider. The same unit used in two scenes gets two
        // providers.
        String key = type + "___" + unitId + "___" + scene;
        AdProvider provider = providers.get(key);
        if (provider == null) {
            provider = new AdMobManager(type, unitId, scene);
            providers.put(key, provider);
        }
        return provider;
    }

    /**
     * Shows an already loaded AdMob insert through the handler, or starts loading one for next
     * time; a Facebook scene goes to the proxy. Returns whether an ad was handed on.
     */
    private boolean showInsert(Context context, String key, String scene, String unitId) {
        // The Facebook path always reports true, because whether the ad actually showed comes
        // later through the callback.
        if (!isAdmob(key)) {
            showFbInsert(key, scene);
            return true;
        }
        AdProvider provider = getOrCreateAd(scene, AdConfig.AdType.INSERT, 2, unitId);
        // A loaded ad is shown by the handler activity, which is given the unit and scene to find
        // the same provider.
        if (provider.isLoaded()) {
            InsertAdHandlerActivity.start(unitId, scene);
            return true;
        }
        // Nothing shows on this call. The ad loads for the next one, and the caller learns this
        // from the false result.
        provider.loadAd(context, true);
        return false;
    }

    /**
     * Whatever the show does, the proxy is asked to load the next ad for the scene.
     */
    private void showFbInsert(String key, final String scene) {
        final String fbId = AdHelper.getFacebookUnitId(scene);
        // A key with no recorded last-shown time, stored as 0, counts as the scene's first show.
        boolean firstShow = AdConfigCache.getLastShownTime(key) == 0;
        FbAdClient.getInstance().showInterstitial(fbId, scene, firstShow, new ShowCallback() {
            @Override
            public void onShown() {
                FbAdClient.getInstance().preloadInterstitial(fbId, scene, null);
            }

            @Override
            public void onShowFailed() {
                FbAdClient.getInstance().preloadInterstitial(fbId, scene, null);
            }
        });
    }

    private boolean isAdmob(String key) {
        // Any source value other than 2 counts as Facebook.
        return AdConfigCache.getSettings(key).adSource == SOURCE_ADMOB;
    }

    /**
     * 展示回调。Facebook reports onShown/onShowFailed, an AdMob native ad onSuccess/onFailed.
     */
    public static abstract class ShowCallback {
        /**
         * Empty defaults let a caller override only the pair of methods its source reports.
         */
        public void onShown() {
        }

        public void onShowFailed() {
        }

        public void onSuccess() {
        }

        public void onFailed() {
        }
    }

    /**
     * 预加载回调
     */
    public interface PreloadCallback {
        void onPreloadFailed();
    }
}
