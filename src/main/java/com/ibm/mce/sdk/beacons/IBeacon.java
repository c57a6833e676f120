/*
 * Holds an iBeacon region's id, UUID, major and minor as immutable values; getId satisfies
 * LocationApi, so an IBeacon can go wherever a location is expected, e.g. onLocationEvent.
 */
package com.ibm.mce.sdk.beacons;

import com.ibm.mce.sdk.location.LocationApi;

/**
 * An iBeacon region: its UUID, major and minor.
 */
public class IBeacon implements LocationApi {

	private final String id;
	private final String uuid;
	private final int major;
	private final int minor;

	public IBeacon(String id, String uuid, int major, int minor) {
		this.id = id;
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getUuid() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
}
