/*
 * Cancels every alarm the SDK has scheduled: first the listener alarms that AlarmScheduler
 * records, then the location update broadcast, logging when done.
 */
package com.ibm.mce.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ibm.mce.sdk.location.LocationUpdateCaller;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.wi.AlarmScheduler;

/**
 * Cancels the alarms that the SDK has set.
 */
public class AlarmHelper {

    private static final String TAG = "@Alarm.@Helper";

    public static void disableSdkAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Each recorded listener gets its PendingIntent rebuilt by
        // AlarmScheduler.createPendingIntent; cancel only takes effect when that intent matches
        // the one the alarm was set with.
        for (String listenerClassName : AlarmScheduler.getScheduledAlarms(context)) {
            alarmManager.cancel(AlarmScheduler.createPendingIntent(context, listenerClassName));
        }
        // FLAG_NO_CREATE returns null instead of creating an intent when none exists; the request
        // code and Intent must match those used when scheduling. FLAG_IMMUTABLE is added only on M
        // and later.
        PendingIntent locationUpdate = PendingIntent.getBroadcast(context, 999, new Intent(context, LocationUpdateCaller.class),
                PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        if (locationUpdate != null) {
            alarmManager.cancel(locationUpdate);
        }
        Logger.d(TAG, "SDK alarms disabled");
    }
}
