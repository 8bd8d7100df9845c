/*
 * Is the JobService run by every job that ReliveServiceHelper schedules. Each run turns the job id
 * into a label, passes it to SuperBoostService.start, and finishes the job at once. All the work
 * happens synchronously inside onStartJob, so nothing is left running when onStopJob is called.
 */
package com.talrobex.dualspacepro.service.alive;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.talrobex.dualspacepro.service.SuperBoostService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ReliveService extends JobService {

    /**
     * These ids must match the cases in ReliveServiceHelper.scheduleJob, which picks the
     * constraints for each id.
     */
    private static final String JOB_TAG_PREFIX = "jobSchedule_for_";
    public static final int JOB_ID_PERIODIC = 1;
    public static final int JOB_ID_CHARGING = 2;
    public static final int JOB_ID_IDLE = 3;
    public static final int JOB_ID_NETWORK = 4;
    public static final int JOB_ID_RESTART_SERVICE = 5;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        SuperBoostService.start(this, jobName(jobParameters));
        // Marks the job done without asking for a reschedule. Returning false also tells the
        // scheduler that no work is still in progress.
        jobFinished(jobParameters, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    /**
     * Example: job id 2 gives "jobSchedule_for_charging". An unknown id leaves only the prefix
     * "jobSchedule_for_".
     */
    private String jobName(JobParameters params) {
        StringBuilder builder = new StringBuilder();
        builder.append(JOB_TAG_PREFIX);

        switch (params.getJobId()) {
            case JOB_ID_PERIODIC:
                builder.append("periodic");
                break;
            case JOB_ID_CHARGING:
                builder.append("charging");
                break;
            case JOB_ID_IDLE:
                builder.append("idle");
                break;
            case JOB_ID_NETWORK:
                builder.append("network");
                break;
            case JOB_ID_RESTART_SERVICE:
                builder.append("restart_service");
                break;
            default:
                break;
        }
        return builder.toString();
    }
}
