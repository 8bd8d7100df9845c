/*
 * Wraps persisted app settings behind typed static getters and setters, each pair bound to one
 * private key string and passed to PrefUtils with a fixed default. Most pairs store one-shot
 * flags, counters, timestamps from System.currentTimeMillis, ad switches or stored numbers and
 * strings, and getters fall back to their default when nothing was stored. Two pairs of methods
 * build keys at call time by joining a prefix to a caller's suffix, while isFlagSet and
 * markFlagSet accept any key from the caller. Whether the startup dialog was shown lives only in a
 * static field and is never written to storage.
 */
package app.boost;

import com.talrobex.dualspacepro.util.pref.PrefUtils;

import java.util.HashMap;

/**
 * 关于应用配置的静态类
 */

public class AppPrefs {

    /**
     * Held only in memory: it starts false in each new process and is not saved, unlike every
     * other value in this class.
     */
    private static boolean startupDialogShown = false;

    @SuppressWarnings("SpellCheckingInspection")
    private static final String updateData = "key_update_data";

    private static final String splashInitFlag = "key_splash_init_flag";

    /**
     * 更新Whatsapp推荐版本
     */
    private static final String updateWhatsappVersion = "key_update_whatsapp_version";

    /**
     * These are prefixes, not whole keys: each is joined to a caller's personKey, so one prefix
     * covers any number of stored entries.
     */
    private static final String rcmdCustomImgPathPrefix = "key_rcmd_custom_img_path_prefix";
    private static final String rcmdCustomJsonDataPrefix = "key_rcmd_custom_json_data_prefix";

    /**
     *  标记启动页已初始化
     */
    public static void setSplashInitFlag() {
        PrefUtils.putBoolean(splashInitFlag, true);
    }

    /**
     * 是否初始化
     */
    public static boolean getSplashInitFlag() {
        // Defaults to false, so a fresh install reads as not initialised until setSplashInitFlag
        // runs; nothing in this class clears the flag again.
        return PrefUtils.getBoolean(splashInitFlag, false);
    }

    /**
     * 记录用户删除分身的包名
     */
    private static final String localDelRecommendApps = "local_del_recommend_apps";

    /**
     * 用户删除的应用（用于本地推荐）
     */
    public static void setLocalDelRecommendApps(HashMap<String, String> val) {
        // The map is stored whole under one key; to add or remove one package a caller must get
        // the map, change it and put the whole map back.
        PrefUtils.putMap(localDelRecommendApps, val);
    }

    /**
     * 获取用户删除的应用（用于本地推荐）
     */
    public static HashMap<String, String> getLocalDelRecommendApps() {
        return PrefUtils.getMap(localDelRecommendApps);
    }

    public static void setUpdateWhatsappVersion(long version) {
        PrefUtils.putLong(updateWhatsappVersion, version);
    }

