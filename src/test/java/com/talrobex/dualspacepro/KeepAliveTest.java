/*
 * Robolectric tests of the keep-alive machinery around SuperBoostService: starting it, and the
 * JobScheduler jobs, account sync and runtime receiver it sets up. They also cover the restart job
 * scheduled when the service is destroyed, and the restarts triggered by a job, a sync and the
 * screen-on receiver. Every restart is read from the application's started-service queue, which
 * setUp clears, and checked through assertRestartedBy and the wake_msg extra naming its source.
 * Statistics are checked on lines the local test server received. The last tests cover refusing an
 * empty wake source, the install referrer, and the process-name and preference rules.
 */
package com.talrobex.dualspacepro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.talrobex.dualspacepro.service.SuperBoostService;
import com.talrobex.dualspacepro.service.alive.MainProcessPullAliveService;
import com.talrobex.dualspacepro.service.alive.ReliveService;
import com.talrobex.dualspacepro.service.alive.accountsync.SyncService;
import com.talrobex.dualspacepro.util.AppInfoUtils;
import com.talrobex.dualspacepro.util.pref.PrefUtils;
import com.talrobex.framework.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import app.boost.AppPrefs;

import static com.talrobex.dualspacepro.AppTestSupport.received;
import static com.talrobex.dualspacepro.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The keep-alive service, its jobs, account sync and receivers; the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    /**
     * Authority of the sync adapter's provider, used both for the account's sync settings and for
     * the sync started by hand.
     */
    private static final String AUTHORITY = "com.talrobex.dualspacepro.daemon.provider";

    private Application app;

    @BeforeClass
    public static void startServer() throws IOException {
        AppTestSupport.startServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears service starts left by earlier tests or the app start, which
        // getNextStartedService would otherwise return first.
        shadowOf(app).clearStartedServices();
    }

    /** The app's background work (the ad proxy's install, say) ends before the test's Android does. */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.waitForBackgroundWork();
    }

    /** The next service the app started is SuperBoostService, woken by FROM. */
    private Intent assertRestartedBy(String from) {
        // Consumes one entry of the started-service queue, so calls must follow the order in which
        // the app started services.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SuperBoostService.class.getName(), intent.getComponent().getClassName());
        // The wake source becomes the extra "waked_by_" + FROM: FROM "syncAdapter", for example,
        // gives "waked_by_syncAdapter".
        assertEquals("waked_by_" + from, intent.getStringExtra("wake_msg"));
        return intent;
    }

    /**
     * True when any line the test server got for statistics carries ACTION and, if EXTRA is
     * non-null, that value as ex1; lines are matched as raw JSON text.
     */
    private static boolean statistic(String action, String extra) {
        try {
            return received("statistics").stream().anyMatch(line -> line.contains("\"action\":\"" + action + "\"")
                    && (extra == null || line.contains("\"ex1\":\"" + extra + "\"")));
        } catch (IOException e) {
            // IOException is rethrown unchecked so the method can run inside waitFor's lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void serviceSetsUpJobsSyncAndReceiverAndSchedulesRestartWhenDestroyed() {
        // After the first run the service starts in the foreground.
        AppPrefs.setSplashInitFlag();
        // start records the intent; buildService then runs that same intent through onCreate and
        // onStartCommand, where the service does its set-up.
        SuperBoostService.start(app, "keep_alive_test");
        ServiceController<SuperBoostService> service = Robolectric.buildService(SuperBoostService.class,
                assertRestartedBy("keep_alive_test")).create().startCommand(0, 1);
        // The wake is also reported as a statistic whose action is the wake message.
        waitFor(() -> statistic("waked_by_keep_alive_test", null));

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job ids from PERIODIC to NETWORK form a contiguous range and every one is pending; only
        // the periodic job is asserted periodic.
        for (int id = ReliveService.JOB_ID_PERIODIC; id <= ReliveService.JOB_ID_NETWORK; id++) {
            assertNotNull(jobs.getPendingJob(id));
        }
        assertTrue(jobs.getPendingJob(ReliveService.JOB_ID_PERIODIC).isPeriodic());
        // One account of the daemon type exists, with automatic sync on and a periodic sync of 8 *
        // 60 * 60 = 28800 seconds, eight hours.
        Account[] accounts = AccountManager.get(app).getAccountsByType("dualspacepro.daemon");
        assertEquals(1, accounts.length);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], AUTHORITY));
        assertEquals(8 * 60 * 60, ContentResolver.getPeriodicSyncs(accounts[0], AUTHORITY).get(0).period);

        // The screen-on receiver exists only as registered by the service at runtime.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling delivers the broadcast; the receiver restarts SuperBoostService and then starts
        // MainProcessPullAliveService, in that order in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertRestartedBy("receiver_for_android.intent.action.SCREEN_ON");
        Intent pull = shadowOf(app).getNextStartedService();
        assertEquals(MainProcessPullAliveService.class.getName(), pull.getComponent().getClassName());
        Robolectric.buildService(MainProcessPullAliveService.class, pull).create().startCommand(0, 1);

        // No restart job exists until the service is destroyed; onDestroy schedules one with a
        // minimum latency of 60 * 1000 ms, one minute.
        assertNull(jobs.getPendingJob(ReliveService.JOB_ID_RESTART_SERVICE));
        service.destroy();
        assertEquals(60 * 1000, jobs.getPendingJob(ReliveService.JOB_ID_RESTART_SERVICE).getMinLatencyMillis());
    }

    @Test
    public void restartJobAndSyncRestartTheService() throws Exception {
        // create().get() gives the instance without binding, and onStartJob gets hand-built
        // JobParameters that carry only the job id.
        ReliveService job = Robolectric.buildService(ReliveService.class).create().get();
        // onStartJob returns false yet also calls jobFinished itself, which the shadow records.
        assertFalse(job.onStartJob(new JobParameters(null, null, ReliveService.JOB_ID_RESTART_SERVICE, null, null,
                null, 0, false, false, false, null, null, null)));
        assertRestartedBy("jobSchedule_for_restart_service");
        assertTrue(shadowOf(job).getIsJobFinished());

        // The system's sync manager binds SyncService and starts a sync on its adapter.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        SyncService sync = Robolectric.buildService(SyncService.class).create().get();
        AtomicBoolean finished = new AtomicBoolean();
        // onBind with the SyncAdapter action returns the adapter binder, and the sync's outcome
        // comes back through the ISyncContext.
        ISyncAdapter.Stub.asInterface(sync.onBind(new Intent("android.content.SyncAdapter"))).startSync(
                new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        // Set only for a result without errors, so a failing sync leaves waitFor
                        // to time out.
                        finished.set(!result.hasError());
                    }
                }, AUTHORITY, new Account("dualspacepro", "dualspacepro.daemon"), new Bundle());
        waitFor(finished::get);
        assertRestartedBy("syncAdapter");
    }

    @Test
    public void emptyWakeSourceIsRefused() {
        // Empty and null wake sources both throw, before and after the splash flag is set, and no
        // service start is recorded.
        assertThrows(IllegalArgumentException.class, () -> SuperBoostService.start(app, ""));
        AppPrefs.setSplashInitFlag();
        assertThrows(IllegalArgumentException.class, () -> SuperBoostService.start(app, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void installReferrerIsReportedWithItsChannelAndStored() {
        String referrer = "utm_source=play_ads&utm_medium=banner";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // The referrer is reported whole, and its utm_source value, play_ads here, is reported as
        // the channel.
        waitFor(() -> statistic("app_new_install_referrer", referrer) && statistic("app_new_install_channel", "play_ads"));
        assertEquals(referrer, AppUtils.getInstallReferrer());
    }

    /** Rules the jobs rest on: which process this is, and a long read from an int. */
    @Test
    public void processChecksAndPrefsRules() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Each name is tried in turn as the only running process with this pid, and init derives a
        // start flag ('main' or the part after ':') and exactly one process kind from it.
        String[] names = {"com.talrobex.dualspacepro", "com.talrobex.dualspacepro:x", "com.talrobex.dualspacepro:p12",
                "com.talrobex.dualspacepro:push"};
        String[] expected = {"main true false false false", "x false true false false", "p12 false false true false",
                "push false false false true"};
        try {
            for (int i = 0; i < names.length; i++) {
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(names[i], Process.myPid(), null);
                shadowOf(am).setProcesses(Collections.singletonList(info));
                AppInfoUtils.init(app);
                assertEquals(expected[i], AppInfoUtils.getStartFlag() + " " + AppInfoUtils.isMainProcess() + " "
                        + AppInfoUtils.isServerProcess() + " " + AppInfoUtils.isVirtualProcess() + " " + AppInfoUtils.isBlocked());
            }
        } finally {
            // Restores the main process so later tests in this JVM see AppInfoUtils in its
            // main-process state.
            shadowOf(am).setProcesses(Collections.singletonList(
                    new ActivityManager.RunningAppProcessInfo(names[0], Process.myPid(), null)));
            AppInfoUtils.init(app);
        }

        // A version once stored as an int is still read: getLong's ClassCastException leads to the int read.
        AppTestSupport.waitForBackgroundWork();
        PrefUtils.putInt("key_update_whatsapp_version", 7);
        assertEquals(7L, AppPrefs.getUpdateWhatsappVersion());
    }
}
