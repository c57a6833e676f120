package com.ibm.mce.sdk.job;

import android.app.job.JobParameters;

import org.json.JSONObject;

/**
 * Work that MceJobService runs. Named by class in the scheduled job: it needs a public
 * constructor without arguments.
 */
public interface MceJob {

    /**
     * @return true while the job goes on after this returns; it then ends with
     * MceJobService.reportJobFinished
     */
    boolean runJob(MceJobService jobService, JobParameters jobParameters, String jobId, JSONObject data);
}