    public static long getUpdateWhatsappVersion() {
        // Reads the value as a long, with -1 meaning nothing stored; if that read throws anything,
        // the error is printed and the same key is read again as an int, also defaulting to -1.
        try {
            return PrefUtils.getLong(updateWhatsappVersion, -1L);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return PrefUtils.getInt(updateWhatsappVersion, -1);
    }

    /**
     * 用户是否体验过功能（双开或向导）
     */
    private static final String experiencedDual = "key_experienced_dual";

    /**
     * 用户是否体验过功能了
     *
     * @param isExperiencedDual
     */
    public static void setExperiencedDual(boolean isExperiencedDual) {
        PrefUtils.putBoolean(experiencedDual, isExperiencedDual);
    }

    /**
     * 获取是否用户体验过
     */
    public static boolean getExperiencedDual() {
        return PrefUtils.getBoolean(experiencedDual, false);
    }

    /**
     * 五星记录 间隔多少天再次出现
     */
    private static final String fiveStarIntervalDay = "key_five_star_interval_day";

    /**
     * 设置五星需要多少天再次出现
     *
     * @param interval
     */
    public static void setFiveStarIntervalDay(int interval) {
        // Clamps zero and negative input to one day, so an argument of 0 or -3 stores 1; positive
        // values are stored as given.
        if (interval <= 0) {
            interval = 1;
        }
        PrefUtils.putInt(fiveStarIntervalDay, interval);
    }

    /**
     * 获得五星需要多少天再次出现
     */
    public static int getFiveStarIntervalDay() {
        // When nothing has been stored the interval reads as 7.
        return PrefUtils.getInt(fiveStarIntervalDay, 7);
    }

    /**
     * 五星弹窗提交记录
     */
    private static final String fiveStartSubmit = "key_five_start_sumbit";

    /**
     * 设置用户是否已提交过五星
     *
     * @param val
     */
    public static void setFiveStartSubmit(boolean val) {
        PrefUtils.putBoolean(fiveStartSubmit, val);
    }

    /**
     * 获取用户是否已提交过五星
     */
    public static boolean getFiveStartSubmit() {
        return PrefUtils.getBoolean(fiveStartSubmit, false);
    }

    /**
     * 上次显示五星弹窗的时间
     */
    private static final String lastShowFiveStarTime = "key_last_show_five_star_time";

    /**
     * 设置上次显示五星弹窗的时间
     */
    public static void setLastShowFiveStarTime() {
        // Stores the current time in milliseconds since the epoch; the getter's default of 0
        // therefore means no showing has been recorded.
        PrefUtils.putLong(lastShowFiveStarTime, System.currentTimeMillis());
    }

    /**
     * 获取上次显示五星弹窗的时间
     */
    public static long getLastShowFiveStarTime() {
        return PrefUtils.getLong(lastShowFiveStarTime, 0L);
    }

    /**
     * 反馈联系方式
     */
    private static final String feedbackContact = "key_feedback_contact";

    public static String getFeedbackContact() {
        // Returns an empty string, not null, when no contact was saved.
        return PrefUtils.getString(feedbackContact, "");
    }

    public static void setFeedbackContact(String val) {
        PrefUtils.putString(feedbackContact, val);
    }

    /**
     *  标识符，是否显示banner广告
     */
    private static final String appwallBannerEnable = "key_appwall_banner_enable";

    public static void setAppwallBannerEnable(boolean enable) {
        PrefUtils.putBoolean(appwallBannerEnable, enable);
    }

    /**
     * The caller supplies the default, so an unset switch can read as on for one caller and off
     * for another.
     */
    public static boolean getAppwallBannerEnable(boolean defEnable) {
        return PrefUtils.getBoolean(appwallBannerEnable, defEnable);
    }


    /**
     * 积累应用使用次数
     */
    private static final String enterAppCount = "key_enter_app_count";

    /**
     * 积累应用使用次数，最多记到10
     */
    public static void incrementEnterAppCount() {
        // Caps the stored count at 10: a stored 9 becomes 10, and a stored 10 gives 11, which is
        // cut back to 10.
        int count = getEnterAppCount() + 1;
        if (count > 10) {
            count = 10;
        }
        PrefUtils.putInt(enterAppCount, count);
        //体验过双开了
        setExperiencedDual(true);
    }

    /**
     * 获得积累应用使用次数
     */
    public static int getEnterAppCount() {
        return PrefUtils.getInt(enterAppCount, 0);
    }

    /**
     * 上次调用更新弹窗的时间
     */
    private static final String lastPopUpdateTime = "key_last_pop_update_time";

    /**
     * 设置上次调用更新弹窗的时间
     */
    public static void setLastPopUpdateTime() {
        // Same millisecond timestamp scheme as setLastShowFiveStarTime, with 0 from the getter
        // meaning no update dialog recorded.
        PrefUtils.putLong(lastPopUpdateTime, System.currentTimeMillis());
    }

    /**
     * 获得上次调用更新弹窗的时间
     */
    public static long getLastPopUpdateTime() {
        return PrefUtils.getLong(lastPopUpdateTime, 0L);
    }

    /**
     * 插屏广告间隔时间
     */
    private static final String insertAdInterval = "key_insert_ad_interval";

    /**
     * 插屏广告显示时间
     */
    private static final String insertAdTime = "key_insert_ad_time";

    /**
     * 首次是否引导页
     */
    private static final String firstOpenShowGuide = "key_first_open_show_guide";

    /**
     * 设置首次引导页显示
     */
    public static void setFirstOpenShowGuide() {
        PrefUtils.putBoolean(firstOpenShowGuide, true);
    }

    /**
     * 获取首次引导页
     */
    public static boolean getFirstOpenShowGuide() {
        // Like the other first-open flag, this can only be set to true here; no method in this
        // class resets it to false.
        return PrefUtils.getBoolean(firstOpenShowGuide, false);
    }

    /**
     * 首次打开显示添加应用
     */
    private static final String firstOpenShowAddFlag = "key_first_open_show_add_flag";

    /**
     * 设置首次显示添加应用
     */
    public static void setFirstOpenShowAddFlag() {
        PrefUtils.putBoolean(firstOpenShowAddFlag, true);
    }

    /**
     * 获取是否首次添加应用
     */
    public static boolean getFirstOpenShowAddFlag() {
        return PrefUtils.getBoolean(firstOpenShowAddFlag, false);
    }

    /**
     * 保留一个内存中的标志
     */
    public static void setStartupDialogShown(boolean val) {
        startupDialogShown = val;
    }

    public static boolean isStartupDialogShown() {
        return startupDialogShown;
    }

    /**
     * 保存http请求缓存时间
     */
    private static final String httpReqCacheTime = "key_http_req_cache_time";

    public static void setHttpReqCacheTime(int val) {
        PrefUtils.putInt(httpReqCacheTime, val);
    }

    public static int getHttpReqCacheTime() {
        // Stored as given with no range check, and 0 when never saved.
        return PrefUtils.getInt(httpReqCacheTime, 0);
    }

    /**
     * 保存http请求时间
     */
    private static final String lastHttpReqTime = "key_last_http_req_time";

    public static void setLastHttpReqTime(long val) {
        PrefUtils.putLong(lastHttpReqTime, val);
    }

    public static long getLastHttpReqTime() {
        // The caller supplies this timestamp, unlike setLastShowFiveStarTime, which reads the
        // clock itself.
        return PrefUtils.getLong(lastHttpReqTime, 0L);
    }

    /**
     * 保存插屏广告间隔时间
     */
    public static void setInsertAdInterval(int val) {
        PrefUtils.putInt(insertAdInterval, val);
    }

    public static int getInsertAdInterval() {
        // Reads 0 when unset; the setter stores any int without a range check.
        return PrefUtils.getInt(insertAdInterval, 0);
    }

    /**
     * 记录上次插屏广告显示时间
     */
    public static void setInsertAdTime(long val) {
        PrefUtils.putLong(insertAdTime, val);
    }

    public static long getInsertAdTime() {
        return PrefUtils.getLong(insertAdTime, 0L);
    }

    /**
     * 是否启用主界面Banner广告
     */
    private static final String mainBannerEnable = "key_main_banner_enable";

    public static void setMainBannerEnable(boolean val) {
        PrefUtils.putBoolean(mainBannerEnable, val);
    }

    /**
     * 获取主界面Banner广告 启用状态
     *
     * @param defEnable 默认启用状态
     */
    public static boolean getMainBannerEnable(boolean defEnable) {
        return PrefUtils.getBoolean(mainBannerEnable, defEnable);
    }

    /**
     * 主界面Banner广告对应广告商
     */
    private static final String mainBannerSource = "key_main_banner_source";

    /**
     * 设置主界面Banner广告对应广告商
     */
    public static void setMainBannerSource(int val) {
        PrefUtils.putInt(mainBannerSource, val);
    }

    /**
     * 获取主界面Banner广告对应广告商
     *
     * @param def 默认广告商
     */
    public static int getMainBannerSource(int def) {
        // The default is chosen by the caller, so an unset source reads as whatever value that
        // caller passes.
        return PrefUtils.getInt(mainBannerSource, def);
    }

    /**
     * 新用户广告免打扰时间
     */
    private static final String newUserAdAvoidTime = "key_new_user_ad_avoid_time";

    public static void setNewUserAdAvoidTime(int time) {
        PrefUtils.putInt(newUserAdAvoidTime, time);
    }

    public static int getNewUserAdAvoidTime(int def) {
        return PrefUtils.getInt(newUserAdAvoidTime, def);
    }

    /**
     * Accepts any key, so any string can act as a boolean flag; a key never marked reads false,
     * and a key equal to one used by a typed accessor reads that accessor's stored boolean.
     */
    public static boolean isFlagSet(String flag) {
        return PrefUtils.getBoolean(flag, false);
    }

    public static void markFlagSet(String flag) {
        // Only ever writes true; nothing in this class clears a flag set this way.
        PrefUtils.putBoolean(flag, true);
    }

    private static final String shortcutCleanAdShowCount = "key_shortcut_clean_ad_show_count";

    /**
     * 获取积累从快捷方式进入清理弹窗展示广告弹窗次数
     */
    public static int getShortcutCleanAdShowCount() {
        return PrefUtils.getInt(shortcutCleanAdShowCount, 0);
    }

    /**
     * 积累从快捷方式进入清理弹窗展示广告弹窗次数
     */
    public static void incrementShortcutCleanAdShowCount() {
        int count = getShortcutCleanAdShowCount();
        // The counter wraps to 0 instead of overflowing: at Integer.MAX_VALUE the next call stores
        // 0, where plain incrementing would give Integer.MIN_VALUE.
        if (count >= Integer.MAX_VALUE) {
            count = 0;
        } else {
            count++;
        }
        PrefUtils.putInt(shortcutCleanAdShowCount, count);
    }

    private static final String mainBannerAdShowCount = "key_main_banner_ad_show_count";

    /**
     * 获取积累主界面Banner广告展示次数
     */
    public static int getMainBannerAdShowCount() {
        return PrefUtils.getInt(mainBannerAdShowCount, 0);
    }

    /**
     * 积累主界面Banner广告展示次数
     */
    public static void incrementMainBannerAdShowCount() {
        int count = getMainBannerAdShowCount();
        // Same wrap-around as the shortcut clean counter: the value after Integer.MAX_VALUE is 0.
        if (count >= Integer.MAX_VALUE) {
            count = 0;
        } else {
            count++;
        }
        PrefUtils.putInt(mainBannerAdShowCount, count);
    }

    private static final String shortcutInsertAdShowCount = "key_shortcut_insert_ad_show_count";

    /**
     * 获取积累从快捷方式进入清理弹窗插屏广告展示次数
     */
    public static int getShortcutInsertAdShowCount() {
        return PrefUtils.getInt(shortcutInsertAdShowCount, 0);
    }

    /**
     * 积累从快捷方式进入清理弹窗插屏广告展示次数
     */
    public static void incrementShortcutInsertAdShowCount() {
        int count = getShortcutInsertAdShowCount();
        // Same wrap-around again, so this count never turns negative through incrementing.
        if (count >= Integer.MAX_VALUE) {
            count = 0;
        } else {
            count++;
        }
        PrefUtils.putInt(shortcutInsertAdShowCount, count);
    }

    /**
     * 按前缀存放的推荐应用自定义数据
     */

    public static void setRcmdCustomImgPath(String personKey, String val) {
        // The key is the prefix followed directly by personKey with no separator, so personKey
        // "abc" gives "key_rcmd_custom_img_path_prefixabc"; a null personKey becomes the text
        // "null".
        String key = rcmdCustomImgPathPrefix + personKey;
        PrefUtils.putString(key, val);
    }

    public static String getRcmdCustomImgPath(String personKey) {
        String key = rcmdCustomImgPathPrefix + personKey;
        return PrefUtils.getString(key, "");
    }

    public static void setRcmdCustomJsonData(String personKey, String val) {
        // Uses its own prefix, so the image path and the JSON data for the same personKey never
        // share a key.
        String key = rcmdCustomJsonDataPrefix + personKey;
        PrefUtils.putString(key, val);
    }

    public static String getRcmdCustomJsonData(String personKey) {
        String key = rcmdCustomJsonDataPrefix + personKey;
        return PrefUtils.getString(key, "");
    }

    public static void setUpdateData(String val) {
        PrefUtils.putString(updateData, val);
    }

    public static String getUpdateData() {
        // Returns an empty string, not null, when nothing was saved.
        return PrefUtils.getString(updateData, "");
    }


    /**
     * These keys are public and have no accessors in this class; any reading or writing of them
     * happens in callers.
     */
    public static final String mainNative = "key_main_native";
    public static final String notificationNative = "key_notification_native";
    public static final String backgroundInsert = "key_background_insert";
    public static final String shortcutInsert = "key_shortcut_insert";
    public static final String vappSplashInsert = "key_vapp_splash_insert"; //双开启动广告
    public static final String resumeInsert = "key_resume_insert";  //进入app插屏
    public static final String mainInsert = "key_main_insert";      //首页插屏

    /**
     * A plain suffix string with no accessor of its own in this class.
     */
    public static final String lastTimeSuffix = "_last_time";
}
