/*
 * Stores the SDK's location settings and state as keys in Preferences. Settings are single values
 * with defaults used until set. The geofence states, locations state and reference area are
 * written as JSON text and decoded on read. Reads never throw: unreadable JSON is logged and
 * replaced by a default, namely the default provider list, the states read so far, an empty
 * locations state, or null for the reference area. A failed write is logged and leaves the old
 * value.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;
import android.location.Location;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.util.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location settings that MceApplication.init writes, and the location state that the SDK
 * keeps between scans (geofence states, locations state, reference area) as JSON.
 */
public class LocationPreferences {

    private static final String TAG = "@Location.@Preferences";

    /**
     * gps first, then network; returned when no provider list is stored or the stored one cannot
     * be parsed.
     */
    public static final JSONArray DEFAULT_PROVIDER_PREFERENCES = new JSONArray(Arrays.asList("gps", "network"));

    private static final String ENABLE_LOCATIONS = "enableLocations";
    private static final String SYNC_INTERVAL = "syncInterval";
    private static final String REF_AREA_RADIUS = "refAreaRadius";
    private static final String LOCATION_SEARCH_RADIUS = "locationSearchRadius";
    private static final String LOCATION_RESPONSIVENESS = "locationResponsiveness";
    private static final String PROVIDER_PREFERENCES = "providerPreferences";
    private static final String GEOFENCE_STATES = "geofenceStates";
    private static final String LOCATIONS_STATE = "locationsState";
    private static final String REF_AREA = "refArea";

    /**
     * The geofences found by the last search around a location.
     */
    public static class LocationsState {
        /**
         * Ids of all geofences found within lastSearchRadius of lastSearchLocation by the last
         * search.
         */
        private final Set<String> activeGeofenceIds;
        /**
         * null when no search has been made, as in both empty states.
         */
        private final Location lastSearchLocation;
        private final int lastSearchRadius;

        /**
         * A fresh state: nothing searched yet.
         */
        public LocationsState(Context context) {
            // Unlike the empty state returned by getCurrentLocationsState, which uses radius 0,
            // this one takes the configured search radius.
            this(new HashSet<String>(), null, getLocationSearchRadius(context));
        }

        public LocationsState(Set<String> activeGeofenceIds, Location lastSearchLocation, int lastSearchRadius) {
            this.activeGeofenceIds = activeGeofenceIds;
            this.lastSearchLocation = lastSearchLocation;
            this.lastSearchRadius = lastSearchRadius;
        }

        public Set<String> getActiveGeofenceIds() {
            return activeGeofenceIds;
        }

        public Location getLastSearchLocation() {
            return lastSearchLocation;
        }

        public int getLastSearchRadius() {
            return lastSearchRadius;
        }

        @Override
        public String toString() {
            return "LocationsState{activeGeofenceIds=" + activeGeofenceIds + ", lastSearchLocation=" + lastSearchLocation
                    + ", lastSearchRadius=" + lastSearchRadius + '}';
        }
    }

    /**
     * The area whose geofences were last synced from the server, centred on a fuzzed copy of the
     * user's location.
     */
    public static class ReferenceArea {
        private final Location location;
        private final Location userLocation;
        private final int radius;
        /**
         * Set to the time of a successful sync by LocationManager.syncCurrentReferenceArea and
         * stored as epoch milliseconds.
         */
        private final Date lastSynched;

        public ReferenceArea(Location location, Location userLocation, int radius, Date lastSynched) {
            this.location = location;
            this.userLocation = userLocation;
            this.radius = radius;
            this.lastSynched = lastSynched;
        }

        public Location getLocation() {
            return location;
        }

        public Location getUserLocation() {
            return userLocation;
        }

        public int getRadius() {
            return radius;
        }

        public Date getLastSynched() {
            return lastSynched;
        }
    }

    public static boolean isEnableLocations(Context context) {
        // Off (false) until set.
        return Preferences.getBoolean(context, ENABLE_LOCATIONS, false);
    }

    public static void setEnableLocations(Context context, boolean enable) {
        Preferences.setBoolean(context, ENABLE_LOCATIONS, enable);
    }

    /**
     * In milliseconds.
     */
    public static long getSyncInterval(Context context) {
        // Default 900 * 1000 ms, that is 15 minutes.
        return Preferences.getLong(context, SYNC_INTERVAL, 900 * 1000L);
    }

    public static void setSyncInterval(Context context, long syncInterval) {
        Preferences.setLong(context, SYNC_INTERVAL, syncInterval);
    }

    /**
     * In metres.
     */
    public static int getRefAreaRadius(Context context) {
        // Default 100 * 1000 m, that is 100 km.
        return Preferences.getInt(context, REF_AREA_RADIUS, 100 * 1000);
    }

    public static void setRefAreaRadius(Context context, int radius) {
        Preferences.setInt(context, REF_AREA_RADIUS, radius);
    }

    /**
     * In metres.
     */
    public static int getLocationSearchRadius(Context context) {
        // Default 2000 m; LocationManager.registerNearbyLocations reads it on every scan.
        return Preferences.getInt(context, LOCATION_SEARCH_RADIUS, 2000);
    }

    public static void setLocationSearchRadius(Context context, int radius) {
        Preferences.setInt(context, LOCATION_SEARCH_RADIUS, radius);
    }

    /**
     * In milliseconds.
     */
    public static long getLocationResponsiveness(Context context) {
        // Default 300 * 1000 ms, that is 5 minutes.
        return Preferences.getLong(context, LOCATION_RESPONSIVENESS, 300 * 1000L);
    }

    public static void setLocationResponsiveness(Context context, long responsiveness) {
        Preferences.setLong(context, LOCATION_RESPONSIVENESS, responsiveness);
    }

