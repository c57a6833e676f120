/*
 * Platform entry point for jobs scheduled by MceJobManager. It reads the class name and JSON data
 * from the job's extras, instantiates the MceJob by reflection and passes itself in. A job that
 * keeps running past runJob later calls reportJobFinished to release the platform job.
 */
package com.ibm.mce.sdk.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.ibm.mce.sdk.util.Logger;

import org.json.JSONObject;

/**
 * Runs the MceJob named in a scheduled job.
 */
public class MceJobService extends JobService {

    private static final String TAG = "@Job.@Service";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        String jobClassName = jobParameters.getExtras().getString(MceJobManager.JOB_CLASS);
        String data = jobParameters.getExtras().getString(MceJobManager.JOB_DATA);
        try {
            // Any failure here is logged and ends the job without rescheduling: an unknown class,
            // a class that is not an MceJob, a missing public no-argument constructor or
            // unparsable data.
            MceJob job = (MceJob) Class.forName(jobClassName).newInstance();
            Logger.d(TAG, "Starting job " + jobClassName + " (" + jobParameters.getJobId() + ")");
            return job.runJob(this, jobParameters, String.valueOf(jobParameters.getJobId()), data != null ? new JSONObject(data) : null);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to run job " + jobClassName, e);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false: a job the system stops is not rescheduled.
        return false;
    }

    /**
     * Ends a job that runJob left going.
     *
     * @param result             the job's outcome, for the log
     * @param successful         false asks the platform to run the job again
     * @param retry              the attempt that ended, -1 when not retried
     * @param clearRegistryEntry whether the job class's registry entry is cleared
     */
    public void reportJobFinished(JobParameters jobParameters, JSONObject result, MceJob job, String jobId,
                                  boolean successful, int retry, boolean clearRegistryEntry) {
        Logger.d(TAG, "Job " + job.getClass().getName() + " (" + jobId + ") finished: " + successful + ", " + retry + ", " + result);
        if (clearRegistryEntry) {
            MceJobRegistry.getInstance(this).clearEntry(this, job.getClass().getName());
        }
        // The second argument asks the platform to reschedule, so an unsuccessful job runs again;
        // retry is only logged.
        jobFinished(jobParameters, !successful);
    }
}
