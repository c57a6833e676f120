/*
 * Broadcast entry point for the location scan alarm; it only hands off to
 * LocationRetrieveService.startLocationUpdates with the receiving context.
 */
package com.ibm.mce.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the location scan alarm and starts location updates.
 */
public class LocationUpdateCaller extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationRetrieveService.startLocationUpdates(context);
    }
}
