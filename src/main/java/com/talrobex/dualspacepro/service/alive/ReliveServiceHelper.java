/*
 * Sets up two ways for the system to wake the app. The first is a local account with automatic
 * sync and an eight-hour periodic sync for SYNC_AUTHORITY. The second is a set of JobScheduler
 * jobs that run ReliveService. setupAccountSync adds the account only when hasAccount finds none
 * with that name. setJobsEnabled enables or disables the ReliveService component, then either
 * schedules the four standing jobs or cancels every job of the app. scheduleJob can also be called
 * directly, for example with JOB_ID_RESTART_SERVICE, which scheduleAllJobs never includes.
 * Failures are caught throughout and only printed, or ignored.
 */
package com.talrobex.dualspacepro.service.alive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.talrobex.dualspacepro.application.SuperBoostApplication;

public class ReliveServiceHelper {
    public static final String TAG = "ReliveServiceHelper";

    public static final String WAKE_PREFIX = "waked_by_";
    public static final String WAKE_MSG_KEY = "wake_msg";
    public static final String WAKE_STATS_KEY = "wake_statis";

    /**
     * One-minute minimum latency, used only for the restart job.
     */
    public static final int RESTART_DELAY_MS = 1000 * 60;
    /**
     * Eight hours in milliseconds: 1000*60*60*8 = 28,800,000, well inside int range. Used as the
     * repeat interval of the periodic job and as the minimum latency of the constrained one-shot
     * jobs.
     */
    private static final int PERIOD_MS = 1000 * 60 * 60 * 8;
    /**
     * The same eight hours in seconds (28,800), the unit that ContentResolver.addPeriodicSync
     * takes.
     */
    private static final int PERIOD_SECONDS = 60 * 60 * 8;
    private static final String ACCOUNT_TYPE = "dualspacepro.daemon";
    private static final String ACCOUNT_NAME = "dualspacepro";
    /**
     * Computed when the class loads, so SuperBoostApplication.getAppContext() must already return
     * a context the first time this class is touched. If it does not, class initialization fails.
     */
    private static final String SYNC_AUTHORITY = SuperBoostApplication.getAppContext().getPackageName() + ".daemon.provider";

    public static void setupAccountSync(Context context) {

        Account mainAccount = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        try {
            // A null AccountManager skips account creation, but the sync calls below still run.
            if (null != accountManager) {
                boolean hasOwnAccount = hasAccount(accountManager, ACCOUNT_NAME);
                if (!hasOwnAccount) {
                    // Adds the account with an empty password and no user data. It is added only
                    // when missing, so repeated setup calls do not try to add it twice.
                    accountManager.addAccountExplicitly(mainAccount, "", null);
                }
            }
            ContentResolver.setSyncAutomatically(mainAccount, SYNC_AUTHORITY, true);
            // Calling this again with the same account, authority and extras updates the existing
            // periodic sync rather than adding another one.
            ContentResolver.addPeriodicSync(mainAccount, SYNC_AUTHORITY, new Bundle(), PERIOD_SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean hasAccount(AccountManager accountManager, String accountName) {
        if ((null == accountManager) || TextUtils.isEmpty(accountName)) {
            return false;
        }
        Account[] accounts = null;
        try {
            // Searches only accounts of ACCOUNT_TYPE. Any exception, such as a permission failure,
            // counts as not found, so the caller will then try to add the account.
            accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        } catch (Exception e) {
            return false;
        }
        if (null == accounts) {
            return false;
        }
        boolean bFind = false;
        for (Account account : accounts) {
            if (null == account) {
                continue;
            }
            // Names are matched ignoring case, so "DualSpacePro" counts as the existing account.
            if (accountName.equalsIgnoreCase(account.name)) {
                bFind = true;
                break;
            }
        }
        return bFind;
    }

    /*-- JobService-related stuff --*/
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleAllJobs(Context context) {
        // Schedules the four standing jobs. The restart job is left out and must be scheduled on
        // its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleJob(ReliveService.JOB_ID_PERIODIC, context);
            scheduleJob(ReliveService.JOB_ID_CHARGING, context);
            scheduleJob(ReliveService.JOB_ID_IDLE, context);
            scheduleJob(ReliveService.JOB_ID_NETWORK, context);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJob(int jobId, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (null != js) {
                JobInfo.Builder builder;
                // The job id is also the JobInfo id, so scheduling the same id again replaces the
                // earlier job instead of adding a second one.
                builder = new JobInfo.Builder(jobId, new ComponentName(context.getPackageName(), ReliveService.class.getName()));
                switch (jobId) {
                    case ReliveService.JOB_ID_IDLE:
                        // Together these make a one-shot job that runs no sooner than eight hours
                        // after scheduling and only while the device is idle. It does not repeat
                        // by itself.
                        builder.setMinimumLatency(PERIOD_MS);
                        builder.setRequiresDeviceIdle(true);
                        break;
                    case ReliveService.JOB_ID_CHARGING:
                        builder.setMinimumLatency(PERIOD_MS);
                        builder.setRequiresCharging(true);
                        break;
                    case ReliveService.JOB_ID_NETWORK:
                        builder.setMinimumLatency(PERIOD_MS);
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                        break;
                    case ReliveService.JOB_ID_PERIODIC:
                        // The only repeating job, once every eight hours.
                        builder.setPeriodic(PERIOD_MS);
                        break;
                    case ReliveService.JOB_ID_RESTART_SERVICE:
                        builder.setMinimumLatency(RESTART_DELAY_MS);
                        break;
                    default:
                        break;
                }
                // Persisted jobs survive reboot. The platform accepts them only if the app holds
                // RECEIVE_BOOT_COMPLETED.
                builder.setPersisted(true);
                int result = js.schedule(builder.build());
                if (result <= 0) {
                }
            }
        }
    }


    public static void setJobsEnabled(boolean enabled, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Enable/disable the ReliveService component for running the jobs
            try {
                // Enables or disables the component first, so ReliveService can run before its
                // jobs are scheduled. Errors here are ignored, and scheduling or cancelling still
                // goes ahead.
                setJobServiceEnabled(context, enabled);
            } catch (Throwable t) {
            }

            //Take care of the JobServices themselves

            if (enabled) {
                try {
                    scheduleAllJobs(context);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    JobScheduler js =
                            (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    // cancelAll removes every job of this app, including a pending restart job
                    // scheduled outside scheduleAllJobs.
                    js.cancelAll();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void setJobServiceEnabled(Context context, boolean enable) {
        PackageManager pm = context.getPackageManager();
        ComponentName jobServiceComponentName = new ComponentName(context.getPackageName(),
                ReliveService.class.getName());

        if (null != pm) {
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            pm.setComponentEnabledSetting(jobServiceComponentName,
                    enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

}
