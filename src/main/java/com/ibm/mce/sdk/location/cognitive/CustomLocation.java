/*
 * Immutable value holder for a custom location: instead of coordinates it holds the id of the
 * Place it is centred on, plus a radius and a dwell time. MceLocationJson and
 * CognitiveLocationDatabaseHelper build and read it.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.location.LocationApi;

/**
 * A location around a Place; its geofence is "custom_" + id. Dwell time is in seconds.
 */
public class CustomLocation implements LocationApi {

    private final String id;
    /**
     * Matches a Place id in the places table; PlaceAccess.getPlaceById resolves it and returns
     * null when no such place exists.
     */
    private final String placeId;
    private final int radius;
    private final int dwellTime;

    public CustomLocation(String id, String placeId, int radius, int dwellTime) {
        this.id = id;
        this.placeId = placeId;
        this.radius = radius;
        this.dwellTime = dwellTime;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getRadius() {
        return radius;
    }

    public int getDwellTime() {
        return dwellTime;
    }
}
