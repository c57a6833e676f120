/*
 * Registers and unregisters geofences with Play services while keeping GeofenceStateManager in
 * step. addGeofences marks each geofence active before the asynchronous request. Only once Play
 * services confirms does it mark the still-active ones again with the third flag true.
 * removeGeofences marks geofences inactive and then removes them without waiting. Transitions
 * reach GeofenceBroadcastReceiver through one PendingIntent, and GEOFENCE_OPERATIONS_SYNC is the
 * lock that LocationManager and the completion callback take around state changes.
 */
package com.ibm.mce.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ibm.mce.sdk.util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Makes geofences active and inactive: in the SDK's geofence states and in Play services, which
 * reports their transitions to GeofenceBroadcastReceiver. A geofence that Play services does not
 * take stays active, not set on the device, and LocationRetrieveService detects it by itself.
 */
public class GeofencesManager {

    private static final String TAG = "@Location.@Geofences.@Manager";

    /**
     * Held while geofences are made active or inactive, and while LocationRetrieveService detects
     * transitions.
     */
    public static final Object GEOFENCE_OPERATIONS_SYNC = new Object();

    public static void addGeofences(final Context context, List<MceGeofence> geofences) {
        // GeofencingRequest.Builder.build rejects a request with no geofences, so an empty list
        // returns before any state changes.
        if (geofences.isEmpty()) {
            return;
        }
        final GeofenceStateManager manager = GeofenceStateManager.getInstance(context);
        final List<String> ids = new LinkedList<String>();
        GeofencingRequest.Builder request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        for (MceGeofence geofence : geofences) {
            manager.setGeofenceActive(geofence.getId(), true, false);
            ids.add(geofence.getId());
            // dwellTime is in seconds and the loitering delay in milliseconds; a negative dwell
            // time is clamped, so 30 gives 30000 and -5 gives 0.
            request.addGeofence(new Geofence.Builder()
                    .setRequestId(geofence.getId())
                    .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                            | Geofence.GEOFENCE_TRANSITION_DWELL)
                    .setLoiteringDelay(Math.max(0, geofence.getDwellTime()) * 1000)
                    .build());
        }
        LocationServices.getGeofencingClient(context).addGeofences(request.build(), getPendingIntent(context))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Logger.w(TAG, "Geofences " + ids + " not set on the device, detected by the SDK: " + task.getException());
                            return;
                        }
                        Logger.d(TAG, "Geofences " + ids + " set on the device");
                        // The callback runs later, outside any lock the caller held, so it takes
                        // the lock itself; a geofence deactivated or forgotten meanwhile is
                        // skipped rather than brought back to active.
                        synchronized (GEOFENCE_OPERATIONS_SYNC) {
                            for (String id : ids) {
                                GeofenceState state = manager.getGeofenceState(id);
                                if (state != null && state.isActive()) {
                                    manager.setGeofenceActive(id, true, true);
                                }
                            }
                        }
                    }
                });
    }

    public static void removeGeofences(Context context, List<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        GeofenceStateManager manager = GeofenceStateManager.getInstance(context);
        for (String id : ids) {
            manager.setGeofenceActive(id, false, false);
        }
        Logger.d(TAG, "Removing geofences " + ids);
        // The removal's outcome is not observed; the states are already inactive whatever Play
        // services does.
        LocationServices.getGeofencingClient(context).removeGeofences(ids);
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Request code 0 with the same intent yields the same PendingIntent on each call, updated
        // in place; it must be mutable because Play services adds the geofencing event to it.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
