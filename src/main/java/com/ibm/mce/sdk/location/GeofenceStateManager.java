/*
 * Keeps the process-wide, persisted state of every known geofence as a lazily built singleton. It
 * loads the states from LocationPreferences once, when the singleton is built, and writes the
 * whole list back through save after changes. The list and the id map hold the same GeofenceState
 * objects, and methods that add or remove states update both. Methods that change state under
 * SYNC_OBJ share that lock with GeofenceBroadcastReceiver. normalize reconciles the stored states
 * with the persisted current locations state and a device position, and sends exit events that the
 * system did not deliver.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;
import android.location.Location;

import com.ibm.mce.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;
import com.ibm.mce.sdk.location.cognitive.Place;
import com.ibm.mce.sdk.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GeofenceStateManager {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n© Copyright Example Corp. 2017, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    /**
     * The lock is public so GeofenceBroadcastReceiver can hold it across a getGeofenceState check
     * and the update that follows.
     */
    public static final Object SYNC_OBJ = new Object();

    private static final String TAG = "@Location.$Geofence.@State";
    /**
     * This is the context from the first getInstance call. Later calls return the same instance
     * and do not use their context argument.
     */
    public Context context;

    public List<GeofenceState> geofenceStates;
    /**
     * The map is keyed by the geofence id, including any "custom_" prefix, for constant-time
     * lookup of the objects held in geofenceStates.
     */
    public Map<String, GeofenceState> geofenceIdToState;

    private static GeofenceStateManager instance;

    public static GeofenceStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceStateManager(context);
        }
        return instance;
    }

    private GeofenceStateManager(Context context) {
        this.context = context;
        geofenceStates = LocationPreferences.getGeofenceStates(context);
        geofenceIdToState = new HashMap<String, GeofenceState>();
        for (GeofenceState geofenceState : geofenceStates) {
            geofenceIdToState.put(geofenceState.getId(), geofenceState);
        }
        Logger.d(TAG, "Current geofences state: " + geofenceStates);
    }

    /**
     * save writes the entire list each time, not only the changed entry.
     */
    private void save() {
        LocationPreferences.setGeofenceStates(context, geofenceStates);
    }

    /**
     * Every state is cleared first, and the list is saved once at the end.
     */
    public void setAllNotOnDevice() {
        for (GeofenceState geofenceState : geofenceStates) {
            geofenceState.setSetOnDevice(false);
        }
        Logger.d(TAG, "setAllNotOnDevice: " + geofenceStates);
        save();
    }

    public void deactivateAll() {
        for (GeofenceState geofenceState : geofenceStates) {
            geofenceState.setActive(false);
        }
        Logger.d(TAG, "setAllNotOnDevice: " + geofenceStates);
        save();
    }

    /**
     * Aligns the geofence states with the persisted current locations state and the given location.
     * Reactivates geofences that are not active but are listed as active in the current locations state.
     */
    public void normalize(Location currentLocation) {
        synchronized (GeofenceStateManager.SYNC_OBJ) {
            // Removals are collected and applied after the loop, because removing from
            // geofenceStates inside the for-each would throw ConcurrentModificationException.
            List<GeofenceState> removedGeofenceStates = new LinkedList<GeofenceState>();
            List<GeofenceState> exitedGeofenceStates = new LinkedList<GeofenceState>();

            LocationPreferences.LocationsState currentLocationsState = LocationPreferences.getCurrentLocationsState(context);

            Logger.d(TAG, "Normalize start: " + currentLocationsState + " , " + geofenceStates);

            boolean statesChanged = false;
            for (GeofenceState geofenceState : geofenceStates) {
                if (!geofenceState.isActive()) {
                    // A state marked inactive whose id still appears among the active ids in the
                    // persisted locations state is turned back on.
                    if (currentLocationsState.getActiveGeofenceIds().contains(geofenceState.getId())) {
                        geofenceState.setActive(true);
                        Logger.d(TAG, "Reactivating geofence " + geofenceState);
                        statesChanged = true;
                    }
                    if (!geofenceState.isActive()) {//still not active (got deleted from the current location state)
                        if (geofenceState.isEntered()) {//marked as entered => check whether entered still
                            //the active geofence events will be missed since it was not on the device (maybe never sent to device)
                            Location gLocation = new Location("");
                            gLocation.setLatitude(geofenceState.getLatitude());
                            gLocation.setLongitude(geofenceState.getLongitude());
                            // distanceTo gives metres, compared directly with the radius. For
                            // example, a radius of 100 and a distance of 150 count as exited, so
                            // the state is dropped and an exit event is sent. At a distance of 80
                            // the state is kept as entered.
                            if (gLocation.distanceTo(currentLocation) > geofenceState.getRadius()) {
                                Logger.d(TAG, "Entered geofence not active and exited " + geofenceState.getId());
                                exitedGeofenceStates.add(geofenceState);
                                Logger.d(TAG, "Removing deactivated geofence " + geofenceState.getId());
                                removedGeofenceStates.add(geofenceState);
                            }
                        }
                    }
                }
                // A state reactivated earlier in this same pass also goes through this check.
                if (geofenceState.isActive()) { //active (received at least once)
                    if (geofenceState.isEntered()) { //mark as entered => check whether entered still
                        //exit events for it might have been missed
                        Location gLocation = new Location("");
                        gLocation.setLatitude(geofenceState.getLatitude());
                        gLocation.setLongitude(geofenceState.getLongitude());
                        // Unlike inactive ones, active states are kept and only reset to not
                        // inside.
                        if (gLocation.distanceTo(currentLocation) > geofenceState.getRadius()) {
                            Logger.d(TAG, "Entered geofence active and exited " + geofenceState.getId());
                            exitedGeofenceStates.add(geofenceState);
                            // As on a reported exit, enterTime goes back to -1, "not inside".
                            geofenceState.setEntered(false);
                            geofenceState.setEnterTime(-1);
                            geofenceState.setDwelled(false);
                            statesChanged = true;
                        }
                    }
                }
            }
            // Removed states leave both the list and the map, so later lookups by their id return
            // null.
            if (!removedGeofenceStates.isEmpty()) {
                for (GeofenceState geofenceState : removedGeofenceStates) {
                    geofenceStates.remove(geofenceState);
                    geofenceIdToState.remove(geofenceState.getId());
                }
                statesChanged = true;
            }
            if (!exitedGeofenceStates.isEmpty()) {
                for (GeofenceState geofenceState : exitedGeofenceStates) {
                    // The "custom_" prefix is stripped the same way as in
                    // GeofenceBroadcastReceiver, so exit events here match receiver-generated
                    // ones.
                    String sourceType = "geofence";
                    String id = geofenceState.getId();
                    if (id.startsWith("custom_")) {
                        sourceType = "custom";
                        id = id.substring("custom_".length());
                    }
                    LocationEventsIntentService.sendLocationEvent(context, sourceType, id, "exit");
                }
            }
            // Preferences are written only when at least one state changed. Exit events are sent
            // even if nothing was saved.
            if (statesChanged) {
                save();
            }
            Logger.d(TAG, "After normalize: " + geofenceStates);
        }
    }


    /**
     * Set a geofence as active or inactive (when add/remove to/from the system)
     *
     * @param id
     * @param active
     * @param setOnDevice - whether the geofence is set on the device already
     */
    public void setGeofenceActive(String id, boolean active, boolean setOnDevice) {
        // Activating an unknown id first builds its state, with all flags false, from stored data.
        // Deactivating a known id deletes its state, saves, and sends an exit event if the device
        // was inside. Deactivating an unknown id does nothing.
        synchronized (GeofenceStateManager.SYNC_OBJ) {
            GeofenceState geofenceState = geofenceIdToState.get(id);
            Logger.d(TAG, "Setting geofence active " + geofenceState + " (" + active + ")");
            if (active) {
                if (geofenceState == null) {
                    if (id.startsWith("custom_")) {
                        // For a custom location, the coordinates come from its place's centre, and
                        // the radius and dwell time from the custom location itself.
                        String customId = id.substring("custom_".length());
                        CognitiveLocationDatabaseHelper cognitiveLocationDatabaseHelper = CognitiveLocationDatabaseHelper.getInstance(context);
                        CustomLocation customLocation =
                                cognitiveLocationDatabaseHelper.getCustomLocationAccess().getInstance(customId);
                        Place place = cognitiveLocationDatabaseHelper.getPlaceAccess().getPlaceById(customLocation.getPlaceId());
                        geofenceState = new GeofenceState(id, place.getCenterLatitude(), place.getCenterLongitude(),
                                customLocation.getRadius(), customLocation.getDwellTime(), false, false, false);
                    } else {
                        // The result is cast to MceGeofence, so any other returned type throws
                        // ClassCastException. The new state takes its id from that object, while
                        // the map key is the id passed in.
                        MceGeofence mceGeofence = (MceGeofence) LocationManager.getLocation(context, id);
                        geofenceState = new GeofenceState(mceGeofence.getId(), mceGeofence.getLatitude(),
                                mceGeofence.getLongitude(), mceGeofence.getRadius(), mceGeofence.getDwellTime(), false, false, false);
                    }
                    geofenceStates.add(geofenceState);
                    geofenceIdToState.put(id, geofenceState);
                }
                geofenceState.setActive(true);
                geofenceState.setSetOnDevice(setOnDevice);
                save();
            } else {
                if (geofenceState != null) {
                    geofenceStates.remove(geofenceState);
                    geofenceIdToState.remove(id);
                    save();
                    // The exit event is sent after the state is already removed and saved.
                    if (geofenceState.isEntered()) { //remove when inside
                        //will not get the exit event now through the geofence manager => generating immediately
                        String sourceType = "geofence";
                        String geofenceId = geofenceState.getId();
                        if (geofenceId.startsWith("custom_")) {
                            sourceType = "custom";
                            geofenceId = geofenceId.substring("custom_".length());
                        }
                        LocationEventsIntentService.sendLocationEvent(context, sourceType, geofenceId, "exit");
                    }
                }
            }
        }
    }

    //sets entered / not entered
    public void setGeofenceEntered(String id, boolean entered) {
        // An unknown id is ignored and nothing is saved. Both entering and leaving clear dwelled,
        // so a dwell is reported again after the next enter.
        synchronized (GeofenceStateManager.SYNC_OBJ) {
            GeofenceState geofenceState = geofenceIdToState.get(id);
            Logger.d(TAG, "Setting geofence entered " + geofenceState + " (" + entered + ")");
            if (geofenceState != null) {
                geofenceState.setEntered(entered);
                if (entered) {
                    geofenceState.setEnterTime(System.currentTimeMillis());
                } else {
                    geofenceState.setEnterTime(-1);
                }
                geofenceState.setDwelled(false);
                save();
            }
        }
    }

    public void setGeofenceDwelled(String id) {
        // Only the dwelled flag changes. entered and enterTime are left as they were, and an
        // unknown id is ignored.
        synchronized (GeofenceStateManager.SYNC_OBJ) {
            GeofenceState geofenceState = geofenceIdToState.get(id);
            Logger.d(TAG, "Setting geofence dwelled " + geofenceState);
            if (geofenceState != null) {
                geofenceState.setDwelled(true);
                save();
            }
        }
    }

    /**
     * This read takes no lock itself. GeofenceBroadcastReceiver calls it while already holding
     * SYNC_OBJ.
     */
    public GeofenceState getGeofenceState(String id) {
        return geofenceIdToState.get(id);
    }

}
