/*
 * Lists the callbacks a host app implements to receive the SDK's broadcasts, one method for each
 * kind of event, each given the Context it arrived in. Location callbacks use the two enums to say
 * what kind of region was involved and what happened.
 */
package com.ibm.mce.sdk.api.broadcast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.location.LocationApi;

import java.util.Date;
import java.util.List;

/**
 * The host app's callbacks for the SDK's broadcasts; EventBroadcastUtil.handleBroadcast calls
 * them.
 */
public interface EventBroadcastHandler
{
    /**
     * Which kind of region the LocationApi passed to onLocationEvent is.
     */
    enum LocationType
    {
        geofence,
        ibeacon
    }

    /**
     * What happened at the region: entering it, leaving it or staying in it.
     */
    enum LocationEventType
    {
        enter,
        exit,
        dwell
    }

    /**
     * extras carries the received Bundle alongside the parsed alert and SDK payload in
     * notificationDetails.
     */
    void onMessage(Context context, NotificationDetails notificationDetails, Bundle extras);

    void onSdkRegistered(Context context);

    void onDeliveryChannelRegistered(Context context);

    void onSdkRegistrationChanged(Context context);

    void onSdkRegistrationUpdated(Context context);

    void onC2dmError(Context context, String errorId);

    void onSessionStart(Context context, Date sessionStartDate);

    void onSessionEnd(Context context, Date sessionEndDate, long sessionLength);

    void onNotificationAction(Context context, Date actionTime, String pushType, String actionType, String actionValue);

    void onAttributesOperation(Context context, AttributesOperation attributesOperation);

    void onEventsSend(Context context, List<Event> events);

    void onIllegalNotification(Context context, Intent intent);

    /**
     * Receives the whole Intent of a broadcast that is not one of the SDK's own.
     */
    void onNonMceBroadcast(Context context, Intent intent);

    /**
     * location is the region, such as an IBeacon, and the two enums say which kind and what
     * happened, e.g. ibeacon with exit.
     */
    void onLocationEvent(Context context, LocationApi location, LocationType locationType, LocationEventType locationEventType);

    /**
     * Receives an Android Location fix, unlike onLocationEvent, which receives a region.
     */
    void onLocationUpdate(Context context, Location location);

    void onActionNotRegistered(Context context, String actionType);

    void onActionNotYetRegistered(Context context, String actionType);

    void onInboxCountUpdate(Context context);
}
