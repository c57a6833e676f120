/*
 * Sets one elapsed-time alarm per listener class; its PendingIntent targets BaseAlarmReceiver and
 * carries the listener's class name, which the receiver instantiates when the alarm fires. Each
 * scheduled class name is also added to a JSON array in Preferences, which getScheduledAlarms
 * reads back, for example for BaseAlarmReceiver.clear. Because a class's PendingIntent is always
 * built the same way, scheduling the same listener again replaces its earlier alarm instead of
 * adding a second.
 */
package com.ibm.mce.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.util.Logger;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sets the SDK's alarms (used below Lollipop, where there are no jobs) and keeps which listeners
 * have one.
 */
public class AlarmScheduler {

    private static final String TAG = "@Alarm.@Scheduler";
    private static final String SCHEDULED_ALARMS = "scheduledAlarms";
    static final String LISTENER_CLASS = "com.ibm.mce.sdk.ALARM_LISTENER";

    private final Context context;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    /**
     * @param now    run at once rather than after the listener's interval
     * @param wakeUp wake the device for it
     */
    public void schedule(AlarmListener listener, boolean now, boolean wakeUp) {
        String listenerClassName = listener.getClass().getName();
        // Elapsed realtime keeps counting in sleep; e.g. an interval of 900000 at 50000 triggers
        // at 950000, and now=true skips getInterval entirely.
        long triggerAt = SystemClock.elapsedRealtime() + (now ? 0L : listener.getInterval(context));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(wakeUp ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME, triggerAt,
                createPendingIntent(context, listenerClassName));
        // The set absorbs duplicates, so rescheduling a listener leaves one entry.
        Set<String> scheduled = getScheduledAlarms(context);
        scheduled.add(listenerClassName);
        Preferences.setString(context, SCHEDULED_ALARMS, new JSONArray(scheduled).toString());
        Logger.d(TAG, "Scheduled alarm " + listenerClassName + " at " + triggerAt);
    }

    public static PendingIntent createPendingIntent(Context context, String listenerClassName) {
        Intent intent = new Intent(context, BaseAlarmReceiver.class);
        intent.putExtra(LISTENER_CLASS, listenerClassName);
        // Extras play no part in PendingIntent matching, so the class name's hash as request code
        // is what separates listeners; FLAG_UPDATE_CURRENT writes the extra into an existing one.
        return PendingIntent.getBroadcast(context, listenerClassName.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The listener classes that have an alarm set.
     */
    public static Set<String> getScheduledAlarms(Context context) {
        Set<String> scheduled = new HashSet<String>();
        try {
            // A missing record reads as an empty set; text that doesn't parse is logged and the
            // names read before the error are returned.
            JSONArray array = new JSONArray(Preferences.getString(context, SCHEDULED_ALARMS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                scheduled.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to read scheduled alarms", e);
        }
        return scheduled;
    }

    public static void clear(Context context) {
        Preferences.remove(context, SCHEDULED_ALARMS);
    }
}
