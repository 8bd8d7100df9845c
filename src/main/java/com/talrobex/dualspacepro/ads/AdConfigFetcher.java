/*
 * Fetches server-side ad and feature configuration in one batch and spreads each response into
 * local preferences, the ad config cache and saved ad IDs. fetchIfStale decides whether a batch is
 * due by comparing the clock with the last-request time. Only GlobalConfigTask updates that
 * last-request time, and it also supplies the cache window. So the refresh interval depends on
 * that one module succeeding. Each nested task gives its module name and an empty post body to
 * HttpClient, which later hands the module's result to onResult. Every onResult returns true
 * whether the response succeeded or not.
 */
package com.talrobex.dualspacepro.ads;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.boost.AppPrefs;
import app.boost.AppTasks;
import app.boost.HttpClient;
import app.boost.ImagePaths;
import app.boost.Logger;
import app.boost.RequestModule;
import com.talrobex.framework.utils.AppUtils;

public class AdConfigFetcher {
    /**
     * Fires only when the configured number of minutes has passed since the last recorded success.
     * For example, with a cache time of 30 and a last request 31 minutes ago, 1,860,000 ms ≥
     * 1,800,000 ms, so the batch is sent. A cache time of 0 makes every call send a batch.
     */
    public static void fetchIfStale() {
        int cacheTime = AppPrefs.getHttpReqCacheTime();
        // Only GlobalConfigTask stamps this time, so if that module keeps failing, every call
        // re-sends the whole batch.
        long lastTime = AppPrefs.getLastHttpReqTime();
        if (System.currentTimeMillis() - lastTime >= TimeUnit.MINUTES.toMillis(cacheTime)) {
            // All modules go out as one batch.
            ArrayList<RequestModule> list = new ArrayList<>(8);
            list.add(new AppTasks.AppConfigTask());
            list.add(new GlobalConfigTask());
            list.add(new HoutaiInsertTask());
            list.add(new MainInsertTask());
            list.add(new ResumeInsertTask());
            list.add(new SplashInsertTask());
            list.add(new ShortcutInsertTask());
            list.add(new AppWallTask());
            list.add(new WhatsappConfigTask());
            list.add(new MainBannerTask());
            list.add(new CleanAppDownloadTask());
            // Sent asynchronously, so fetchIfStale returns before any onResult runs.
            HttpClient.getInstance().requestAsync(list);
        }
    }

