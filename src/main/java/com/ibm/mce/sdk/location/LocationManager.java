/*
 * Keeps the geofences registered with the device matched to the device's position.
 * syncCurrentReferenceArea fetches a reference area's geofences from the server, stores them and
 * the area, then calls registerNearbyLocations. That method compares the stored geofences within
 * the search radius against GeofenceStateManager and asks GeofencesManager to add or remove the
 * difference, under GEOFENCE_OPERATIONS_SYNC.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's geofences: synced from the location server and registered near the device.
 */
public class LocationManager {

    private static final String TAG = "@Location.@Manager";

    /**
     * The stored geofence with the id; null when there is none.
     */
    public static LocationApi getLocation(Context context, String id) {
        return LocationsDatabaseHelper.getGeofencesDatabaseHelper(context).getGeofence(id);
    }

    /**
     * Makes the stored geofences within the location search radius of the location active and the
     * active ones no longer within it inactive, and keeps this search as the locations state.
     */
    public static void registerNearbyLocations(Context context, Location location) {
        // Held for the whole compare-and-change so that a GeofencesManager completion callback or
        // another scan cannot change states between reading and writing them.
        synchronized (GeofencesManager.GEOFENCE_OPERATIONS_SYNC) {
            int searchRadius = LocationPreferences.getLocationSearchRadius(context);
            GeofenceStateManager manager = GeofenceStateManager.getInstance(context);
            Set<String> nearbyIds = new HashSet<String>();
            List<MceGeofence> added = new LinkedList<MceGeofence>();
            for (MceGeofence geofence : LocationsDatabaseHelper.getGeofencesDatabaseHelper(context)
                    .getGeofencesWithin(location, searchRadius)) {
                nearbyIds.add(geofence.getId());
                GeofenceState state = manager.getGeofenceState(geofence.getId());
                // Only geofences without an active state are added; already active nearby ones are
                // left alone, so a repeated scan at the same spot changes nothing.
                if (state == null || !state.isActive()) {
                    added.add(geofence);
                }
            }
            List<String> removed = new LinkedList<String>();
            // Any active state outside the search result is removed, including geofences no longer
            // in the database.
            for (GeofenceState state : manager.geofenceStates) {
                if (state.isActive() && !nearbyIds.contains(state.getId())) {
                    removed.add(state.getId());
                }
            }
            Logger.d(TAG, "Nearby geofences " + nearbyIds + ", removing " + removed);
            GeofencesManager.removeGeofences(context, removed);
            GeofencesManager.addGeofences(context, added);
            // The stored state lists every nearby id, new or already active, with the location and
            // radius of this search.
            LocationPreferences.setCurrentLocationsState(context,
                    new LocationPreferences.LocationsState(nearbyIds, location, searchRadius));
        }
    }

    /**
     * Asks the location server for the geofences within the area, stores them and the area as
     * synced now, then registers the geofences near the location.
     */
    public static void syncCurrentReferenceArea(Context context, LocationPreferences.ReferenceArea area, Location location)
            throws IOException, JSONException {
        // The request path is the base URL followed by appkey, the app key and geofences, with the
        // area centre and radius as the latitude, longitude and radius query parameters.
        String url = Uri.parse(SdkPreferences.getBaseUrl(context)).buildUpon()
                .appendPath("appkey").appendPath(SdkPreferences.getAppKey(context)).appendPath("geofences")
                .appendQueryParameter("latitude", String.valueOf(area.getLocation().getLatitude()))
                .appendQueryParameter("longitude", String.valueOf(area.getLocation().getLongitude()))
                .appendQueryParameter("radius", String.valueOf(area.getRadius()))
                .build().toString();
        Logger.d(TAG, "Syncing reference area: " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try {
            // HttpURLConnection throws IOException here for an error status, so nothing is parsed
            // or stored then; the connection is released in every case.
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                response.write(buffer, 0, read);
            }
            in.close();
        } finally {
            connection.disconnect();
        }
        // The body must be an object with a geofences array whose entries all carry id, latitude,
        // longitude, radius and dwellTime; a missing field throws JSONException before anything is
        // stored.
        JSONArray array = new JSONObject(response.toString("UTF-8")).getJSONArray("geofences");
        List<MceGeofence> geofences = new LinkedList<MceGeofence>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            geofences.add(new MceGeofence(json.getString("id"), (float) json.getDouble("latitude"),
                    (float) json.getDouble("longitude"), json.getInt("radius"), json.getInt("dwellTime")));
        }
        Logger.d(TAG, "Synced " + geofences.size() + " geofences");
        LocationsDatabaseHelper.getGeofencesDatabaseHelper(context).addGeofences(geofences);
        // The area gets the current time as its sync time only after its geofences are saved, so a
        // failed sync leaves the previous area and time in place.
        LocationPreferences.setCurrentRefArea(context, new LocationPreferences.ReferenceArea(area.getLocation(),
                area.getUserLocation(), area.getRadius(), new Date()));
        // Registration uses the device location passed in, not the area centre used for the query.
        registerNearbyLocations(context, location);
    }
}
