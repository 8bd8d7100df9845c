/*
 * Starts this service from other components, at most once per ten seconds, and uses its creation
 * and first start to set up the ad SDK through AdMgr. pullAlive applies the throttle, then
 * startAliveService chooses how to start. If AppPrefs.getSplashInitFlag is false it makes a plain
 * start with the notification extra set to false. Otherwise it makes a foreground start with the
 * extra set to true. onStartCommand reads that extra to decide whether to call
 * HiddenForeNotification.bindForeground. lastPullTime is static, so every caller in the process
 * shares it, and onDestroy clears it so the next pull goes through at once.
 */
package com.talrobex.dualspacepro.service.alive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.lody.virtual.client.stub.HiddenForeNotification;
import com.talrobex.dualspacepro.ads.AdMgr;
import com.talrobex.framework.utils.ContextUtils;

import app.boost.AppPrefs;
import app.boost.Logger;

public class MainProcessPullAliveService extends Service {
    private static final String TAG = "MainProcessPullAliveService";

    /**
     * Minimum gap between two accepted pulls: 10 s.
     */
    private static final int PULL_INTERVAL_MS = 10 * 1000;
    /**
     * Zero lets the very first pull through, because any current time minus zero is far above the
     * interval.
     */
    private static long lastPullTime = 0;
    private static final String KEY_SHOW_NOTIFICATION = "key_show_notification";

    /**
     * Kept per instance, so the preload below runs once for each created service even though
     * onStartCommand runs on every start.
     */
    private boolean firstStart = true;

    public static void pullAlive(Context context) {
        if (context != null && isIntervalElapsed()) {
            startAliveService(context);
        }
    }

    public static void startAliveService(Context context) {
        // The plain start carries extra false, so no foreground notification is bound. The
        // foreground start carries extra true, which makes onStartCommand bind it on API 26 and
        // later.
        if (!AppPrefs.getSplashInitFlag()) {
            startServiceQuietly(context);
        } else {
            ContextCompat.startForegroundService(context, createIntent(context, true));
        }
    }

    @NonNull
    private static Intent createIntent(Context context, boolean bShowNotification) {
        Intent alive = new Intent(context, com.talrobex.dualspacepro.service.alive.MainProcessPullAliveService.class);
        Bundle extras = new Bundle();
        extras.putBoolean(KEY_SHOW_NOTIFICATION, bShowNotification);
        alive.putExtras(extras);
        return alive;
    }

    /**
     * 安静启动服务，不会前台显示通知栏
     */
    public static void startServiceQuietly(Context context) {

        // A refused start, for example when the system blocks background starts, is only printed,
        // so the caller never learns of it.
        Intent alive = createIntent(context, false);
        try {
            context.startService(alive);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isIntervalElapsed() {
        long now = System.currentTimeMillis();
        // Example: with lastPullTime 100000, a call at 105000 gives 5000 < 10000, so it returns
        // false and leaves the stamp unchanged. A call at 110000 gives 10000, so it returns true
        // and records 110000.
        if (now - lastPullTime < PULL_INTERVAL_MS) {
            return false;
        }
        lastPullTime = now;
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate");
        // Passes the application context so the ad SDK does not keep a reference to this service.
        AdMgr.getInstance().initAdSdk(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, "onStartCommand");
        showNotificationIfNeeded(intent);

        if (firstStart) {
            firstStart = false;
            AdMgr.getInstance().preloadBackgroundInsert(ContextUtils.getContext());
        }

        // Returns the default restart mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotificationIfNeeded(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing extra reads as false, so any intent not built by createIntent shows nothing.
        boolean bShow = intent.getBooleanExtra(KEY_SHOW_NOTIFICATION, false);
        if (!bShow) {
            return;
        }
        // Foreground binding is limited to API 26 and later, where startForegroundService requires
        // the service to go foreground.
        if (Build.VERSION.SDK_INT >= 26) {
            HiddenForeNotification.bindForeground(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the shared stamp means the next pullAlive after this service dies starts it
        // again without waiting out the interval.
        lastPullTime = 0;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
