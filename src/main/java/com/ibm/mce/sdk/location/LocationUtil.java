/*
 * Static helpers for location data: fuzzLocation shifts a fix by a random offset on a spherical
 * Earth model, and the two JSON methods convert a platform Location to and from a flat object with
 * the same five keys.
 */
package com.ibm.mce.sdk.location;

import android.location.Location;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location helpers: fuzzing, and the JSON form of a platform Location.
 */
public class LocationUtil {

    /**
     * Mean Earth radius in metres, used to turn a metre offset into an angle.
     */
    private static final double EARTH_RADIUS = 6371000.0;
    private static final Random RANDOM = new Random();

    /**
     * Returns a copy of the location moved in a random direction by less than maxDistance metres.
     */
    public static Location fuzzLocation(Location location, int maxDistance) {
        // Uniform in [0, maxDistance), since nextDouble never returns 1.
        double distance = RANDOM.nextDouble() * maxDistance;
        double bearing = RANDOM.nextDouble() * 2 * Math.PI;
        double latitudeRadians = Math.toRadians(location.getLatitude());
        Location fuzzed = new Location(location);
        // The bearing is measured from north: cos gives the north part and sin the east part.
        // Example: 111.2 m due north adds 111.2 / 6371000 rad, about 0.001 degrees of latitude.
        fuzzed.setLatitude(location.getLatitude() + Math.toDegrees(distance * Math.cos(bearing) / EARTH_RADIUS));
        // A degree of longitude shrinks with cos(latitude), so the east shift is divided by it; at
        // 60 degrees latitude the same 111.2 m east adds about 0.002 degrees.
        fuzzed.setLongitude(location.getLongitude() + Math.toDegrees(distance * Math.sin(bearing) / (EARTH_RADIUS * Math.cos(latitudeRadians))));
        return fuzzed;
    }

    public static JSONObject locationToJSON(Location location) throws JSONException {
        // A null location is reported as a JSONException, so callers catch only that one exception
        // type.
        if (location == null) {
            throw new JSONException("No location");
        }
        JSONObject json = new JSONObject();
        json.put("provider", location.getProvider());
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        json.put("accuracy", location.getAccuracy());
        json.put("time", location.getTime());
        return json;
    }

    public static Location locationFromJSON(JSONObject json) throws JSONException {
        // Only latitude and longitude are required, because getDouble throws when they are absent;
        // provider, accuracy and time fall back to defaults. These are the same keys that
        // locationToJSON writes.
        Location location = new Location(json.optString("provider", ""));
        location.setLatitude(json.getDouble("latitude"));
        location.setLongitude(json.getDouble("longitude"));
        location.setAccuracy((float) json.optDouble("accuracy", 0));
        location.setTime(json.optLong("time", 0L));
        return location;
    }
}
