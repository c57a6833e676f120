/*
 * Gives each job class a job id that stays fixed while its entry lasts. A JSON object mapping
 * class name to id is stored as text in Preferences, and a separate counter holds the next id to
 * hand out. All access goes through one lazily created instance whose methods are synchronized, so
 * each read-modify-write of the stored map runs alone within the process.
 */
package com.ibm.mce.sdk.job;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.util.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The job id given to each job class, kept in the SDK preferences.
 */
public class MceJobRegistry {

    private static final String TAG = "@Job.@Registry";
    private static final String JOBS = "jobRegistry";
    private static final String NEXT_JOB_ID = "jobRegistryNextId";
    private static final int FIRST_JOB_ID = 7000;

    private static MceJobRegistry instance;

    public static synchronized MceJobRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new MceJobRegistry();
        }
        return instance;
    }

    private MceJobRegistry() {
    }

    private JSONObject getJobs(Context context) {
        try {
            // A missing entry reads as an empty map; unparsable text is logged and also treated as
            // empty, so every class will get a new id.
            return new JSONObject(Preferences.getString(context, JOBS, "{}"));
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to read job registry", e);
            return new JSONObject();
        }
    }

    /**
     * The job class's id, given a new one when it has none.
     */
    public synchronized int getJobId(Context context, String jobClassName) {
        JSONObject jobs = getJobs(context);
        int jobId = jobs.optInt(jobClassName, -1);
        // Example: with nothing stored, class A gets 7000 and the counter becomes 7001, then class
        // B gets 7001. The counter is kept apart from the map, so ids are not handed out again
        // after clearEntry.
        if (jobId == -1) {
            jobId = Preferences.getInt(context, NEXT_JOB_ID, FIRST_JOB_ID);
            Preferences.setInt(context, NEXT_JOB_ID, jobId + 1);
            try {
                jobs.put(jobClassName, jobId);
            } catch (JSONException e) {
                Logger.e(TAG, "Failed to register job", e);
            }
            Preferences.setString(context, JOBS, jobs.toString());
        }
        return jobId;
    }

    public synchronized boolean isRegistered(Context context, int jobId) {
        JSONObject jobs = getJobs(context);
        for (Iterator<String> names = jobs.keys(); names.hasNext(); ) {
            if (jobs.optInt(names.next(), -1) == jobId) {
                return true;
            }
        }
        return false;
    }

    public synchronized void clearEntry(Context context, String jobClassName) {
        JSONObject jobs = getJobs(context);
        jobs.remove(jobClassName);
        Preferences.setString(context, JOBS, jobs.toString());
    }

    public synchronized void clear(Context context) {
        // Drops the whole map but not the counter, so ids given after this keep counting from
        // where they were.
        Preferences.remove(context, JOBS);
    }
}
