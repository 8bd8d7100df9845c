/*
 * Queues statistics requests and sends them on one background thread, retrying failures with a
 * growing delay. sendStatistic and sendCheckedStatistic check their inputs, enqueue a
 * NormalStatisticsRequest and call scheduleWork. scheduleWork submits this Runnable to a
 * single-thread executor unless a run is active or the queue is empty. run makes up to two passes
 * that remove each request that succeeds, then posts a main-thread check that reschedules if
 * anything is left: after a delay of 5 on success, or after a delay that grows by five minutes per
 * failed run, up to two hours. The nested interfaces hold the type and action strings that callers
 * pass in.
 */
package app.boost;

import android.text.TextUtils;

import com.talrobex.dualspacepro.base.AppEnvironment;
import com.talrobex.framework.utils.ThreadUtils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 处理发送统计（每次发送时，如果有多个统计要发送，则把未完成的全部重发。）
 */
public class StatisticsManager implements Runnable {
    private static final String TAG = "Statistics";
    /**
     * Set only while run executes; scheduleWork reads it so it does not submit another run while
     * one is in progress, and volatile makes the worker's writes visible to other threads.
     */
    private volatile boolean running = false;
    private static StatisticsManager instance;

    public static synchronized StatisticsManager getInstance() {
        if (null == instance) {
            instance = new StatisticsManager();
        }
        return instance;
    }

    private StatisticsManager() {
    }

    /**
     * CopyOnWriteArrayList lets callers add requests while flushPending iterates; each loop sees a
     * snapshot, so requests added during a pass wait for the second pass or the next run.
     */
    CopyOnWriteArrayList<StatisticsRequest> pendingRequests = new CopyOnWriteArrayList<>();
    /**
     * One thread means runs never overlap, even if scheduleWork submits twice before running is
     * set.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Backoff for the next failed run; set back to 0 after a run with no failures.
     */
    private long delayMillis;

    public interface ItemMenuEvents {
        public static final String TYPE = "APP_ITEM_MENU";
        public static final String RENAME_CLICK = "rename_click"; // 重命名点击
        public static final String DELETE_WARM_SHOW = "delete_warm_show"; // 删除提示显示
        public static final String DELETE_WARM_CONFIRM = "delete_warm_confirm"; // 删除提示确定删除
    }

    public interface ImgDownloadEvents {
        public static final String TYPE = "RCMD_IMG_DOWNLOAD";

        public static final String DOWN_START = "down_start"; // 开始下载
        public static final String DOWN_FINISH = "down_finish"; // 下载结束
        public static final String DOWN_FAIL = "down_fail"; // 下载失败
    }


    /**
     * 推荐清理来源统计
     */
    public interface RecommendCleanEvents {
        public static final String TYPE = "RECOMMEND_CLEAN";
        public static final String SHOW_ENTER_SHORTCUT = "recommend_clean_show_enter_shortcut";
        public static final String CLICK_ENTER_SHORTCUT = "recommend_clean_click_enter_shortcut";
        public static final String SHOW_EXIT_SHORTCUT = "recommend_clean_show_exit_shortcut";
        public static final String CLICK_EXIT_SHORTCUT = "recommend_clean_click_exit_shortcut";
        public static final String BANNER_SHOW = "recommend_clean_banner_show";
        public static final String BANNER_CLICK = "recommend_clean_banner_click";
    }

    /**
     * AppWall广告统计
     */
    public interface AdAppwallEvents {
        public final static String TYPE = "ad_appwall";
        public final static String SHOW = "appwall_show";
        public final static String CLICK = "appwall_click";
    }

    /**
     * 64bit 插件安装引导
     */
    public interface Install64bitEvents {
        public static final String TYPE = "64bit_plugin";
        public static final String DIALOG_SHOW = "install_dialog_show";
        public static final String DIALOG_CLOSE = "install_dialog_close";
        public static final String DIALOG_CLICK_INSTALL = "install_dialog_click_install";
        public static final String ARCH_64BIT = "64bit";
        public static final String LAUNCH_SUCCESS = "launch_success";
        public static final String LAUNCH_FAILURE = "launch_failure";
    }

    /**
     * 广告缓存结果统计
     */
    public interface AdPreloadEvents {
        public final static String TYPE = "ad_preload_result";

        public final static String ADMOB_INSERT_LOADING = "admob_insert_loading";
        public final static String ADMOB_INSERT_DONE = "admob_insert_done";
        public final static String ADMOB_INSERT_FAILED = "admob_insert_failed";
        public final static String ADMOB_NATIVE_LOADING = "admob_native_loading";
        public final static String ADMOB_NATIVE_DONE = "admob_native_done";
        public final static String ADMOB_NATIVE_FAILED = "admob_native_failed";
        public final static String FB_MAIN_INSERT_LOADING = "fb_main_insert_loading";
        public final static String FB_MAIN_INSERT_DONE = "fb_main_insert_done";
        public final static String FB_MAIN_INSERT_FAILED = "fb_main_insert_failed";


    }

