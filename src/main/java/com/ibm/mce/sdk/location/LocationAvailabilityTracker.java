/*
 * Stores in Preferences whether location updates could last be requested and the reason given, so
 * other code can read the outcome later.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;

/**
 * Keeps whether location updates could last be requested, and why not.
 */
public enum LocationAvailabilityTracker {
    INSTANCE;

    private static final String AVAILABLE = "locationsAvailable";
    private static final String REASON = "locationsAvailabilityReason";

    public void updateAvailability(Context context, boolean available, String reason) {
        Preferences.setBoolean(context, AVAILABLE, available);
        Preferences.setString(context, REASON, reason);
    }

    public boolean isAvailable(Context context) {
        // false until updateAvailability is first called; the reason then reads as null.
        return Preferences.getBoolean(context, AVAILABLE, false);
    }

    public String getReason(Context context) {
        return Preferences.getString(context, REASON, null);
    }
}
