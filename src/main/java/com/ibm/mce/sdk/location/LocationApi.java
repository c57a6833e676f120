/*
 * Lets callers handle any tracked location by its string id.
 */
package com.ibm.mce.sdk.location;

/**
 * A location that the SDK tracks: a geofence, a custom location or an iBeacon.
 */
public interface LocationApi {

    String getId();
}
