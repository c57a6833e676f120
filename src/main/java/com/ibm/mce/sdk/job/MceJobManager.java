/*
 * Turns an MceJob into a platform JobScheduler job. The job's class gets a stable id from
 * MceJobRegistry, and its class name and optional JSON data travel as string extras that
 * MceJobService later reads to rebuild and run the job. Because the id is per class, scheduling
 * the same class again replaces its pending job. validateJobs uses the same registry to cancel
 * pending MceJobService jobs whose ids it no longer holds.
 */
package com.ibm.mce.sdk.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.ibm.mce.sdk.util.Logger;

import org.json.JSONObject;

/**
 * Schedules MceJobs through the platform JobScheduler, to be run by MceJobService.
 */
public class MceJobManager {

    private static final String TAG = "@Job.@Manager";
    /**
     * Extra keys read back by MceJobService.onStartJob; both sides must use the same names.
     */
    static final String JOB_CLASS = "com.ibm.mce.sdk.JOB_CLASS";
    static final String JOB_DATA = "com.ibm.mce.sdk.JOB_DATA";

    public static boolean scheduleOneTimeJob(Context context, MceJob job, JSONObject data) {
        // A delay of 0 skips setMinimumLatency, so the platform may run the job as soon as its
        // constraints allow.
        return schedule(context, job, data, 0L);
    }

    /**
     * Runs the job no sooner than delay milliseconds from now.
     */
    public static boolean scheduleOneTimeJobForLater(Context context, MceJob job, JSONObject data, long delay) {
        return schedule(context, job, data, delay);
    }

    private static boolean schedule(Context context, MceJob job, JSONObject data, long delay) {
        String jobClassName = job.getClass().getName();
        int jobId = MceJobRegistry.getInstance(context).getJobId(context, jobClassName);
        PersistableBundle extras = new PersistableBundle();
        extras.putString(JOB_CLASS, jobClassName);
        // PersistableBundle cannot hold a JSONObject, so data goes as its text and is parsed again
        // when the job starts; without data the extra is absent and the job receives null.
        if (data != null) {
            extras.putString(JOB_DATA, data.toString());
        }
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, MceJobService.class)).setExtras(extras);
        if (delay > 0L) {
            builder.setMinimumLatency(delay);
        }
        // Any exception from the scheduler is logged and reported as false rather than thrown to
        // the caller.
        try {
            boolean scheduled = getJobScheduler(context).schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
            Logger.d(TAG, "Scheduled job " + jobClassName + " (" + jobId + ") in " + delay + " ms: " + scheduled);
            return scheduled;
        } catch (Exception e) {
            Logger.e(TAG, "Failed to schedule job " + jobClassName, e);
            return false;
        }
    }

    /**
     * Cancels the pending MceJobService jobs that the registry does not hold.
     */
    public static void validateJobs(Context context) {
        JobScheduler jobScheduler = getJobScheduler(context);
        String jobServiceName = MceJobService.class.getName();
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            // Only jobs aimed at MceJobService are judged, so other services' jobs in the app are
            // left alone.
            if (jobServiceName.equals(jobInfo.getService().getClassName())
                    && !MceJobRegistry.getInstance(context).isRegistered(context, jobInfo.getId())) {
                Logger.d(TAG, "Cancelling unregistered job " + jobInfo.getId());
                jobScheduler.cancel(jobInfo.getId());
            }
        }
    }

    private static JobScheduler getJobScheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
