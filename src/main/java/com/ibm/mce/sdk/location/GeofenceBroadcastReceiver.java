/*
 * Turns geofence transition broadcasts from Play Services into enter, exit and dwell reports, one
 * per triggering geofence. onReceive decodes the event and drops errors and unhandled transition
 * types. processGeofenceEvent then holds GeofenceStateManager.SYNC_OBJ while it checks and updates
 * each geofence's stored state, so a repeated transition is not reported twice. For each new
 * transition it sends a location event through LocationEventsIntentService and broadcasts feedback
 * carrying the location as JSON. Request ids that start with "custom_" are custom locations: the
 * prefix is stripped for reporting and lookup, while the state manager keeps the full id as its
 * key.
 */
package com.ibm.mce.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.Logger;

import java.util.List;

import org.json.JSONException;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n© Copyright Example Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    private static final String TAG = "@Location.@Geofence.@BroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // On an error only the mapped message is logged, and no geofence in the event is
        // processed.
        if (geofencingEvent.hasError()) {
            String errorMessage = getErrorString(geofencingEvent.getErrorCode());
            Logger.e(TAG, "Failed to process geofence event: " + errorMessage);
            return;
        }

        int transitionType = geofencingEvent.getGeofenceTransition();
        Logger.d(TAG, "received geofence event: " + transitionType);

        // ENTER, EXIT and DWELL share one path that passes the transition type on to
        // processGeofenceEvent. Any other value is logged and ignored.
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL: {
                // Get the geofences that were triggered.
                // A single event can trigger multiple geofences.
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // This logging runs before the null check below, which is fine because
                // createGeofencesRegionIdListString returns "{}" for a null or empty list.
                Logger.v(TAG, "onHandleIntent: received geofences: " + createGeofencesRegionIdListString(triggeringGeofences));

                if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {
                    return; //sanity
                }
                processGeofenceEvent(context, transitionType, triggeringGeofences);
                break;
            }
            default: {
                Logger.v(TAG, "onHandleIntent: unhandled transition type: " + transitionType);
                return;
            }
        } //end of switch
    }

    /**
     * The first id is appended without a separator, and the loop from index 1 puts ", " before
     * each later id, so ids "a" and "b" give "{a, b}".
     */
    private String createGeofencesRegionIdListString(List<Geofence> geofences) {
        StringBuilder stringBuilder = new StringBuilder("{");
        if (geofences != null && !geofences.isEmpty()) {
            stringBuilder.append(geofences.get(0).getRequestId());
            for (int i = 1; i < geofences.size(); ++i) {
                stringBuilder.append(", ");
                stringBuilder.append(geofences.get(i).getRequestId());
            }
        }
        return stringBuilder.append("}").toString();
    }

    /**
     * Custom locations are looked up by their stripped id in the custom location store, and others
     * through LocationManager. When nothing is found, a placeholder MceGeofence with zero
     * coordinates and a radius and dwell time of -1 is used, so the feedback JSON still carries
     * the id.
     */
    private LocationApi getLocationApi(Context context, String locationId, boolean isCustomLocation) {
        LocationApi locationApi;
        if (isCustomLocation) {
            locationApi = CognitiveLocationDatabaseHelper.getInstance(context).getCustomLocationAccess().getInstance(locationId);
        } else {
            locationApi = LocationManager.getLocation(context, locationId);
        }
        if (locationApi == null) {
            locationApi = new MceGeofence(locationId, 0, 0, -1, -1);
        }
        return locationApi;
    }


    private void processGeofenceEvent(Context context, int transitionType, List<Geofence> geofences) {
        // Holding the shared lock makes each read-check-update step atomic with respect to the
        // manager's other locked methods. The nested setGeofenceEntered and setGeofenceDwelled
        // calls take the same monitor again, which Java allows because the monitor is reentrant.
        synchronized (GeofenceStateManager.SYNC_OBJ) { //lock the manager
            GeofenceStateManager geofenceStateManager = GeofenceStateManager.getInstance(context);
            for (Geofence geofence : geofences) {
                String geofenceId = geofence.getRequestId();
                // The state is looked up by the full request id, before any "custom_" prefix is
                // removed.
                GeofenceState geofenceState = geofenceStateManager.getGeofenceState(geofenceId);
                String geofenceType = "geofence";
                boolean isCustomLocation = false;
                // For example, "custom_42" becomes type "custom" with id "42", while "store1"
                // stays type "geofence".
                if (geofenceId.startsWith("custom_")) {
                    geofenceType = "custom";
                    isCustomLocation = true;
                    geofenceId = geofenceId.substring("custom_".length());
                }
                if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    // When no state is stored for the id, the enter is still reported.
                    // setGeofenceEntered does nothing for an unknown id, so later repeats are not
                    // suppressed either.
                    if (geofenceState != null && geofenceState.isEntered()) {
                        //device is already in this geofence (it should not be reported again)
                        continue;
                    }
                    // geofence.getRequestId() is used because geofenceId may already have lost its
                    // prefix, and the state is keyed by the full id.
                    GeofenceStateManager.getInstance(context).setGeofenceEntered(geofence.getRequestId(), true);
                    LocationEventsIntentService.sendLocationEvent(context, geofenceType, geofenceId, "enter");
                    // The location event is already sent at this point, so a JSONException only
                    // drops the feedback broadcast.
                    try {
                        LocationApi locationApi = getLocationApi(context, geofenceId, isCustomLocation);
                        Bundle bundle = new Bundle();
                        bundle.putString("com.ibm.mce.sdk.GEOFENCE", MceLocationJson.locationToJSON(locationApi).toString());
                        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.GEOFENCE_ENTRY, bundle, null);
                    } catch (JSONException ignore) {

                    }
                    continue;
                }
                if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // An exit is suppressed only when a stored state says the device is not
                    // inside. A missing state still produces an exit report.
                    if (geofenceState != null && !geofenceState.isEntered()) {
                        continue;
                    }
                    GeofenceStateManager.getInstance(context).setGeofenceEntered(geofence.getRequestId(), false);
                    LocationEventsIntentService.sendLocationEvent(context, geofenceType, geofenceId, "exit");

                    try {
                        LocationApi locationApi = getLocationApi(context, geofenceId, isCustomLocation);
                        Bundle bundle = new Bundle();
                        bundle.putString("com.ibm.mce.sdk.GEOFENCE", MceLocationJson.locationToJSON(locationApi).toString());
                        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.GEOFENCE_EXIT, bundle, null);
                    } catch (JSONException ignore) {

                    }
                    continue;
                }
                if (transitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {
                    // Dwell only sets the dwelled flag and leaves entered and enterTime untouched.
                    // A later enter or exit clears dwelled through setGeofenceEntered.
                    if (geofenceState != null && geofenceState.isDwelled()) {
                        //device is still in this geofence (it should not be reported again)
                        continue;
                    }
                    GeofenceStateManager.getInstance(context).setGeofenceDwelled(geofence.getRequestId());
                    LocationEventsIntentService.sendLocationEvent(context, geofenceType, geofenceId, "dwell");
                    try {
                        LocationApi locationApi = getLocationApi(context, geofenceId, isCustomLocation);
                        Bundle bundle = new Bundle();
                        bundle.putString("com.ibm.mce.sdk.GEOFENCE", MceLocationJson.locationToJSON(locationApi).toString());
                        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.GEOFENCE_DWELL, bundle, null);
                    } catch (JSONException ignore) {
                        
                    }
                }
            }
        }
    }

    /**
     * Takes a geofence error code and returns a readable description of it. Used
     * when a geofence request fails.
     */
    public static String getErrorString(int errorCode) {
        // Any code other than these Play Services geofence status codes reads as "Unknown error".
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error";
        }
    }
}
