/*
 * Decides when to show two in-app promotion images, a shortcut popup and a home-screen banner,
 * from per-key JSON settings stored in AppPrefs. getConfig merges those settings over built-in
 * defaults. shouldShowPopup and shouldShowBanner show a promotion only when the promoted package
 * is not installed, the promotion is open, the image is cached and the caller's show count falls
 * on the interval. When the image is missing, the same check starts a background download and
 * returns false, so the promotion can appear on a later check. isWithinTimeLimit separately
 * reports whether the app is still inside its new-user window after install.
 */
package com.talrobex.dualspacepro.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.talrobex.dualspacepro.base.InstallPrefs;
import com.talrobex.framework.utils.AppUtils;
import com.talrobex.framework.utils.ThreadUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.boost.AppPrefs;
import app.boost.DownloadManager;
import app.boost.DownloadTask;
import app.boost.StatisticsManager;

/**
 * 应用内推广类
 * 该类主要是实现对应用推广图的处理逻辑
 */
public class RecommendImageAds {


    //快捷方式插屏广告
    public static final String POPUP_SHORTCUT_KEY = "icon_popup_shortcut";
    //banner广告按钮
    public static final String BANNER_KEY = "banner";

    //快捷方式插屏推广的默认间隔
    public static final int POPUP_SHOW_LIMIT = 3;
    //快捷方式插屏推广的默认总展示次数
    public static final int POPUP_SHOW_COUNT = 20;

    //主页面BANNER推广的默认间隔
    public static final int BANNER_SHOW_LIMIT = 1;
    //主页面BANNER推广的默认总展示次数
    public static final int BANNER_SHOW_COUNT = 20;


    /**
     * JSON field names that getConfig reads from the stored promotion settings.
     */
    interface ConfigKeys {
        String KEY_IS_OPEN = "is_open";
        String KEY_INTERVAL = "interval";
        String KEY_SHOW_TOTAL_COUNT = "show_total_count";
        String KEY_PACKAGE_NAME = "package_name";
        String KEY_IMG_URL = "img_url";
        String KEY_JUMP_URL = "jump_url";
    }

    public RecommendImageAds() {
    }

