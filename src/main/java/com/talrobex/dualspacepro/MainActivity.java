/*
 * Hosts the launcher grid of cloned apps and drives the whole path from startup to launching a
 * clone. onCreate sends the user back through the launch intent unless the splash init flag is
 * set, then builds the MainScreenController presenter and the wallpaper; permission checking runs
 * at once if the ad SDK is ready, otherwise from a delayed ad init scheduled in onResume. After
 * permissions are ready, one-time setup builds the adapter, loads the list from AppBoostManager
 * (which this activity also listens to and commits on pause and drag end), and shows the startup
 * dialogs. An icon tap sets the itemClicking lock and goes through openApp to download, update or
 * launch, and every callback path clears that lock again. Most async callbacks check isAlive
 * before touching the UI, because the presenter is nulled in onDestroy.
 */
package com.talrobex.dualspacepro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.client.stub.HiddenForeNotification;
import com.talrobex.dualspacepro.ads.AdMgr;
import com.talrobex.dualspacepro.application.SuperBoostApplication;
import com.talrobex.dualspacepro.base.BasePermissionActivity;
import com.talrobex.dualspacepro.dualspace.adapter.LauncherAdapter;
import com.talrobex.dualspacepro.feedback.FeedbackActivity;
import com.talrobex.dualspacepro.ui.activity.AddAppActivity;
import com.talrobex.dualspacepro.ui.activity.FiveStarActivity;
import com.talrobex.dualspacepro.ui.widget.DeepShortcutPopup;
import com.talrobex.dualspacepro.ui.widget.DragGridView;
import com.talrobex.dualspacepro.util.AppUtils;
import com.talrobex.dualspacepro.util.BitmapUtils;
import com.talrobex.framework.utils.ThreadUtils;

import java.util.List;

import app.boost.AppBoostManager;
import app.boost.AppDownloader;
import app.boost.AppInfo;
import app.boost.AppPrefs;
import app.boost.AppTasks;
import app.boost.BackgroundCache;
import boost.DeleteDialog;
import app.boost.DownloadManager;
import boost.GuideDialog;
import app.boost.Logger;
import boost.PluginDialog;
import boost.RenameDialog;
import app.boost.StatisticsManager;
import boost.UpdateDialog;
import app.boost.VirtualAppManager;

/**
 * 主界面Activity
 * <br></br>
 * 处理权限、初始化、应用列表显示、启动引导、广告等初始化工作，界面展示交给{@link MainScreenController}处理。
 */