    /**
     * Holds the global ad settings, including the cache window that fetchIfStale reads.
     */
    public static class GlobalConfigTask implements RequestModule {
        public static final String NAME = "getGuojiAdGlobalConfig";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            // The errno check uses optInt, so a response missing "errno" reads as 0 and passes as
            // success.
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                JSONObject dataJson = retJsonObj.optJSONObject("data");
                if (dataJson != null && dataJson.length() > 0) {
                    // Missing keys read as 0 or "" through opt*, so a partial payload overwrites
                    // stored values with zeros. For example, a missing data_cache_time sets the
                    // cache time to 0, and fetchIfStale then refetches on every call.
                    AppPrefs.setNewUserAdAvoidTime(dataJson.optInt("new_user_guanggao_pingbi"));
                    AppPrefs.setFiveStarIntervalDay(dataJson.optInt("vote_days"));
                    AppPrefs.setHttpReqCacheTime(dataJson.optInt("data_cache_time"));
                    AppPrefs.setInsertAdInterval(dataJson.optInt("insert_ad_intervals"));
                    AdHelper.saveAdId("ads_id_app", dataJson.optString("app_id"));
                }
                // Stamped on any errno-0 reply, even one with empty data, so an empty reply still
                // starts a new cache window.
                AppPrefs.setLastHttpReqTime(System.currentTimeMillis());
            }
            return true;
        }
    }

    public static class MainBannerTask implements RequestModule {

        public static final String NAME = "getGuojiAdBanner";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                JSONObject dataJson = retJsonObj.optJSONObject("data");
                // Unlike the other tasks, there is no length check here, so an empty data object
                // still writes the enable flag, as false.
                if (dataJson != null) {
                    AppPrefs.setMainBannerEnable(dataJson.optBoolean("is_show"));
                    if (dataJson.optBoolean("is_show")) {
                        String source = dataJson.optString("source");
                        // optString returns "" for a missing source, so equals cannot throw. Any
                        // source other than "google" leaves the previously stored source value
                        // unchanged.
                        if (source.equals("google")) {
                            AppPrefs.setMainBannerSource(2);
                        }
                        // The ad ID is saved only when the banner is shown, so a hidden banner
                        // keeps whatever ID was saved earlier.
                        AdHelper.saveAdId("ads_id_main_banner", dataJson.optString("ad_id"));
                    }
                }
            }
            return true;
        }
    }

    public static class MainInsertTask implements RequestModule {

        public static final String NAME = "getGuojiAdChaping";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                try {
                    JSONObject dataJson = retJsonObj.optJSONObject("data");
                    if (dataJson != null && dataJson.length() > 0) {
                        // The whole data object is cached under the placement key. The two IDs are
                        // saved separately: the primary ad_id, and the facebook_ad_id that goes to
                        // the "_fb" key.
                        AdConfigCache.saveConfig("key_main_insert", dataJson);
                        AdHelper.saveAdId("ads_id_main_insert", dataJson.optString("ad_id"));
                        AdHelper.saveAdId("ads_id_main_insert_fb", dataJson.optString("facebook_ad_id"));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    public static class ResumeInsertTask implements RequestModule {

        public static final String NAME = "getGuojiAdHfzjmChaping";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                try {
                    JSONObject dataJson = retJsonObj.optJSONObject("data");
                    if (dataJson != null && dataJson.length() > 0) {
                        // Follows the same cache-then-two-IDs steps as MainInsertTask, under the
                        // resume keys.
                        AdConfigCache.saveConfig("key_resume_insert", dataJson);
                        AdHelper.saveAdId("ads_id_resume_insert", dataJson.optString("ad_id"));
                        AdHelper.saveAdId("ads_id_resume_insert_fb", dataJson.optString("facebook_ad_id"));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    public static class SplashInsertTask implements RequestModule {

        public static final String NAME = "getGuojiAdKaiping";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                try {
                    JSONObject dataJson = retJsonObj.optJSONObject("data");
                    if (dataJson != null && dataJson.length() > 0) {
                        // The splash keys carry a "vapp" segment. Readers of these IDs must use
                        // these exact strings.
                        AdConfigCache.saveConfig("key_vapp_splash_insert", dataJson);
                        AdHelper.saveAdId("ads_id_vapp_splash_insert", dataJson.optString("ad_id"));
                        AdHelper.saveAdId("ads_id_vapp_splash_insert_fb", dataJson.optString("facebook_ad_id"));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

    }

    public static class ShortcutInsertTask implements RequestModule {

        public static final String NAME = "getGuojiAdShortcutChaping";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                try {
                    JSONObject dataJson = retJsonObj.optJSONObject("data");
                    if (dataJson != null && dataJson.length() > 0) {
                        AdConfigCache.saveConfig("key_shortcut_insert", dataJson);
                        // The primary ID goes to "ads_id_shortcut_exit", while the Facebook ID
                        // uses the "_insert_fb" key. Readers must use these exact pairs.
                        AdHelper.saveAdId("ads_id_shortcut_exit", dataJson.optString("ad_id"));
                        AdHelper.saveAdId("ads_id_shortcut_insert_fb", dataJson.optString("facebook_ad_id"));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    public static class HoutaiInsertTask implements RequestModule {

        public static final String NAME = "getGuojiAdHoutaiChaping";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                try {
                    JSONObject dataJson = retJsonObj.optJSONObject("data");
                    if (dataJson != null && dataJson.length() > 0) {
                        // Errors here go to Logger under the module name instead of
                        // printStackTrace.
                        AdConfigCache.saveConfig("key_background_insert", dataJson);
                        AdHelper.saveAdId("ads_id_background_insert", dataJson.optString("ad_id"));
                        AdHelper.saveAdId("ads_id_background_insert_fb", dataJson.optString("facebook_ad_id"));
                    }
                } catch (Throwable e) {
                    Logger.error(NAME, e);
                }
            }
            return true;
        }
    }

    public static class AppWallTask implements RequestModule {
        public static final String NAME = "getGuojiAdAppWall";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                try {
                    JSONObject dataJson = retJsonObj.optJSONObject("data");

                    if (dataJson != null && dataJson.length() > 0) {
                        // getBoolean, unlike optBoolean, throws JSONException when "is_show" is
                        // missing or not a boolean. The catch below then logs it and leaves the
                        // stored flag unchanged.
                        AppPrefs.setAppwallBannerEnable(dataJson.getBoolean("is_show"));
                    }

                } catch (Throwable e) {
                    Logger.error(NAME, e);
                }
            }
            return true;
        }
    }

    public static class CleanAppDownloadTask implements RequestModule {
        public static final String NAME = "getGuojiCleanAppDownload";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                JSONObject dataJson = retJsonObj.optJSONObject("data");
                if (dataJson != null && dataJson.length() > 0) {
                    // Each key names a sub-object in data and is also the preference key its entry
                    // is stored under. A missing or empty sub-object is skipped by saveAdEntry.
                    saveAdEntry("icon_popup_shortcut", dataJson);
                    saveAdEntry("banner", dataJson);
                }
            }
            return true;
        }

        /**
         * Rebuilds the entry with exactly six fields before storing it, so any extra server fields
         * are dropped. It then keeps one cached image per key. The stored path comes from hashing
         * the image URL, which lets a changed URL be detected by comparing paths.
         */
        void saveAdEntry(String key, JSONObject dataJson) {
            JSONObject jsonObject = dataJson.optJSONObject(key);
            if (jsonObject != null && jsonObject.length() != 0) {
                JSONObject object = new JSONObject();
                try {
                    final String imgUrl = jsonObject.optString("img_url");
                    final String packageName = jsonObject.optString("package_name");
                    final boolean isOpen = jsonObject.optBoolean("is_open");

                    object.put("is_open", isOpen);
                    object.put("interval", jsonObject.optInt("interval"));
                    object.put("show_total_count", jsonObject.optInt("show_total_count"));
                    object.put("package_name", packageName);
                    object.put("img_url", imgUrl);
                    object.put("jump_url", jsonObject.optString("jump_url"));

                    // The JSON is stored before the image is handled, so the entry exists even if
                    // the image is never downloaded.
                    AppPrefs.setRcmdCustomJsonData(key, object.toString());

                    final String imgPath = ImagePaths.hashedImagePath(imgUrl);
                    String oldImgPath = AppPrefs.getRcmdCustomImgPath(key);
                    // 删除旧图片
                    if (!TextUtils.isEmpty(oldImgPath) && !oldImgPath.equals(imgPath)) {
                        if (new File(oldImgPath).exists()) {
                            new File(oldImgPath).delete();
                        }
                    }
                    // The new path is recorded even when no download starts below, so the file at
                    // this path may not exist yet.
                    AppPrefs.setRcmdCustomImgPath(key, imgPath);

                    // The image is downloaded only for an open entry whose package is not
                    // installed on the device.
                    if (!AppUtils.isAppInstalled(packageName) && isOpen) {
                        RecommendImageAds.downloadImage(key, imgUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static class WhatsappConfigTask implements RequestModule {
        public static final String NAME = "getWhatsappUpdateConfig";

        @Override
        public String getModuleName() {
            return NAME;
        }

        @Override
        public JSONObject getPostData() {
            return new JSONObject();
        }

        @Override
        public boolean onResult(boolean isOKRet, JSONObject retJsonObj) {
            if (isOKRet && retJsonObj != null && retJsonObj.optInt("errno") == 0) {
                JSONObject dataJson = retJsonObj.optJSONObject("data");
                if (dataJson != null && dataJson.length() > 0) {
                    // A missing whatsapp_version is stored as 0.
                    AppPrefs.setUpdateWhatsappVersion(dataJson.optInt("whatsapp_version"));
                }
            }

            return true;
        }
    }
}