    /**
     * 解析推广份数据
     *
     * @return json
     */
    public static JSONObject parseConfig(String customKey) {
        // Returns null when nothing is stored or the text is not valid JSON; the parse error is
        // only printed.
        String jsonData = AppPrefs.getRcmdCustomJsonData(customKey);
        JSONObject jsonObject = null;
        try {
            if (jsonData != null) {
                jsonObject = new JSONObject(jsonData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 获取推广库里的配置项
     */
    public static RecommendConfig getConfig(String customKey) {
        int defaultInterval;
        int defaultShowTotalCount;
        // Keys other than the two known ones get an interval and total count of 0.
        if (TextUtils.equals(customKey, POPUP_SHORTCUT_KEY)) {
            defaultInterval = POPUP_SHOW_LIMIT;
            defaultShowTotalCount = POPUP_SHOW_COUNT;
        } else if (TextUtils.equals(customKey, BANNER_KEY)) {
            defaultInterval = BANNER_SHOW_LIMIT;
            defaultShowTotalCount = BANNER_SHOW_COUNT;
        } else {
            defaultInterval = 0;
            defaultShowTotalCount = 0;
        }
        // 默认推广结构
        RecommendConfig config = new RecommendConfig(true, defaultInterval, defaultShowTotalCount);
        JSONObject jsonObject = parseConfig(customKey);
        if (jsonObject != null && jsonObject.length() > 0) {
            config.isOpen = jsonObject.optBoolean(ConfigKeys.KEY_IS_OPEN, true);
            config.interval = jsonObject.optInt(ConfigKeys.KEY_INTERVAL, defaultInterval);
            // Negative intervals are made positive, for example -2 becomes 2, before being used as
            // the gap between shows.
            config.interval = Math.abs(config.interval);
            config.showTotalCount = jsonObject.optInt(ConfigKeys.KEY_SHOW_TOTAL_COUNT, defaultShowTotalCount);
            // optString yields an empty string for a missing field.
            config.packageName = jsonObject.optString(ConfigKeys.KEY_PACKAGE_NAME);
            config.imgUrl = jsonObject.optString(ConfigKeys.KEY_IMG_URL);
            config.jumpUrl = jsonObject.optString(ConfigKeys.KEY_JUMP_URL);
        }
        return config;

    }


    /**
     * 首页的桌面快捷方式插屏推广是否显示
     *
     * @return 布尔值
     */
    public static boolean shouldShowPopup() {
        // 桌面快捷方式插屏推广
        boolean ret = false;
        RecommendConfig config = getConfig(POPUP_SHORTCUT_KEY);
        // 获取当前次数
        int count = AppPrefs.getShortcutInsertAdShowCount();
        boolean isDownloaded = hasCachedImage(POPUP_SHORTCUT_KEY);
        // Nothing is shown, and no download starts, once the promoted package is installed or the
        // promotion is switched off. With the image cached, the popup shows when count is a
        // multiple of interval + 1; with the default interval 3, that is at counts 0, 4 and 8.
        if (!AppUtils.isAppInstalled(config.packageName) && config.isOpen) {
            // 推广图片未缓存，则去下载
            if (!isDownloaded) {
                // While the image is missing, each check only starts the download and returns
                // false.
                downloadImage(POPUP_SHORTCUT_KEY, config.imgUrl);
            } else {
                // 按间隔显示
                ret = count % (config.interval + 1) == 0;
            }
        }
        return ret;
    }


    /**
     * 主页面 BANNER 通屏推广是否显示
     *
     * @return 布尔值
     */
    public static boolean shouldShowBanner() {
        // 主页面BANNER通屏推广
        boolean ret = false;
        // Same rule as shouldShowPopup but with the banner count; with the default interval 1, it
        // shows at counts 0, 2 and 4, every other time.
        RecommendConfig config = getConfig(BANNER_KEY);
        // 获取当前次数
        int count = AppPrefs.getMainBannerAdShowCount();
        boolean isDownloaded = hasCachedImage(BANNER_KEY);
        // 根据后台配置决定是否显示
        if (!AppUtils.isAppInstalled(config.packageName) && config.isOpen) {
            // 推广图片未缓存，则去下载
            if (!isDownloaded) {
                downloadImage(BANNER_KEY, config.imgUrl);
            } else {
                // 按间隔显示
                ret = count % (config.interval + 1) == 0;
            }
        }
        return ret;
    }


    /**
     * 是否已经缓存图片
     */
    public static boolean hasCachedImage(String customKey) {
        // Checks only that a file exists at the stored path, not that it decodes as an image.
        String posterImgPath = AppPrefs.getRcmdCustomImgPath(customKey);
        File file = new File(posterImgPath);
        return file.exists();

    }


    /**
     * 获取图标
     */
    public static Bitmap loadCachedBitmap(String customKey) {
        String posterImgPath = AppPrefs.getRcmdCustomImgPath(customKey);
        File file = new File(posterImgPath);
        if (!file.exists()) {
            return null;
        }
        // Can still return null if the file is not a decodable image.
        return BitmapFactory.decodeFile(posterImgPath);
    }

    /**
     * 下载推广图片缓存到本地
     */
    public static void downloadImage(final String key, final String url) {
        // A null or empty URL starts nothing, so no image is cached until the settings supply one.
        if (!TextUtils.isEmpty(url)) {
            // 开启新线程去下载
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Each of the two known keys gets its own fixed download id; any other key
                    // keeps the initial value.
                    String downId = "";
                    if (POPUP_SHORTCUT_KEY.equals(key)) {
                        downId = "20002";
                    } else if (BANNER_KEY.equals(key)) {
                        downId = "20001";
                    }

                    // The file is written to the same path that hasCachedImage and
                    // loadCachedBitmap read, which is how a finished download makes the promotion
                    // eligible.
                    DownloadTask downloadTask = DownloadManager.getInstance().obtainFileTaskWithPath(downId, url, null,
                            AppPrefs.getRcmdCustomImgPath(key), false, new DownloadManager.DownloadCallback() {

                                @Override
                                public void onStart() {
                                    StatisticsManager.getInstance().sendStatistic("RCMD_IMG_DOWNLOAD", "down_start", url, false);
                                }

                                @Override
                                public void onProgressText(String progress) {

                                }

                                @Override
                                public void onFinished(String path, boolean loaded) {
                                    // down_finish is reported only when the callback's loaded flag
                                    // is false.
                                    if (!loaded) {
                                        StatisticsManager.getInstance().sendStatistic("RCMD_IMG_DOWNLOAD", "down_finish", url, false);
                                    }
                                }

                                @Override
                                public void onError() {
                                    StatisticsManager.getInstance().sendStatistic("RCMD_IMG_DOWNLOAD", "down_fail", url, false);
                                }

                            }
                    );
                    DownloadManager.getInstance().startFileDownload(downloadTask);

                }
            });
        }
    }

    /**
     * 距离安装时间是否仍在新用户免广告时长内
     */
    public static boolean isWithinTimeLimit() {
        // Compares the time since install with a window in minutes from AppPrefs, which defaults
        // to 24 * 60 = 1440. With that default, 1,000 minutes after install returns true and 1,500
        // minutes after returns false.
        final long lastInstallTime = InstallPrefs.getInstallTime();
        final int AVOID_TIME_DEFAULT_MINUTE = 24 * 60;
        return System.currentTimeMillis() - lastInstallTime < TimeUnit.MINUTES.toMillis(AppPrefs.getNewUserAdAvoidTime(AVOID_TIME_DEFAULT_MINUTE));
    }

    /**
     * Holder for one promotion's settings; its fields are public and are written directly by
     * getConfig.
     */
    public static class RecommendConfig {
        public boolean isOpen;
        public int interval;
        public int showTotalCount;

        public String packageName;
        public String imgUrl;
        public String jumpUrl;

        RecommendConfig(boolean isOpen, int interval, int showTotalCount) {
            this.isOpen = isOpen;
            this.interval = interval;
            this.showTotalCount = showTotalCount;
            // Strings start empty rather than null, so callers get empty values when no stored
            // settings exist.
            this.packageName = "";
            this.imgUrl = "";
            this.jumpUrl = "";
        }
    }

}
