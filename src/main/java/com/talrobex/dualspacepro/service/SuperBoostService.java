/*
 * Long-running service started through start or startPlain with a non-empty wake source. On
 * creation it enables the relive jobs and account sync, registers DaemonReceiver for screen and
 * power events, sends pending crash reports in the background and starts AppBootstrap. Each start
 * checks the notification flag, and only the first start of an instance records its wake source as
 * a statistic. On destroy it unregisters the receiver and schedules a restart with a job or an
 * alarm.
 */
package com.talrobex.dualspacepro.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lody.virtual.client.stub.HiddenForeNotification;
import com.talrobex.dualspacepro.service.alive.ReliveService;
import com.talrobex.dualspacepro.service.alive.ReliveServiceHelper;
import com.talrobex.dualspacepro.service.alive.receiver.DaemonReceiver;
import com.talrobex.framework.utils.ThreadUtils;

import app.boost.AppPrefs;
import app.boost.AppBootstrap;
import app.boost.CrashReporter;
import app.boost.StatisticsManager;

/**
 * 超级服务。
 */

public class SuperBoostService extends Service {

    /**
     * 闹钟重启服务的请求code
     */
    private static final int REQUEST_CODE = 1000;


    private static final String KEY_SHOW_NOTIFICATION = "key_show_notification";


    /**
     * Tracked per instance, so only the first onStartCommand records a wake. Later starts of the
     * same running instance are not counted.
     */
    private boolean started = false;

    private DaemonReceiver daemonReceiver;

    public static void start(Context context, String wakedFrom) {
        // Until the splash-init flag is set, the plain start without the notification flag is
        // used. An empty wakedFrom throws in both branches.
        if (!AppPrefs.getSplashInitFlag()) {
            startPlain(context, wakedFrom);
        } else {
            if (TextUtils.isEmpty(wakedFrom)) {
                throw new IllegalArgumentException("wakedFrom must not be empty");
            }
            Intent intent = buildIntent(context, wakedFrom, true);
            // ContextCompat calls startForegroundService on Android O and later, and startService
            // on older versions.
            ContextCompat.startForegroundService(context, intent);
        }
    }

    @NonNull
    private static Intent buildIntent(Context context, String wakedFrom, boolean showNotification) {
        Intent intent = new Intent(context, SuperBoostService.class);
        Bundle b = new Bundle();
        // For example, wakedFrom "boot" becomes "waked_by_boot", which recordWake later sends as
        // the statistic.
        b.putString("wake_msg", "waked_by_" + wakedFrom);
        b.putBoolean("wake_statis", true);
        b.putBoolean(KEY_SHOW_NOTIFICATION, showNotification);
        intent.putExtras(b);
        return intent;
    }

    /**
     * 启动服务但是不显示通知
     */
    public static void startPlain(Context context, String wakedFrom) {
        if (TextUtils.isEmpty(wakedFrom)) {
            throw new IllegalArgumentException("wakedFrom must not be empty");
        }
        Intent intent = buildIntent(context, wakedFrom, false);

        try{
            // startService can throw, for example IllegalStateException when a background app
            // starts a service on Android O and later. The exception is caught and printed, so the
            // caller carries on.
            context.startService(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public SuperBoostService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, which always runs before onDestroy.
        unregisterReceiver(daemonReceiver);
        scheduleRestart();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceivers();
        runInBackground();
        AppBootstrap.getInstance().start();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotificationIfRequested(intent);
        recordWake(intent);
        // After the process is killed, START_STICKY lets the system recreate the service, possibly
        // with a null intent. Both helpers above check for that.
        return START_STICKY;
    }

    private void recordWake(Intent intent) {
        if (!started) {
            this.started = true;
            if (intent != null && intent.getBooleanExtra("wake_statis", false)) {
                String msg = intent.getStringExtra("wake_msg");
                if (msg != null) {
                    StatisticsManager.getInstance().sendStatistic("service_alive_record",
                            msg, false);
                }
            }
        }
    }

    private void registerReceivers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ReliveServiceHelper.setJobsEnabled(true, getApplicationContext());
        }

        ReliveServiceHelper.setupAccountSync(getApplicationContext());

        //注册屏幕亮灭监听
        IntentFilter daemonFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        daemonFilter.addAction(Intent.ACTION_SCREEN_OFF);


        // On Android O and later, four more actions are added to this runtime filter. Below O it
        // holds only screen on and screen off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            daemonFilter.addAction(Intent.ACTION_USER_PRESENT);
            daemonFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            daemonFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            daemonFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        }
        daemonReceiver = new DaemonReceiver();
        registerReceiver(daemonReceiver, daemonFilter);
    }

    private void showNotificationIfRequested(Intent intent) {
        if (intent != null) {
            // Defaults to false, so intents from startPlain and the restart alarm, which carries
            // no extras, skip this.
            boolean showNotification = intent.getBooleanExtra(KEY_SHOW_NOTIFICATION, false);
            if (showNotification) {
                HiddenForeNotification.hideForeground(this);
            }
        }
    }

    private void runInBackground() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                CrashReporter.sendPendingReports();
            }
        });
    }


    private void scheduleRestart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later restart through the job helper, and older versions fall back to
            // an alarm.
            ReliveServiceHelper.scheduleJob(ReliveService.JOB_ID_RESTART_SERVICE, this);
        } else {
            AlarmManager alarm = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
            if (alarm != null) {
                // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent. A later
                // alarm therefore replaces an earlier one instead of adding to it.
                PendingIntent p = PendingIntent.getService(this, REQUEST_CODE, new Intent(this, SuperBoostService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                long time = System.currentTimeMillis() + ReliveServiceHelper.RESTART_DELAY_MS;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From KitKat on, AlarmManager.set is inexact, so setExact is used to fire at
                    // the computed time.
                    alarm.setExact(AlarmManager.RTC_WAKEUP, time, p);
                } else {
                    alarm.set(AlarmManager.RTC_WAKEUP, time, p);
                }
            }
        }
    }


}