    /**
     * 广告展示点击结果
     */
    public interface AdResultEvents {
        public final static String TYPE = "ad_result";

        public final static String ADMOB_INSERT_LOADING = "admob_insert_loading";
        public final static String ADMOB_INSERT_SHOW = "admob_insert_show";
        public final static String ADMOB_INSERT_FAILED = "admob_insert_failed";
        public final static String ADMOB_INSERT_CLICK = "admob_insert_click";
        public final static String ADMOB_NATIVE_LOADING = "admob_native_loading";
        public final static String ADMOB_NATIVE_SHOW = "admob_native_show";
        public final static String ADMOB_NATIVE_FAILED = "admob_native_failed";
        public final static String ADMOB_NATIVE_CLICK = "admob_native_click";

        public final static String MAIN_NATIVE_AD_CLOSE = "main_native_ad_close";

        public final static String FB_MAIN_INSERT_SHOW = "fb_main_insert_show";
        public final static String FB_MAIN_INSERT_CLICK = "fb_main_insert_click";
    }

    /**
     * 日活统计
     */
    public interface ServiceAliveRecordEvents {
        public final static String TYPE = "service_alive_record";
    }

    /**
     * 下载统计
     */
    public interface DownloadEvents {
        public static final String TYPE = "DOWNLOAD";

        public static final String DOWN_START = "down_start"; // 开始下载
        public static final String DOWN_FINISH = "down_finish"; // 下载结束
        public static final String DOWN_FAIL = "down_fail"; // 下载失败
    }

    /**
     * 首页反馈统计
     */
    public interface FeedbackEvents {
        public static final String TYPE = "FEEDBACK";
        public static final String MAIN_FEEDBACK_CLICK = "main_feedback_click";
        public static final String SELF_FEEDBACK_CLICK = "self_feedback_click";
        public static final String FEEDBACK_BY_EMAIL = "feedback_by_email";
        public static final String FEEDBACK_SUBMIT = "feedback_submit";
        public static final String GZ_FEEDBACK_CLICK = "gz_feedback_click";
    }

    /**
     * 五星赞扬
     */
    public interface FiveStarEvents {
        public static final String TYPE = "five_star_praise";
        public static final String PRAISE_SHOW = "five_star_praise_show";
        public static final String CLICK = "five_star_click";
        public static final String CLOSE = "five_star_close";
        public static final String SUBMIT = "five_star_submit";
        public static final String CANCEL = "five_star_cancel";
        public static final String FEEDBACK = "five_star_feedback";
    }

    /**
     * 更新弹窗
     */
    public interface UpdateDialogEvents {
        public static final String TYPE = "update_dlg";
        public static final String SHOW = "show";
        public static final String CLICK_CANCEL = "click_cancel";
        public static final String CLICK_OK = "click_ok";
    }

    /**
     * 首页点击事件
     */
    public interface MainClickEvents {
        public static final String TYPE = "main_click";
        public static final String APP_ITEM_CLICK = "app_item_click";
        public static final String ADD_ITEM_CLICK = "add_item_click";
        public static final String APP_ITEM_UPDATE = "app_item_update";
    }

    /**
     * 分身添加
     */
    public interface VirtualAppEvents {
        public static final String INSTALL = "install_vapp";
        public static final String UNINSTALL = "uninstall_vapp";
        public static final String LAUNCH = "launch_vapp";
        public static final String CREATE_SHORTCUT = "create_shortcut";
        public static final String LAUNCH_SHORTCUT = "launch_shortcut";
    }

    /**
     * 服务阐述
     */
    public interface ServiceEvents {
        public static final String ALIVE = "service_alive";
        public static final String SERVICE = "service";
    }

    /**
     * 新安装App信息，包括referrer/报名/证书信息
     */
    public interface AppInfoEvents {
        public static final String TYPE = "dualspacepro_app_info";
        public static final String REFERRER = "app_new_install_referrer";
        public static final String PKGNAME = "app_new_install_pkgname";
        public static final String SIGNATURE = "app_new_install_signature";
    }

    /**
     * App环境事件
     */
    public interface AppEnvEvents {
        public static final String TYPE = "app_env";

        public static final String APP_OPEN = "app_open";
        /**
         * Reuses the AppInfoEvents referrer action, so both categories share one action string.
         */
        public static final String NEW_INSTALL_REFERRER = AppInfoEvents.REFERRER;
        public static final String NEW_INSTALL_CHANNEL = "app_new_install_channel";
        public static final String NEW_INSTALL = "app_new_install";
        public static final String APP_UPDATE = "app_update";
    }

