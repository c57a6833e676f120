/*
 * Starts one location scan as a job: the shared location update receiver gets this job's service,
 * parameters and id, so it can end the job once the scan is handled.
 */
package com.ibm.mce.sdk.location;

import android.app.job.JobParameters;

import com.ibm.mce.sdk.job.MceJob;
import com.ibm.mce.sdk.job.MceJobService;

import org.json.JSONObject;

/**
 * One location scan: the location update receiver asks the providers for a fix and ends the job
 * when it has handled it.
 */
public class LocationRetrieveJob implements MceJob {

    @Override
    public boolean runJob(MceJobService jobService, JobParameters jobParameters, String jobId, JSONObject data) {
        LocationRetrieveService.LocationUpdateReceiver receiver = LocationRetrieveService.getLocationUpdateReceiver(jobService);
        // Has to come before tracking starts, so the receiver already knows which job to end when
        // it finishes.
        receiver.setMceJobService(jobService, jobParameters, jobId, this);
        receiver.startLocationTracking();
        // Returns true while the scan is still running; the receiver, given the job details above,
        // ends the job when it has handled the fix.
        return true;
    }
}
