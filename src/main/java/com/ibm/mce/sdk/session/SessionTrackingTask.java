/*
 * Single shared task, scheduled with a delay equal to the session duration, that checks whether
 * the app was resumed since its last pause. If it was not, the task stores the session end through
 * SessionManager and broadcasts nothing.
 */
package com.ibm.mce.sdk.session;

import android.content.Context;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.task.MceSdkTask;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;

import java.util.Date;

/**
 * Runs one session duration after a pause. When the app is still paused then, the session has
 * timed out: its end is recorded as the pause time plus the session duration, and the next resume
 * ends it.
 */
public class SessionTrackingTask implements MceSdkTask {

    private static final String TAG = "@Session.@TrackingTask";

    private static final SessionTrackingTask INSTANCE = new SessionTrackingTask();

    public static SessionTrackingTask getInstance() {
        return INSTANCE;
    }

    private SessionTrackingTask() {
    }

    @Override
    public long getDelay(Context context) {
        return SdkPreferences.getSessionDuration(context);
    }

    @Override
    public void run(Context context, Object data) {
        Date pauseTime = SdkPreferences.getLastPauseTime(context);
        // A pause time with a null resume time means the app was paused and not resumed;
        // startSession sets the resume time, so a resumed app is skipped.
        if (pauseTime != null && SdkPreferences.getLastResumeTime(context) == null) {
            // Example: an app paused at 12:00:00 with a 300000 ms duration gets an end of
            // 12:05:00, not the time the task ran.
            Date sessionEnd = new Date(pauseTime.getTime() + SdkPreferences.getSessionDuration(context));
            Logger.d(TAG, "Session timed out, it ended at " + Iso8601.toPrintableString(sessionEnd));
            SessionManager.setSessionEndDate(context, sessionEnd);
        }
    }
}