    /**
     * 发送统计信息。
     *
     * @param action      统计动作
     * @param type        统计类别
     * @param shouldCache 统计是否需要考虑成功后缓存。
     */
    public void sendStatistic(String type, String action, boolean shouldCache) {
        // Both type and action must be non-empty; otherwise the event is only logged as an error,
        // and nothing is queued or scheduled.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(action)) {
            Logger.debug(TAG, "send type", type + " action :" + action);
            enqueue(new NormalStatisticsRequest(action, type, shouldCache));
        } else {
            Logger.error(TAG, "sendNormalStatistics error!!, type:" + type + " action:" + action);
        }
    }

    /**
     * 发送统计信息。
     *
     * @param action      统计动作
     * @param type        统计类别
     * @param extra       额外增加的信息。
     * @param shouldCache 统计是否需要考虑成功后缓存。
     */
    public void sendStatistic(String type, String action, String extra, boolean shouldCache) {
        // Unlike the three-argument overload, extra must also be non-empty, or the event is
        // dropped.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(action) && !TextUtils.isEmpty(extra)) {
            Logger.debug(TAG, "send type", type + " action :" + action);
            enqueue(new NormalStatisticsRequest(action, type, extra, shouldCache));
        } else {
            Logger.error(TAG, "sendNormalStatistics error!!, type:" + type + " action:" + action);
        }
    }


    public void sendCheckedStatistic(String type, String action, String extra, boolean shouldCache) {
        // Queued only when isNotQueued finds no identical request. A rejected call still runs
        // scheduleWork, so the existing queue gets another try.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(action) && !TextUtils.isEmpty(extra) && isNotQueued(action, type, extra)) {
            Logger.debug(TAG, "send type", type + " action :" + action);
            enqueue(new NormalStatisticsRequest(action, type, extra, shouldCache));
        } else {
            Logger.error(TAG, "sendNormalStatistics error!!, type:" + type + " action:" + action);
            scheduleWork();
        }
    }

    /**
     * 简单的防止重复添加的逻辑，队列中没有相同的请求时返回 true
     */
    private boolean isNotQueued(String action, String type, String extra) {
        // Every queued item is cast to NormalStatisticsRequest, so the queue must hold only that
        // type; equals is called on the argument extra because queued extras may be null.
        for (StatisticsRequest pending : pendingRequests) {
            NormalStatisticsRequest request = (NormalStatisticsRequest) pending;
            if (request.getAction().equals(action) && request.getType().equals(type) && extra.equals(request.getExtra())) {
                return false;
            }
        }
        return true;
    }

    private void enqueue(final NormalStatisticsRequest request) {
        pendingRequests.add(request);
        scheduleWork();
    }

    /**
     * Package-private; called after each enqueue, after a rejected checked send, and from the
     * delayed main-thread check in run.
     */
    void scheduleWork() {
        if (running) {
            Logger.debug(TAG, "work thread already started.", pendingRequests.size());
        } else if (pendingRequests.isEmpty()) {
            Logger.debug(TAG, "type list is empty.");
        } else {
            executor.execute(this);
        }
    }


    @Override
    public void run() {
        Logger.debug(TAG, "start work thread", Thread.currentThread().getId(), pendingRequests.size());
        running = true;
        boolean success = flushPending();
        // A second pass runs only when the first had no failures and new requests arrived
        // meanwhile; a failed first pass goes straight to backoff.
        if (success && !pendingRequests.isEmpty()) {
            success = flushPending();
        }
        if (success) {
            resetDelay();
        }
        // Cleared before the follow-up is posted, so the main-thread check can submit a new run.
        running = false;
        // Example: three failed runs in a row give delays of 5, 10 and 15 minutes; from the 24th
        // failure on, the delay stays at 2 hours until a success resets it.
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (!pendingRequests.isEmpty()) {
                    scheduleWork();
                }
            }
        }, success ? 5 : nextDelay());
        Logger.debug(TAG, "end work thread", Thread.currentThread().getId(), pendingRequests.size(), success);
    }

    /**
     * Executes each request in the current snapshot in order and removes the ones that succeed;
     * later requests are still tried after a failure, and the result is false if any failed.
     */
    private boolean flushPending() {
        boolean success = true;
        for (StatisticsRequest statisticsRequest : pendingRequests) {
            if (statisticsRequest.execute()) {
                pendingRequests.remove(statisticsRequest);
            } else {
                success = false;
            }
        }
        return success;
    }


    /**
     * delayMillis keeps growing past the cap; only the returned value is clamped to two hours.
     */
    private long nextDelay() {
        // 每次增加 5 分钟，最多 2 小时
        delayMillis += 5 * AppEnvironment.TimeUnits.MINUTE;

        return delayMillis < 2 * AppEnvironment.TimeUnits.HOUR ? delayMillis : 2 * AppEnvironment.TimeUnits.HOUR;
    }

    private void resetDelay() {
        delayMillis = 0;
    }
}
