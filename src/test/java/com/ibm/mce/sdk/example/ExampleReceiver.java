/*
 * Receives the SDK's broadcasts and passes each intent to EventBroadcastUtil.handleBroadcast,
 * which calls back the matching EventBroadcastHandler method on this same object. Every callback
 * only prints a line tagged "Example app:" with the callback name and a few of its arguments, so a
 * run of the example shows which SDK events fired and in what order. No callback keeps state or
 * returns anything to the SDK.
 */
package com.ibm.mce.sdk.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastHandler;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastUtil;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.location.LocationApi;

import java.util.Date;
import java.util.List;

/**
 * The example host app's receiver: hands the SDK's broadcasts to a handler that prints each callback.
 */
public class ExampleReceiver extends BroadcastReceiver implements EventBroadcastHandler {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver is its own handler, so one object takes both the intent and the callbacks
        // it turns into.
        EventBroadcastUtil.handleBroadcast(context, intent, this);
    }

    private static void print(String callback) {
        // Writes to standard output rather than the Android log, so the lines appear in the test
        // run's output.
        System.out.println("Example app: " + callback);
    }

    public void onMessage(Context context, NotificationDetails notificationDetails, Bundle extras) { print("onMessage " + extras); }
    public void onSdkRegistered(Context context) { print("onSdkRegistered"); }
    public void onDeliveryChannelRegistered(Context context) { print("onDeliveryChannelRegistered"); }
    public void onSdkRegistrationChanged(Context context) { print("onSdkRegistrationChanged"); }
    public void onSdkRegistrationUpdated(Context context) { print("onSdkRegistrationUpdated"); }
    public void onC2dmError(Context context, String errorId) { print("onC2dmError " + errorId); }
    public void onSessionStart(Context context, Date sessionStartDate) { print("onSessionStart " + sessionStartDate); }
    public void onSessionEnd(Context context, Date sessionEndDate, long sessionLength) { print("onSessionEnd " + sessionEndDate + ", " + sessionLength + " ms"); }
    public void onNotificationAction(Context context, Date actionTime, String pushType, String actionType, String actionValue) { print("onNotificationAction " + actionType + " " + actionValue); }
    /**
     * Prints only the type of the operation, not its attributes.
     */
    public void onAttributesOperation(Context context, AttributesOperation attributesOperation) { print("onAttributesOperation " + attributesOperation.getType()); }
    /**
     * Prints only how many events were sent.
     */
    public void onEventsSend(Context context, List<Event> events) { print("onEventsSend " + events.size()); }
    public void onIllegalNotification(Context context, Intent intent) { print("onIllegalNotification " + intent); }
    public void onNonMceBroadcast(Context context, Intent intent) { print("onNonMceBroadcast " + intent); }
    /**
     * Prints the location type, the event type and the location's id.
     */
    public void onLocationEvent(Context context, LocationApi location, LocationType locationType, LocationEventType locationEventType) { print("onLocationEvent " + locationType + " " + locationEventType + " " + location.getId()); }
    public void onLocationUpdate(Context context, Location location) { print("onLocationUpdate " + location); }
    public void onActionNotRegistered(Context context, String actionType) { print("onActionNotRegistered " + actionType); }
    public void onActionNotYetRegistered(Context context, String actionType) { print("onActionNotYetRegistered " + actionType); }
    public void onInboxCountUpdate(Context context) { print("onInboxCountUpdate"); }
}