public class MainActivity extends BasePermissionActivity
        implements DeepShortcutPopup.ShortcutActionListener, AppBoostManager.BoostListener {


    public static final String TAG = "MainActivity";
    /**
     * Intent extra key; when it is true on the launching intent, showAdIfNeeded skips the main
     * interstitial ad.
     */
    public static final String KEY_FIRST_INIT = "key_first_init";

    /**
     * Maximum rename length enforced by validateName; a 20-character name passes and a
     * 21-character one is rejected with a toast.
     */
    private static final int MAX_NAME_LENGTH = 20;
    /**
     * Delay in milliseconds before scheduleAdInit's deferred ad SDK init, reload and state refresh
     * run on the main thread.
     */
    private static final int DELAY_MILLIS = 400;

    /**
     * Created in onCreate only after checkEnvironment passes and set to null in onDestroy; isAlive
     * treats null as dead, so callbacks that arrive after destruction skip their UI work.
     */
    private MainScreenController presenter;
    /**
     * Stays null until onPermissionsReady runs initAdapter; onListChanged and onRestart leave the
     * grid alone while it is null.
     */
    private LauncherAdapter adapter;

    /**
     * Click lock that drops further icon taps while one app is being opened. It is set on an icon
     * tap or a shortcut launch and cleared by launch, install and download callbacks, by early
     * returns in launchApp, and by refreshState when no download is running.
     */
    private boolean itemClicking = false;
    /**
     * Set once the list has first been shown; onPause commits AppBoostManager only after that.
     */
    private boolean appListShown = false;
    /**
     * checkPermissions can run again from reloadContent and onNewIntent, so this flag keeps
     * onPermissionsReady's setup to one run per activity instance.
     */
    private boolean initialized = false;
    /**
     * True while downloadAndInstall is downloading; refreshState then keeps the click lock and the
     * progress tips, so a resume during the download does not hide them.
     */
    private boolean installing = false;

    /**
     * Created on first need and reused on later calls of showGuideDialog.
     */
    private GuideDialog guideDialog;
    /**
     * Created on first need and reused on later calls of showUpdateDialog.
     */
    private UpdateDialog updateDialog;

    /** 64位插件 */
    private PluginDialog pluginDialog;

    /**
     * 启动主屏幕界面流程
     * <p>
     * 检查环境 → 初始化Presenter → 设置壁纸 → 广告已初始化时检查权限
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the check fails the activity is already finishing, so the method returns before any
        // layout or presenter is created.
        if (!checkEnvironment()) {
            return;
        }

        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        presenter = new MainScreenController(this);
        presenter.bindViews(savedInstanceState);

        // 设置壁纸背景
        setWallpaper();

        // 广告已初始化时，刷新界面状态并检查权限
        if (AdMgr.getInstance().isInitialized()) {
            // When the SDK is not ready yet, this reload is left to the delayed runnable posted by
            // scheduleAdInit from onResume.
            reloadContent();
        }

    }

    /**
     * Returns false and finishes this screen when the splash init flag is not set, first starting
     * the launch intent for the own package if one is returned; a null intent just finishes.
     * Returns true otherwise.
     */
    private boolean checkEnvironment() {

        // 未完成初始化时，启动返回的界面并结束当前界面
        if (!AppPrefs.getSplashInitFlag()) {
            Intent intent = HiddenForeNotification.getLaunchIntent(this, getPackageName());
            if (intent != null) {
                startActivity(intent);
            }
            finish();
            return false;
        }
        return true;
    }

    /**
     * 检查权限后回调
     */
    @Override
    public void onPermissionsReady() {
        if (!initialized) {
            // initAdapter must run before loadAppList, because onListChanged drops items while the
            // adapter is still null.
            initAdapter();
            loadAppList();
            showAdIfNeeded();
            showStartupDialogs();
            // Set only after all four steps have run, so a second permission callback skips the
            // whole block.
            initialized = true;
        }
    }

    private void reloadContent() {
        // Also reached from the delayed runnable in scheduleAdInit, so the activity may already be
        // finishing or destroyed by the time it runs.
        if (isAlive()) {
            // 隐藏初始化菊花
            presenter.hideInitLoading();
            // 检查权限
            checkPermissions();
        }

    }


    /**
     * Registers as a listener before the first fill, so list changes made later by AppBoostManager
     * reach onListChanged.
     */
    private void loadAppList() {
        // 注册列表变化监听
        AppBoostManager.getInstance().addListener(this);

        // A loaded manager lets the grid be filled right away from getItems.
        if (AppBoostManager.getInstance().isLoaded()) {
            Logger.info(TAG, "show App List");
            appListShown = true;
            // When the manager is already loaded, the list is shown synchronously. Otherwise
            // preloaded apps are fetched off the main thread and posted back.
            onListChanged(AppBoostManager.getInstance().getItems());
        } else {
            // The loading view stays up until the posted main-thread runnable hides it.
            presenter.showLoading();
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Runs on a background thread; only the finished list is handed back to the
                    // main thread.
                    final List<AppInfo> apps = AppBoostManager.getInstance().getPreloadedLaunchApps();
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have finished while the list loaded, so the UI
                            // update and the shown flag are skipped then.
                            if (isAlive()) {
                                Logger.info(TAG, "show App List");
                                appListShown = true;
                                presenter.hideLoading();
                                onListChanged(apps);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 显示启动对话框
     * <p>
     * 从快捷方式打开时跳过，正常启动时显示引导 → 更新提示 → 应用墙对话框。
     */
    private void showStartupDialogs() {
        // 从快捷方式打开，就不显示弹窗了
        if (!getIntent().getBooleanExtra("from_shortcut", false)) {
            // Order matters: showGuideDialog can set requesting and the startup-dialog flag, which
            // makes showUpdateDialog skip its dialog in the same launch.
            showGuideDialog();
            showUpdateDialog();
            presenter.showAppWallIfEnabled();
        }
    }

    /** 非首次初始化启动时展示插屏广告 */
    private void showAdIfNeeded() {
        // A null intent or a missing extra counts as a normal start, so the ad is shown in both
        // cases.
        Intent intent = getIntent();
        if (intent == null || !intent.getBooleanExtra(KEY_FIRST_INIT, false)) {
            AdMgr.getInstance().showMainInsertAd(this);
        }
    }

    private void initAdapter() {
        // Content is inflated first so the grid exists when the adapter and both listeners are
        // attached.
        presenter.inflateMainContent();
        adapter = new LauncherAdapter(this);
        presenter.setGridAdapter(adapter, dragListener, itemClickListener);
    }


    /**
     * 用户点击应用图标
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // While an app is opening, any further tap is ignored until a callback or refreshState
            // clears the lock.
            if (itemClicking) {
                // 防止连续打开多个应用的逻辑。
                return;
            }
            // The item is read before the tag check; for the plus sign it is not used.
            AppInfo info = (AppInfo) parent.getAdapter().getItem(position);
            // tag = true表示Add按钮(加号)的点击，否则为应用图标。
            if (view.getTag(R.id.plus_sign_tag) == Boolean.TRUE) {
                StatisticsManager.getInstance().sendStatistic("main_click", "add_item_click", false);
                openAddApp();
                return;
            } else {
                // Locked before openApp so a fast second tap on any icon is ignored.
                itemClicking = true;
                StatisticsManager.getInstance().sendStatistic("main_click", "app_item_click", false);
            }
            openApp(info);
        }
    };

    /**
     * 菜单点击处理
     */
    public void handleMenuAction(int action) {
        // Only TAG_MORE is handled; any other action value does nothing.
        switch (action) {
            case MainScreenController.TAG_MORE:
                // 意见反馈
                StatisticsManager.getInstance().sendStatistic("FEEDBACK", "main_feedback_click", false);
                startActivity(FeedbackActivity.createIntent());
                break;
        }
    }

    /**
     * Uses the cached wallpaper when it is ready, otherwise the default bitmap. If the window or
     * the chosen bitmap is null, the window background is left as it was.
     */
    private void setWallpaper() {
        Bitmap wallpaperBitmap;
        if (BackgroundCache.getInstance().wallpaperReady) {
            Logger.info(TAG, "getWallpaper ok");
            wallpaperBitmap = BackgroundCache.getInstance().getBitmap();
        } else {
            Logger.info(TAG, "getWallpaper not ok");
            wallpaperBitmap = BackgroundCache.getInstance().getDefaultBitmap();
        }

        Window win = getWindow();
        if (win != null && wallpaperBitmap != null) {
            Logger.info(TAG, "show wall paper");
            win.setBackgroundDrawable(new BitmapDrawable(getResources(), wallpaperBitmap));
        }
    }

    /** 初始化广告接口 */
    private void initAds() {
        Logger.info(TAG, "initAds start");
        long start = System.currentTimeMillis();
        AdMgr.getInstance().initAdSdk(getApplicationContext());
        AdMgr.getInstance().showInsertAds(SuperBoostApplication.getAppContext());
        Logger.info(TAG, "initAds end " + (System.currentTimeMillis() - start));
    }

    /**
     * 显示新功能引导
     * <p>
     * Android 6.0+直接显示添加引导；低版本首次打开时先显示引导对话框。
     */
    private void showGuideDialog() {
        // Build.VERSION_CODES.M is API level 23; on these devices the guide dialog is never shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 新增的引导
            presenter.showAddFlagGuide();
        } else {
            // 新功能引导
            if (!AppPrefs.getFirstOpenShowGuide()) {
                // The first-open flag is written before the dialog is shown, so the guide appears
                // at most once even if the dialog is left without confirming.
                AppPrefs.setFirstOpenShowGuide();
                // Main content is hidden behind the guide; both the confirm button and the back
                // key make it visible again.
                presenter.setMainContentVisibility(View.GONE);
                if (guideDialog == null) {
                    guideDialog = new GuideDialog(this);
                    guideDialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            presenter.setMainContentVisibility(View.VISIBLE);
                            guideDialog.dismiss();
                            presenter.showAddFlagGuide();
                        }
                    });

                    guideDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Only the back key's ACTION_DOWN restores content and shows the add
                            // guide, so one press does not run it twice; returning false leaves
                            // the event unconsumed, so the dialog's own back handling still runs.
                            if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                                presenter.setMainContentVisibility(View.VISIBLE);
                                presenter.showAddFlagGuide();
                            }
                            return false;
                        }
                    });
                }
                if (!guideDialog.isShowing()) {
                    guideDialog.show();
                }
                // Setting requesting and the startup-dialog flag here makes showUpdateDialog,
                // which runs right after, skip the update dialog during this launch.
                requesting = true;
                AppPrefs.setStartupDialogShown(true);
            }
        }
    }

    /** 显示更新对话框 */
    private void showUpdateDialog() {
        // The dialog shows only when neither flag is set and AppTasks reports an available update;
        // once shown, the startup-dialog flag stays set until onDestroy clears it.
        if (!(AppPrefs.isStartupDialogShown() || requesting) && AppTasks.getInstance().isUpdateAvailable()) {
            presenter.setMainContentVisibility(View.GONE);
            if (updateDialog == null) {
                updateDialog = new UpdateDialog(this);

                updateDialog.setOnCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.setMainContentVisibility(View.VISIBLE);
                        updateDialog.dismiss();
                        StatisticsManager.getInstance().sendStatistic("update_dlg", "click_cancel", false);
                    }
                });

                updateDialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        presenter.setMainContentVisibility(View.VISIBLE);
                        updateDialog.dismiss();
                        AppTasks.getInstance().startUpdate();
                        StatisticsManager.getInstance().sendStatistic("update_dlg", "click_ok", false);
                    }
                });

                updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Matches the back key on both down and up events and restores content
                        // each time; returning false lets the dialog handle the key as usual.
                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                            presenter.setMainContentVisibility(View.VISIBLE);
                        }
                        return false;
                    }
                });
            }
            if (!updateDialog.isShowing()) {
                updateDialog.show();
            }
            // The show statistic, the pop-up time and the startup flag are recorded every time
            // this branch runs, even when the dialog was already showing.
            StatisticsManager.getInstance().sendStatistic("update_dlg", "show", false);
            //记录下弹出时间
            AppPrefs.setLastPopUpdateTime();
            AppPrefs.setStartupDialogShown(true);

        }
    }

    @Override
    protected void onRestart() {
        // Back from another screen, such as a running clone, the grid is refilled from the manager
        // when the adapter exists, since the list may have changed meanwhile.
        super.onRestart();
        if (adapter != null) {
            onListChanged(AppBoostManager.getInstance().getItems());
        }
        // Back from a clone: ask for a rating once its conditions hold.
        if (FiveStarActivity.shouldShowRating()) {
            FiveStarActivity.launch();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "onNewIntent " + intent);
        // Replaces the stored intent so that handleShortcutIntent, run from refreshState in
        // onResume, reads the new shortcut extras.
        setIntent(intent);
        // Calling checkPermissions again does not rebuild the screen, because onPermissionsReady's
        // setup is guarded by initialized.
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onStart();

        // Allowed only while the screen is in the foreground; onPause sets it back to false.
        AdMgr.sAllowResumeAd = true;
        // Clears a stale click lock and handles any shortcut intent on every resume.
        refreshState();

        scheduleAdInit();

    }

    /**
     * A ready SDK only gets the insert ads requested. Otherwise the init spinner shows and, after
     * DELAY_MILLIS, the SDK is initialised and the screen reloaded and refreshed, which is how
     * permissions get checked when onCreate found the SDK not ready.
     */
    private void scheduleAdInit() {
        // 如果广告sdk还没初始化就延迟做
        if (AdMgr.getInstance().isInitialized()) {
            AdMgr.getInstance().showInsertAds(SuperBoostApplication.getAppContext());
        } else {
            // 显示初始化loading
            presenter.showInitLoading();
            ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // A screen finished before this runs leaves ads to the next one.
                    if (!isAlive()) {
                        return;
                    }
                    // 初始化广告sdk
                    initAds();
                    // 重新加载内容
                    reloadContent();
                    // 更新状态
                    refreshState();
                }
            }, DELAY_MILLIS);
        }
    }

    /**
     * Skips clearing the lock, the tips and the app wall while a download runs, but still handles
     * a shortcut intent in either case.
     */
    private void refreshState() {
        if (!installing) {
            itemClicking = false;
            presenter.hideOpenTips();
            presenter.showAppWall();
        }
        // 处理从快捷方式打开的情况
        handleShortcutIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onStop();
        AdMgr.sAllowResumeAd = false;
        // Saves the manager's state on leaving the screen, but only once a list has actually been
        // shown.
        if (appListShown) {
            AppBoostManager.getInstance().commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity instead of the default back handling.
        finish();
    }

    /**
     * 处理快捷方式启动应用
     * <p>
     * 解析Intent中的EXTRA_INTENT获取目标应用信息，启动对应的虚拟应用。
     */
    private void handleShortcutIntent() {
        // Opens the clone named by a shortcut intent. The target intent sits in EXTRA_INTENT, its
        // package must be installed in VirtualCore, and the user id comes from the
        // "android.intent.extra.CC" extra, defaulting to 0.
        Intent intent = getIntent();
        //目前只考虑通过快捷方式，打开应用，这里处理CC字段
        if (null != intent) {
            try {
                if (intent.getBooleanExtra("from_shortcut", false)) {
                    Intent realIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (null != realIntent && VirtualCore.get().isAppInstalled(realIntent.getPackage())) {
                        // Reads the package info from the host package manager; if the package is
                        // not installed on the device, getPackageInfo throws
                        // NameNotFoundException, which the catch below logs.
                        PackageInfo pi = SuperBoostApplication.getInstance().getPackageManager()
                                .getPackageInfo(realIntent.getPackage(), 0);
                        // Locks icon taps just as a manual tap does, before openApp starts the
                        // flow.
                        itemClicking = true;
                        //获取用户id
                        int userId = intent.getIntExtra("android.intent.extra.CC", 0);
                        AppInfo appInfo = new AppInfo(pi, true, userId);
                        openApp(appInfo);
                    }
                    // The flag is cleared once handled, even when the target was not installed, so
                    // later resumes do not open the app again.
                    intent.putExtra("from_shortcut", false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from AppBoostManager so list changes no longer reach this destroyed
        // activity.
        AppBoostManager.getInstance().removeListener(this);
        // 退出前，清除标志位
        AppPrefs.setStartupDialogShown(false);
        if (presenter != null) {
            // The presenter is released and set to null, so isAlive reports false for any callback
            // still pending.
            presenter.release();
            presenter = null;
        }
    }

    @Override
    public void onListChanged(List<AppInfo> items) {
        // Ignored after destruction and before initAdapter has built the adapter.
        if (isAlive() && adapter != null) {
            // 设置应用列表给adapter
            adapter.setItems(items);
            // A filled list makes the add-flag guide unnecessary, so it is closed if it is
            // showing.
            presenter.dismissAddFlagGuideIfShowing();
        }
    }

    @Override
    public void onProgress(String progress) {
        // Not used
    }

    @Override
    public void onFinished() {
        // Not used
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the result before the default handling.
        Logger.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 打开添加应用界面
     */
    private void openAddApp() {
        AddAppActivity.launch(this, AddAppActivity.FROM_SETTINGS);
    }

    /**
     * 检查Activity是否处于活跃状态
     *
     * @return true表示Activity仍然活跃，可安全操作UI
     */
    private boolean isAlive() {
        // True while a presenter exists and the activity is neither finishing nor destroyed; async
        // callbacks check it before touching views or dialogs.
        return presenter != null && !isFinishing() && !wasDestroyed();
    }

    /**
     * 启动应用
     * <p>包含以下逻辑:
     * 1.判断是否需要显示64位插件安装提示
     * 2.记录启动信息
     * 3.回调信息处理UI
     *
     * @param appInfo 待启动应用
     */
    private void launchApp(final AppInfo appInfo) {
        // appInfo有可能会为空
        if (appInfo == null) {
            itemClicking = false;
            return;
        }

        // When the package needs the 64-bit plugin, the plugin dialog is shown instead of
        // launching, and the click lock is released.
        if (VirtualAppManager.getInstance().needs64BitPlugin(appInfo.getPackageName())) {
            // The launch is replaced by the plugin install prompt for this app.
            showPluginDialog(appInfo.label, appInfo.packageName);

            itemClicking = false;
            return;
        }

        // Records the package being launched with the ad manager before the launch starts.
        AdMgr.getInstance().setLaunchVappInfo(appInfo.packageName, 1);

        // The starting tip stays up until onSuccess hides it or onFailure shows the failure tip.
        presenter.showStarting(appInfo.getLabel());
        VirtualAppManager.getInstance().launchApp(appInfo, new VirtualAppManager.LaunchCallback() {
            @Override
            public void onSuccess() {
                // The callback may arrive on any thread; the lock is cleared at once, and the
                // presenter call is posted to the UI thread when not already on the main looper.
                if (isAlive()) {
                    itemClicking = false;
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                presenter.hideOpenTips();
                            }
                        });
                    } else {
                        presenter.hideOpenTips();
                    }
                }
            }

            @Override
            public void onFailure() {
                // Same thread handling as onSuccess, but the presenter shows the start failure for
                // the app's label.
                if (isAlive()) {
                    itemClicking = false;
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                presenter.showStartFailed(appInfo.getLabel());
                            }
                        });
                    } else {
                        presenter.showStartFailed(appInfo.getLabel());
                    }
                }
            }
        });
    }

    /**
     * The dialog and its two listeners are built once; package and app name are set again on each
     * call because the instance is reused. It is shown only while the activity is alive.
     */
    private void showPluginDialog(String appName, String packageName) {
        if (pluginDialog == null) {
            pluginDialog = new PluginDialog(this);
            pluginDialog.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pluginDialog != null && pluginDialog.isShowing()) {
                        // The statistic uses the package stored on the dialog, which is the one
                        // set by the latest showPluginDialog call.
                        StatisticsManager.getInstance().sendStatistic("64bit_plugin", "install_dialog_close", pluginDialog.getPackageName(), false);
                        pluginDialog.dismiss();
                    }
                }
            });
            pluginDialog.setOnInstallListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pluginDialog != null && pluginDialog.isShowing()) {
                        StatisticsManager.getInstance().sendStatistic("64bit_plugin", "install_dialog_click_install", pluginDialog.getPackageName(), false);
                        pluginDialog.dismiss();
                    }
                    // The market page for the 64-bit plugin package opens even when the dialog was
                    // no longer showing.
                    AppUtils.openMarket(com.talrobex.dualspacepro.MainActivity.this, com.lody.virtual.client.stub.StubManifest.PACKAGE_NAME_64BIT, "");
                }
            });
        }
        pluginDialog.setPackageName(packageName);
        pluginDialog.setAppName(appName);
        if (isAlive()) {
            StatisticsManager.getInstance().sendStatistic("64bit_plugin", "install_dialog_show", packageName, false);
            pluginDialog.show();
        }
    }


    /**
     * 如果需要的话，检查应用更新，如果需要就更新
     *
     * @param appInfo 目标应用
     */
    private void openApp(final AppInfo appInfo) {
        // Picks one of three paths in order: needing a system copy means download and install,
        // else an available update means reinstall first, else launch directly. An app that needs
        // both a system copy and an update takes only the download path.
        presenter.hideAppWall();
        // 应用更新检查检查
        if (VirtualAppManager.getInstance().needsSystemCopy(appInfo.getPackageName(), appInfo.userId)) {
            downloadAndInstall(appInfo);
        } else if (VirtualAppManager.getInstance().hasUpdate(appInfo.packageName, appInfo.userId)) {
            StatisticsManager.getInstance().sendStatistic("main_click", "app_item_update", false);
            updateAndLaunch(appInfo);
        } else {
            launchApp(appInfo);
        }
    }

    /**
     * 不需要下载
     * 需要更新
     */
    private void updateAndLaunch(final AppInfo appInfo) {
        // Reinstalls from the app's source directory with the flag set to true; success hides the
        // tip and launches, failure releases the lock and shows a toast with the app's label.
        presenter.showUpdating(appInfo.getLabel());
        VirtualAppManager.getInstance().installApp(appInfo.getSourceDir(), true, new VirtualAppManager.LaunchCallback() {
            @Override
            public void onSuccess() {
                if (isAlive()) {
                    presenter.hideOpenTips();
                    launchApp(appInfo);
                }
            }

            @Override
            public void onFailure() {
                if (isAlive()) {
                    itemClicking = false;
                    presenter.hideOpenTips();
                    Toast.makeText(MainActivity.this, String.format(getString(R.string.app_install_failed), appInfo.getLabel()), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * 需要下载的情况
     */
    private void downloadAndInstall(final AppInfo appInfo) {
        // Sets installing before the download so refreshState keeps the click lock and progress
        // tip during resumes.
        installing = true;
        //显示安装loading
        presenter.showUpdatingWithProgress(appInfo.getLabel(), "");
        AppDownloader.getInstance().download(new DownloadManager.DownloadCallback() {

            @Override
            public void onStart() {
                //已经在presenter开始显示了
            }

            @Override
            public void onProgressText(String percent) {
                if (isAlive()) {
                    Logger.info("HUDEBUG", "progress" + ":" + percent);
                    presenter.showUpdatingWithProgress(appInfo.getLabel(), percent);
                }
            }


            @Override
            public void onError() {
                // Download errors clear the tip and both flags without a message to the user.
                if (isAlive()) {
                    presenter.hideOpenTips();
                    installing = false;
                    itemClicking = false;
                }
            }

            @Override
            public void onFinished(final String filePath, final boolean loaded) {
                if (isAlive()) {
                    // installing is cleared once the file arrives; the following install runs
                    // without that flag, and its failure only releases the lock.
                    installing = false;
                    Logger.info("HUDEBUG", "filePath" + ":" + filePath);
                    // Download finished, now install it and launch the app
                    VirtualAppManager.getInstance().installAppSimple(filePath, new VirtualAppManager.LaunchCallback() {
                        @Override
                        public void onSuccess() {
                            if (isAlive()) {
                                presenter.hideOpenTips();
                                launchApp(appInfo);
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (isAlive()) {
                                itemClicking = false;
                                presenter.hideOpenTips();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 校验重命名通过与否
     *
     * @param newName 重命名
     * @return true 通过 false 没通过（有弹窗提示）
     */
    private boolean validateName(String newName) {

        // Rejects empty or null names, names over MAX_NAME_LENGTH characters, and names equal to
        // any current item title, each with its own toast. The duplicate check covers every item,
        // including the one being renamed, so entering its current name again is rejected.
        if (TextUtils.isEmpty(newName)) {
            Toast.makeText(this, getString(R.string.rename_not_empty), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (newName.length() > MAX_NAME_LENGTH) {
            Toast.makeText(this, getString(R.string.rename_length_limit), Toast.LENGTH_SHORT).show();
            return false;
        }

        // 判断当前所有应用的名字是否重合
        List<AppInfo> items = AppBoostManager.getInstance().getItems();
        boolean result = false;
        for (AppInfo item : items) {
            if (TextUtils.equals(item.title, newName)) {
                result = true;
                break;
            }
        }
        if (result) {
            Toast.makeText(this, getString(R.string.rename_repeated), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onRename(final int position) {
        // The dialog starts with the current title of the item at position.
        StatisticsManager.getInstance().sendStatistic("APP_ITEM_MENU", "rename_click", false);
        presenter.dismissLauncherMenu();
        final RenameDialog renameDialog = new RenameDialog(this);
        // 设置当前名字
        renameDialog.setTitle(AppBoostManager.getInstance().getItem(position).getTitle());
        renameDialog.setListener(new RenameDialog.Listener() {
            @Override
            public void onConfirm(String name) {
                // The home-screen shortcut is removed while the item still has its old title, and
                // only then is the item renamed; the dialog stays open when validation fails.
                if (isAlive() && validateName(name)) {
                    // The shortcut on the home screen still carries the old name.
                    MainActivity.this.removeShortcut(AppBoostManager.getInstance().getItem(position));
                    AppBoostManager.getInstance().renameItem(position, name);
                    renameDialog.dismiss();
                }
            }

            @Override
            public void onCancel() {
                if (isAlive()) {
                    renameDialog.dismiss();
                }
            }
        });
        if (isAlive()) {
            renameDialog.show();
        }
    }

    @Override
    public void onDelete(final int position) {
        presenter.dismissLauncherMenu();
        final DeleteDialog deleteDialog = new DeleteDialog(this);
        // The target is read once when the dialog is created, and confirmDelete receives this same
        // object.
        final AppInfo target = AppBoostManager.getInstance().getItem(position);
        deleteDialog.setListener(new DeleteDialog.Listener() {
            @Override
            public void onConfirm() {
                if (isAlive()) {
                    deleteDialog.dismiss();
                    confirmDelete(position, target);
                }
            }

            @Override
            public void onCancel() {
                if (isAlive()) {
                    deleteDialog.dismiss();
                }
            }
        });
        if (isAlive()) {
            deleteDialog.show();
            StatisticsManager.getInstance().sendStatistic("APP_ITEM_MENU", "delete_warm_show", false);
        }
    }

    /**
     * Does nothing for a null target. Otherwise shows the deleted toast, removes the clone's
     * shortcut under its current title, then uninstalls it through AppBoostManager.
     */
    private void confirmDelete(int position, final AppInfo target) {
        StatisticsManager.getInstance().sendStatistic("APP_ITEM_MENU", "delete_warm_confirm", false);
        Logger.info(TAG, "DragGridMoveListener onDelete pos " + position);

        if (target != null) {
            // 卸载数据和卸载界面
            Toast.makeText(MainActivity.this, String.format(getString(R.string.app_deleted), target.getTitle()), Toast.LENGTH_SHORT).show();

            VirtualCore.get().removeShortcutOnUninstall(target.userId, target.getPackageName(), null, new VirtualCore.OnEmitShortcutListener() {
                @Override
                public Bitmap getIcon(Bitmap bitmap) {
                    return bitmap;
                }

                @Override
                public String getName(String name) {
                    // Uses the item's own title rather than the passed name, so the name given for
                    // removal matches the title the shortcut was made with, including a renamed
                    // one.
                    return target.getTitle();
                }
            });

            AppBoostManager.getInstance().uninstall(target);
        }

    }

    @Override
    public void onShortcut(int position) {
        // Three paths: an installed app with an update is reinstalled first, an installed app
        // without one gets a shortcut at once, and an app not yet installed is installed with the
        // flag set to false, added to the manager, then given a shortcut.
        presenter.dismissLauncherMenu();
        Logger.info(TAG, "DragGridMoveListener onCreateShortcut pos " + position);
        final AppInfo app = AppBoostManager.getInstance().getItem(position);
        if (app != null) {
            // 如果已经安装了，则快捷方式走启动流程
            if (VirtualCore.get().isAppInstalled(app.getPackageName())) {
                // 先更新应用，前台展示提示，更新完毕即移除提示，创建快捷方式
                if (VirtualAppManager.getInstance().hasUpdate(app.getPackageName(), app.userId)) {
                    presenter.showUpdating(app.getLabel());
                    VirtualAppManager.getInstance().installApp(app.getSourceDir(), true, new VirtualAppManager.LaunchCallback() {
                        @Override
                        public void onSuccess() {
                            if (isAlive()) {
                                presenter.hideOpenTips();
                                StatisticsManager.getInstance().sendStatistic("main_click", "app_item_update", false);
                                addShortcut(app);
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (isAlive()) {
                                presenter.hideOpenTips();
                                Toast.makeText(MainActivity.this, String.format(getString(R.string.app_install_failed), app.getLabel()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    addShortcut(app);
                }
            } else {
                // 第一次添加快捷方式也需要把应用进行安装
                presenter.showInstalling(app.getLabel());
                VirtualAppManager.getInstance().installApp(app.getSourceDir(), false, new VirtualAppManager.LaunchCallback() {
                    @Override
                    public void onSuccess() {
                        if (isAlive()) {
                            StatisticsManager.getInstance().sendStatistic("install_vapp", app.getDescription(), false);
                            presenter.hideOpenTips();
                            // The installed flag is set and the item added to the manager before
                            // its shortcut is made.
                            app.installed = true;
                            AppBoostManager.getInstance().addItem(app);
                            addShortcut(app);
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (isAlive()) {
                            presenter.hideOpenTips();
                            Toast.makeText(MainActivity.this, String.format(getString(R.string.app_install_failed), app.getLabel()), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            // This statistic is sent right away, before the async install paths have finished or
            // failed.
            StatisticsManager.getInstance().sendStatistic("create_shortcut", app.getDescription(), false);
        }
    }

    /**
     * Captures the current title when called, so the shortcut name does not follow later renames.
     * The success toast shows once createShortcut returns.
     */
    private void addShortcut(final AppInfo app) {
        final String title = app.title;
        VirtualCore.get().createShortcut(app.userId, app.getPackageName(), null, new VirtualCore.OnEmitShortcutListener() {

            @Override
            public Bitmap getIcon(Bitmap icon) {
                // Threshold of 1,048,576 bytes. An ARGB_8888 icon of 512x512 counts 512*512*4 =
                // 1,048,576 bytes and gets compressed; 500x500 counts 1,000,000 bytes and is
                // returned as is.
                int maxSize = 1024 * 1024;
                // 图片大于1M再进行压缩
                Bitmap result = icon;
                if (icon.getByteCount() >= maxSize) {
                    result = BitmapUtils.compressAndDownsample(icon);
                }
                return result;
            }

            @Override
            public String getName(String name) {
                return title;
            }
        });


        Toast.makeText(this, getString(R.string.create_short_cut_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same icon and name handling as addShortcut, using the title the item has at the time of the
     * call.
     */
    private void removeShortcut(final AppInfo app) {
        final String title = app.title;
        VirtualCore.get().removeShortcut(app.userId, app.getPackageName(), null, new VirtualCore.OnEmitShortcutListener() {
            @Override
            public Bitmap getIcon(Bitmap icon) {
                int maxSize = 1024 * 1024;
                Bitmap result = icon;
                // 图片大于1M再进行压缩
                if (icon.getByteCount() >= maxSize) {
                    result = BitmapUtils.compressAndDownsample(icon);
                }
                return result;
            }

            @Override
            public String getName(String name) {
                return title;
            }
        });
    }

    /** 本次拖拽中是否交换过位置 */
    private boolean reordered;

    /**
     * 拖拽排序监听：长按显示菜单，拖动时交换位置，结束拖动后提交更改。
     */
    private DragGridView.DragListener dragListener = new DragGridView.DragListener() {

        @Override
        public void onDragLifted(View view, int x, int y, int position) {
            // A long-press lift opens the item menu at the touch point, with this activity
            // receiving rename, delete and shortcut actions.
            presenter.showLauncherMenu(view, x, y, position, MainActivity.this);
            Logger.info(TAG, "DragGridMoveListener onLongClick");
        }

        @Override
        public void onDragBegin(View view) {
            // Moving closes any open menu and starts a new drag with no swaps recorded.
            presenter.dismissLauncherMenu();
            reordered = false;
            Logger.info(TAG, "DragGridMoveListener onStartMove");
        }

        @Override
        public void onDragEnd(View view) {
            Logger.info(TAG, "DragGridMoveListener onStopMove");
            // The grid is refilled from the manager first, then the new order is committed only if
            // at least one swap happened.
            MainActivity.this.onListChanged(AppBoostManager.getInstance().getItems());
            // Did the items get re-ordered? Then commit the result.
            if (reordered) {
                AppBoostManager.getInstance().commit();
            }
            reordered = false;
        }


        @Override
        public void onDragSwap(int oldPos, int newPos) {
            // Marks the drag as reordered so onDragEnd commits; the manager moves the item right
            // away.
            reordered = true;
            Logger.info(TAG, "DragGridMoveListener reOrderItems oldPos " + oldPos + " newPos " + newPos);
            AppBoostManager.getInstance().moveItem(oldPos, newPos);
        }

        @Override
        public boolean canSwapTo(int targetIndex) {
            // Decided by AppBoostManager.isPlaceholder for the target index.
            return AppBoostManager.getInstance().isPlaceholder(targetIndex);
        }

        @Override
        public void onDragCancel() {
            // A forced stop is only logged; the reordered flag is left for the next onDragBegin to
            // reset.
            Logger.info(TAG, "DragGridMoveListener onForceStop");
        }
    };
}
