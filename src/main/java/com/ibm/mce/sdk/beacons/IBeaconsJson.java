/*
 * Builds an IBeacon from its JSON; a missing field or a non-numeric major or minor throws
 * JSONException.
 */
package com.ibm.mce.sdk.beacons;

import com.ibm.mce.sdk.location.LocationApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an iBeacon from its JSON form {"id","uuid","major","minor"}.
 */
public class IBeaconsJson {

	public static LocationApi iBeaconFromJSON(JSONObject json) throws JSONException {
		return new IBeacon(json.getString("id"), json.getString("uuid"), json.getInt("major"),
				json.getInt("minor"));
	}
}
