/*
 * Stores, as an enum singleton, whether beacon scanning was last available and the reason string,
 * in the shared Preferences file.
 */
package com.ibm.mce.sdk.beacons;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;

/**
 * Keeps whether beacon scanning was last available, and why not.
 */
public enum BeaconsAvailabilityTracker {
	INSTANCE;

	private static final String AVAILABLE = "beaconsAvailable";
	private static final String REASON = "beaconsAvailabilityReason";

	public void updateAvailability(Context context, boolean available, String reason) {
		Preferences.setBoolean(context, AVAILABLE, available);
		// A null reason removes the stored one, so getReason then returns null.
		Preferences.setString(context, REASON, reason);
	}

	public boolean isAvailable(Context context) {
		// false until availability is first recorded.
		return Preferences.getBoolean(context, AVAILABLE, false);
	}

	public String getReason(Context context) {
		return Preferences.getString(context, REASON, null);
	}
}
