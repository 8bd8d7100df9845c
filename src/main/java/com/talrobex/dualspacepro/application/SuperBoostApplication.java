/*
 * Bootstraps the app in each of its processes. attachBaseContext stores the singleton, sets up
 * context helpers and starts the virtual app engine, and in non-virtual processes it queues
 * background preloading. onCreate then either lets the virtual core detect its process type or,
 * outside virtual processes, sets up the engine, crash handler, companion service, logging,
 * install and update tracking, and ads. The logging, tracking, ad and preload steps each return
 * early unless this is the main process, so other host processes only do engine, crash and service
 * work.
 */
package com.talrobex.dualspacepro.application;

import android.app.Application;
import android.content.Context;

import com.lody.virtual.client.core.VirtualCore;
import com.talrobex.dualspacepro.ads.AdConfigFetcher;
import com.talrobex.dualspacepro.ads.AdMgr;
import com.talrobex.dualspacepro.base.InstallPrefs;
import com.talrobex.dualspacepro.service.SuperBoostService;
import com.talrobex.dualspacepro.util.AppInfoUtils;
import com.talrobex.dualspacepro.util.pref.PrefUtils;
import com.talrobex.framework.utils.AppUtils;
import com.talrobex.framework.utils.ContextUtils;
import com.talrobex.framework.utils.ThreadUtils;

import app.boost.AppBoostManager;
import app.boost.AppPrefs;
import app.boost.BackgroundCache;
import app.boost.CrashReporter;
import app.boost.FirebaseStatistics;
import app.boost.LogFilters;
import app.boost.LogSupport;
import app.boost.LogWriters;
import app.boost.Logger;
import app.boost.StatisticsManager;
import app.boost.VirtualAppManager;

/**
 * Application
 */
public class SuperBoostApplication extends Application {

    /**
     * Set in attachBaseContext, so it is null until the framework attaches the base context; both
     * static accessors return it.
     */
    private static SuperBoostApplication instance;

    public static SuperBoostApplication getInstance() {
        return instance;
    }

