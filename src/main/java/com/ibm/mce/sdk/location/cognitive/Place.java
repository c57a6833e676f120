/*
 * Immutable centre point, keyed by id, that custom locations refer to through their placeId;
 * CognitiveLocationDatabaseHelper.PlaceAccess stores and reads it.
 */
package com.ibm.mce.sdk.location.cognitive;

/**
 * A place that custom locations are centred on.
 */
public class Place {

    private final String id;
    private final float centerLatitude;
    private final float centerLongitude;

    public Place(String id, float centerLatitude, float centerLongitude) {
        this.id = id;
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
    }

    public String getId() {
        return id;
    }

    public float getCenterLatitude() {
        return centerLatitude;
    }

    public float getCenterLongitude() {
        return centerLongitude;
    }
}
