/*
 * Tracks the app session as two dates in Preferences and broadcasts its start and end to the app
 * through DeliveryChannel. startSession records a start, clears the end, and sets the resume and
 * pause times. SessionTrackingTask later fills in the end through setSessionEndDate when the app
 * stays paused. endSession then reports the session, erases both dates, and may open the next
 * session at once.
 */
package com.ibm.mce.sdk.session;

import android.content.Context;
import android.os.Bundle;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;

import java.util.Date;

/**
 * Keeps the start and end of the app's session and tells the app when one starts or ends.
 */
public class SessionManager {

    private static final String TAG = "@Session.@Manager";
    private static final String SESSION_START = "sessionStart";
    private static final String SESSION_END = "sessionEnd";
    /**
     * Extra keys of the start and end broadcasts: the event time and the session length, both in
     * milliseconds.
     */
    private static final String EVENT_TIME = "com.ibm.mce.sdk.EVENT_TIME";
    private static final String SESSION_LENGTH = "com.ibm.mce.sdk.SESSION_LENGTH";

    /**
     * A session's start and end; the end is null while the session lasts.
     */
    public static class SessionState {

        private final Date sessionStartDate;
        private final Date sessionEndDate;

        public SessionState(Date sessionStartDate, Date sessionEndDate) {
            this.sessionStartDate = sessionStartDate;
            this.sessionEndDate = sessionEndDate;
        }

        public Date getSessionStartDate() {
            return sessionStartDate;
        }

        public Date getSessionEndDate() {
            return sessionEndDate;
        }
    }

    public static SessionState getSessionState(Context context) {
        // Both dates are null when no session is stored, for example after endSession removes
        // them.
        return new SessionState(Preferences.getDate(context, SESSION_START), Preferences.getDate(context, SESSION_END));
    }

    /**
     * Starts a session at date, which is also the last resume time.
     */
    public static void startSession(Context context, Date date) {
        Preferences.setDate(context, SESSION_START, date);
        // Clearing the end marks the session as running.
        Preferences.setDate(context, SESSION_END, null);
        // Setting the resume time and clearing the pause time means that a SessionTrackingTask
        // still pending from an earlier pause finds the app resumed and records no end.
        SdkPreferences.setLastResumeTime(context, date);
        SdkPreferences.setLastPauseTime(context, null);
        Logger.d(TAG, "Session started at " + Iso8601.toPrintableString(date));

        Bundle extras = new Bundle();
        extras.putLong(EVENT_TIME, date.getTime());
        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SESSION_START, extras, null);
    }

    /**
     * Ends the session of state and, when next is not null, starts a new one at next.
     */
    public static void endSession(Context context, SessionState state, Date next) {
        Date start = state.getSessionStartDate();
        Date end = state.getSessionEndDate();
        Logger.d(TAG, "Session ended: [" + Iso8601.toPrintableString(start) + " - " + Iso8601.toPrintableString(end) + "]");

        Bundle extras = new Bundle();
        // The end must already be recorded, since getTime is called on it. Example: a start of
        // 10:00:00 and an end of 10:05:00 give a length of 300000 ms.
        extras.putLong(EVENT_TIME, end.getTime());
        extras.putLong(SESSION_LENGTH, end.getTime() - start.getTime());
        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SESSION_END, extras, null);

        // Removed only after the broadcast, which has already read both dates.
        Preferences.remove(context, SESSION_START);
        Preferences.remove(context, SESSION_END);

        if (next != null) {
            // Starting at next right away lets a caller end a finished session and open the next
            // one in a single call.
            startSession(context, next);
        }
    }

    /**
     * Package-private: SessionTrackingTask uses it to record the end of a timed-out session.
     */
    static void setSessionEndDate(Context context, Date date) {
        Preferences.setDate(context, SESSION_END, date);
    }
}