    /**
     * Returns the same object as getInstance, typed as Context, for callers that only need a
     * context.
     */
    public static Context getAppContext() {
        return instance;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Logger.log("SuperBoostApplication", "attachBaseContext start");
        long start = System.currentTimeMillis();
        // Assigned before any helper runs, so anything that calls getInstance or getAppContext
        // from the steps below gets a non-null value.
        instance = this;
        ContextUtils.init(this);
        // AppInfoUtils is initialized with the base context before the first isVirtualProcess
        // check a few lines down.
        AppInfoUtils.init(base);
        // The engine is started in every process, virtual or not; only non-virtual processes go on
        // to call setupEngine in onCreate.
        VirtualAppManager.getInstance().startEngine(base);
        // Virtual processes skip background preloading and the timing log; initBackgroundTasks
        // further limits itself to the main process.
        if (!AppInfoUtils.isVirtualProcess()) {
            initBackgroundTasks();
            Logger.log("SuperBoostApplication", "attachBaseContext end " + (System.currentTimeMillis() - start));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // In a virtual process only the virtual core's process type detection runs; crash
        // handling, the service, logging, statistics and ads are all skipped.
        if (AppInfoUtils.isVirtualProcess()) {
            VirtualCore.get().detectProcessType();
        } else {
            Logger.log("SuperBoostApplication", "onCreate start");
            final long start = System.currentTimeMillis();
            VirtualAppManager.getInstance().setupEngine();
            CrashReporter.getInstance().installHandler();
            // The companion service is started from every non-virtual process except the server
            // process, and is given the current process name.
            if (!AppInfoUtils.isServerProcess()) {
                SuperBoostService.start(this, AppInfoUtils.getProcessName());
            }
            // Logging is configured before install tracking runs; the ad config fetch is queued on
            // a background thread before AdMgr is initialized synchronously here.
            initLogger();
            trackInstallAndUpdate();
            initAdsDeferred();
            initAds();
            Logger.log("SuperBoostApplication", "onCreate end " + (System.currentTimeMillis() - start));
        }
    }

    private void initLogger() {
        if (AppInfoUtils.isMainProcess()) {
            Logger.setEnabled(true);
            Logger.setTag("superboost");
            Logger.addWriter(new LogSupport.ConsoleLogWriter());
            Logger.initWriters();
            Logger.addWriter(new LogWriters.FileLogWriter());
            Logger.addFilter(new LogFilters.LevelFilter(Logger.LogLevel.ERROR));
            Logger.setSaveLog(true);
            Logger.setPrintThread(true);
        }
    }

    /**
     * Uses two flags in sp_app_file: KEY_APP_NEW_INSTALL records that the new-install event was
     * sent, and KEY_APP_UPDATE below 1 means an update event is still owed. On a first launch the
     * install branch sets KEY_APP_UPDATE to 1, so the update branch is skipped. An update is
     * reported only when the install flag is already true but KEY_APP_UPDATE is missing or below
     * 1.
     */
    private void trackInstallAndUpdate() {
        if (AppInfoUtils.isMainProcess()) {
            if (!PrefUtils.getBoolean(InstallPrefs.KEY_APP_NEW_INSTALL, false, InstallPrefs.PREF_FILE_APP)) {
                // New install
                FirebaseStatistics.getInstance().logNewInstall();
                StatisticsManager.getInstance().sendStatistic("app_env", "app_new_install", true);
                StatisticsManager.getInstance().sendStatistic("dualspacepro_app_info", "app_new_install_referrer", AppUtils.getInstallReferrer(), false);
                StatisticsManager.getInstance().sendStatistic("dualspacepro_app_info", "app_new_install_pkgname", AppUtils.getPackageName(), false);
                StatisticsManager.getInstance().sendStatistic("dualspacepro_app_info", "app_new_install_signature", AppUtils.getSignature(), false);
                // The flags are written only after the events are sent, so a process that dies in
                // between reports the install again on the next main-process launch.
                PrefUtils.putBoolean(InstallPrefs.KEY_APP_NEW_INSTALL, true, InstallPrefs.PREF_FILE_APP);
                // Setting the update counter here keeps the update branch below from also firing
                // on the same first launch.
                PrefUtils.putInt(InstallPrefs.KEY_APP_UPDATE, 1, InstallPrefs.PREF_FILE_APP);
                PrefUtils.putLong(InstallPrefs.KEY_APP_INSTALL_TIME, System.currentTimeMillis(), InstallPrefs.PREF_FILE_APP);
            }
            // The default of 0 means an absent key counts as an update not yet reported.
            if (PrefUtils.getInt(InstallPrefs.KEY_APP_UPDATE, 0, InstallPrefs.PREF_FILE_APP) < 1) {
                // First update
                FirebaseStatistics.getInstance().logAppUpdate();
                StatisticsManager.getInstance().sendStatistic("app_env", "app_update", true);
                PrefUtils.putInt(InstallPrefs.KEY_APP_UPDATE, 1, InstallPrefs.PREF_FILE_APP);
                PrefUtils.putLong(InstallPrefs.KEY_APP_LAST_UPDATE_TIME, System.currentTimeMillis(), InstallPrefs.PREF_FILE_APP);
                // The last HTTP request time is reset to 0 each time an update is recorded.
                AppPrefs.setLastHttpReqTime(0L);
            }
        }
    }

    /**
     * Runs fetchIfStale on a background thread in the main process, so the fetch may still be in
     * progress when initAds runs right after.
     */
    private void initAdsDeferred(){
        if(AppInfoUtils.isMainProcess()){
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    AdConfigFetcher.fetchIfStale();
                }
            });
        }
    }

    private void initAds() {
        if (AppInfoUtils.isMainProcess()) {
            AdMgr.getInstance().init(this);
        }
    }

    /**
     * Called from attachBaseContext in non-virtual processes. In the main process it runs both
     * AppBoostManager tasks and then the BackgroundCache preload, in that order, on a single
     * background runnable.
     */
    private void initBackgroundTasks(){
        if(AppInfoUtils.isMainProcess()){
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    AppBoostManager.getInstance().startLaunchAppsTask();
                    AppBoostManager.getInstance().startInstalledAppsTask();
                    BackgroundCache.getInstance().preload();
                }
            });
        }
    }
}
