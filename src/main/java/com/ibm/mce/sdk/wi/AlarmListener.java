/*
 * Contract for alarm work: getInterval sets when the alarm fires, and onAlarm runs on a fresh
 * instance made from the class name.
 */
package com.ibm.mce.sdk.wi;

import android.content.Context;

/**
 * Work that an AlarmScheduler alarm runs, through BaseAlarmReceiver. Named by class in the alarm:
 * it needs a public constructor without arguments.
 */
public interface AlarmListener {

    void onAlarm(Context context);

    /**
     * Milliseconds from scheduling to the alarm.
     */
    long getInterval(Context context);
}