    public static JSONArray getProviderPreferences(Context context) {
        String providers = Preferences.getString(context, PROVIDER_PREFERENCES, null);
        try {
            if (providers != null) {
                return new JSONArray(providers);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to read provider preferences", e);
        }
        return DEFAULT_PROVIDER_PREFERENCES;
    }

    public static void setProviderPreferences(Context context, JSONArray providerPreferences) {
        // null is passed on as a null string; a null read back makes the getter return the default
        // list.
        Preferences.setString(context, PROVIDER_PREFERENCES, providerPreferences == null ? null : providerPreferences.toString());
    }

    /**
     * Rebuilds the list in stored order; gives an empty list when nothing is stored.
     */
    public static List<GeofenceState> getGeofenceStates(Context context) {
        List<GeofenceState> states = new LinkedList<GeofenceState>();
        try {
            // Each entry needs every field written by setGeofenceStates. The catch sits outside
            // the loop, so one bad entry ends the read and the states before it are returned.
            JSONArray array = new JSONArray(Preferences.getString(context, GEOFENCE_STATES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                GeofenceState state = new GeofenceState(json.getString("id"), (float) json.getDouble("latitude"),
                        (float) json.getDouble("longitude"), json.getInt("radius"), json.getInt("dwellTime"),
                        json.getBoolean("entered"), json.getBoolean("dwelled"), json.getBoolean("active"));
                // enterTime and setOnDevice are not constructor arguments, so they are set after
                // construction.
                state.setEnterTime(json.getLong("enterTime"));
                state.setSetOnDevice(json.getBoolean("setOnDevice"));
                states.add(state);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to read geofence states", e);
        }
        return states;
    }

    public static void setGeofenceStates(Context context, List<GeofenceState> geofenceStates) {
        // The whole list replaces the stored one; states left out of the list are forgotten.
        JSONArray array = new JSONArray();
        try {
            for (GeofenceState state : geofenceStates) {
                JSONObject json = new JSONObject();
                json.put("id", state.getId());
                json.put("latitude", state.getLatitude());
                json.put("longitude", state.getLongitude());
                json.put("radius", state.getRadius());
                json.put("dwellTime", state.getDwellTime());
                json.put("entered", state.isEntered());
                json.put("dwelled", state.isDwelled());
                json.put("active", state.isActive());
                json.put("enterTime", state.getEnterTime());
                json.put("setOnDevice", state.isSetOnDevice());
                array.put(json);
            }
        } catch (JSONException e) {
            // org.json rejects NaN or infinite numbers; on such an error nothing is written and
            // the stored states stay as they were.
            Logger.e(TAG, "Failed to write geofence states", e);
            return;
        }
        Preferences.setString(context, GEOFENCE_STATES, array.toString());
    }

    /**
     * An empty state (no active geofences, no search location) when none is stored.
     */
    public static LocationsState getCurrentLocationsState(Context context) {
        String stored = Preferences.getString(context, LOCATIONS_STATE, null);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Set<String> ids = new HashSet<String>();
                // activeGeofenceIds and lastSearchRadius are required; a missing one makes the
                // whole state read as empty.
                JSONArray array = json.getJSONArray("activeGeofenceIds");
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getString(i));
                }
                // lastSearchLocation is optional, matching setCurrentLocationsState, which omits
                // it when null.
                Location searchLocation = json.has("lastSearchLocation") ? LocationUtil.locationFromJSON(json.getJSONObject("lastSearchLocation")) : null;
                return new LocationsState(ids, searchLocation, json.getInt("lastSearchRadius"));
            } catch (JSONException e) {
                Logger.e(TAG, "Failed to read locations state", e);
            }
        }
        // Reached when nothing is stored or the stored text is unreadable.
        return new LocationsState(new HashSet<String>(), null, 0);
    }

    public static void setCurrentLocationsState(Context context, LocationsState locationsState) {
        try {
            JSONObject json = new JSONObject();
            // The set's iteration order decides the array order, which carries no meaning since it
            // is read back into a set.
            json.put("activeGeofenceIds", new JSONArray(locationsState.getActiveGeofenceIds()));
            // Omitted rather than written as null so that the read side can test for it with has.
            if (locationsState.getLastSearchLocation() != null) {
                json.put("lastSearchLocation", LocationUtil.locationToJSON(locationsState.getLastSearchLocation()));
            }
            json.put("lastSearchRadius", locationsState.getLastSearchRadius());
            Preferences.setString(context, LOCATIONS_STATE, json.toString());
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to write locations state", e);
        }
    }

    /**
     * null when no reference area is stored.
     */
    public static ReferenceArea getCurrentRefArea(Context context) {
        String stored = Preferences.getString(context, REF_AREA, null);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                // All four fields are required; any missing one makes the whole area read as null.
                return new ReferenceArea(LocationUtil.locationFromJSON(json.getJSONObject("location")),
                        LocationUtil.locationFromJSON(json.getJSONObject("userLocation")), json.getInt("radius"),
                        new Date(json.getLong("lastSynched")));
            } catch (JSONException e) {
                Logger.e(TAG, "Failed to read reference area", e);
            }
        }
        return null;
    }

    public static void setCurrentRefArea(Context context, ReferenceArea referenceArea) {
        try {
            JSONObject json = new JSONObject();
            json.put("location", LocationUtil.locationToJSON(referenceArea.getLocation()));
            json.put("userLocation", LocationUtil.locationToJSON(referenceArea.getUserLocation()));
            json.put("radius", referenceArea.getRadius());
            // lastSynched must be non-null, since its time in milliseconds is what is stored.
            json.put("lastSynched", referenceArea.getLastSynched().getTime());
            Preferences.setString(context, REF_AREA, json.toString());
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to write reference area", e);
        }
    }
}
