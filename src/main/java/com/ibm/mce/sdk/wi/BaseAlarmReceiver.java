/*
 * Handles each alarm broadcast on the main thread: it creates the listener named in the intent
 * extra by reflection, stores the wall-clock time under alarmLastRun_ plus the class name, then
 * calls onAlarm. The time is stored before onAlarm, so a listener that throws still counts as run;
 * any failure, such as an unknown class or one that isn't an AlarmListener, is logged instead of
 * thrown.
 */
package com.ibm.mce.sdk.wi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.util.Logger;

/**
 * Receives the SDK's alarms and runs the listener each names, keeping when it last ran.
 */
public class BaseAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "@Alarm.@Receiver";
    private static final String LAST_RUN = "alarmLastRun_";

    @Override
    public void onReceive(Context context, Intent intent) {
        String listenerClassName = intent.getStringExtra(AlarmScheduler.LISTENER_CLASS);
        try {
            AlarmListener listener = (AlarmListener) Class.forName(listenerClassName).newInstance();
            Preferences.setLong(context, LAST_RUN + listenerClassName, System.currentTimeMillis());
            listener.onAlarm(context);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to run alarm " + listenerClassName, e);
        }
    }

    public static void clear(Context context) {
        // Finds the keys through AlarmScheduler.getScheduledAlarms, so this must run before
        // AlarmScheduler.clear; after it the set is empty and nothing is removed.
        for (String listenerClassName : AlarmScheduler.getScheduledAlarms(context)) {
            Preferences.remove(context, LAST_RUN + listenerClassName);
        }
    }
}
