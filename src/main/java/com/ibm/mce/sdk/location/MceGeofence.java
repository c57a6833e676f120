/*
 * Plain value holder for a circular geofence read from the geofence database or from JSON;
 * LocationApi supplies only getId, and the other getters serve LocationsDatabaseHelper and
 * MceLocationJson.
 */
package com.ibm.mce.sdk.location;

/**
 * A geofence: a circle of radius metres around a centre. Dwell time is in seconds.
 */
public class MceGeofence implements LocationApi {

    /**
     * Protected and not final, so subclasses and code in this package may change these fields
     * after construction.
     */
    protected String id;
    protected float latitude;
    protected float longitude;
    protected int radius;
    protected int dwellTime;

    public MceGeofence(String id, float latitude, float longitude, int radius, int dwellTime) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.dwellTime = dwellTime;
    }

    @Override
    public String getId() {
        return id;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public int getDwellTime() {
        return dwellTime;
    }
}
