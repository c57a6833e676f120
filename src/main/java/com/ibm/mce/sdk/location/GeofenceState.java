/*
 * Holds the tracking flags that GeofenceStateManager keeps for one geofence on top of its
 * MceGeofence geometry: whether the device is inside, has dwelled, whether the geofence is active,
 * whether it is set on the device, and when it was entered.
 */
package com.ibm.mce.sdk.location;

public class GeofenceState extends MceGeofence {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n© Copyright Example Corp. 2017, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    private boolean entered;
    private boolean dwelled;
    private boolean active;

    /**
     * This stays -1 while the device is not inside. GeofenceStateManager sets it to the current
     * millis on enter and resets it to -1 on exit.
     */
    private long enterTime = -1;
    /**
     * The constructor does not take this flag, so it starts false. setGeofenceActive sets it, and
     * setAllNotOnDevice clears it.
     */
    private boolean setOnDevice;

    /**
     * Whatever flags are passed, enterTime starts at -1 and setOnDevice starts false.
     */
    public GeofenceState(String id, float latitude, float longitude, int radius, int dwellTime, boolean entered, boolean dwelled, boolean active) {
        super(id, latitude, longitude, radius, dwellTime);
        this.entered = entered;
        this.dwelled = dwelled;
        this.active = active;
    }

    public boolean isEntered() {
        return entered;
    }

    public void setEntered(boolean entered) {
        this.entered = entered;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDwelled() {
        return dwelled;
    }

    public void setDwelled(boolean dwelled) {
        this.dwelled = dwelled;
    }

    public long getEnterTime() {
        return enterTime;
    }

    public void setEnterTime(long enterTime) {
        this.enterTime = enterTime;
    }

    public boolean isSetOnDevice() {
        return setOnDevice;
    }

    public void setSetOnDevice(boolean setOnDevice) {
        this.setOnDevice = setOnDevice;
    }

    @Override
    public String toString() {
        return "GeofenceState{" +
                "entered=" + entered +
                ", dwelled=" + dwelled +
                ", active=" + active +
                ", enterTime=" + enterTime +
                ", setOnDevice=" + setOnDevice +
                ", id='" + id + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                ", dwellTime=" + dwellTime +
                '}';
    }
}
