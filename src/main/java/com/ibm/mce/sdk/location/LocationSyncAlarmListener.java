/*
 * Repeating alarm that starts a location scan through LocationRetrieveService each time it fires,
 * spaced by the stored location responsiveness.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;

import com.ibm.mce.sdk.wi.AlarmListener;

/**
 * The alarm that starts the next location scan, one location responsiveness after the last.
 */
public class LocationSyncAlarmListener implements AlarmListener {

    @Override
    public void onAlarm(Context context) {
        LocationRetrieveService.startLocationUpdates(context);
    }

    @Override
    public long getInterval(Context context) {
        // Read from LocationPreferences on every call rather than cached.
        return LocationPreferences.getLocationResponsiveness(context);
    }
}
