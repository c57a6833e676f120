/*
 * Converts between LocationApi objects and JSON in both directions. The presence of placeId is
 * what tells a custom location from a geofence, so that key must appear only for custom locations.
 */
package com.ibm.mce.sdk.location;

import com.ibm.mce.sdk.location.cognitive.CustomLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of a geofence {"id","latitude","longitude","radius","dwellTime"} and of a custom
 * location {"id","placeId","radius","dwellTime"}.
 */
public class MceLocationJson {

    public static LocationApi locationFromJSON(JSONObject json) throws JSONException {
        // A missing required key makes getString, getInt or getDouble throw JSONException.
        if (json.has("placeId")) {
            return new CustomLocation(json.getString("id"), json.getString("placeId"),
                    json.getInt("radius"), json.getInt("dwellTime"));
        }
        // Coordinates are narrowed to float to match MceGeofence's fields.
        return new MceGeofence(json.getString("id"), (float) json.getDouble("latitude"),
                (float) json.getDouble("longitude"), json.getInt("radius"), json.getInt("dwellTime"));
    }

    public static JSONObject locationToJSON(LocationApi location) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", location.getId());
        // Anything that is not a CustomLocation is cast to MceGeofence, so another LocationApi
        // type would throw ClassCastException.
        if (location instanceof CustomLocation) {
            CustomLocation customLocation = (CustomLocation) location;
            json.put("placeId", customLocation.getPlaceId());
            json.put("radius", customLocation.getRadius());
            json.put("dwellTime", customLocation.getDwellTime());
        } else {
            MceGeofence geofence = (MceGeofence) location;
            json.put("latitude", geofence.getLatitude());
            json.put("longitude", geofence.getLongitude());
            json.put("radius", geofence.getRadius());
            json.put("dwellTime", geofence.getDwellTime());
        }
        return json;
    }
}
