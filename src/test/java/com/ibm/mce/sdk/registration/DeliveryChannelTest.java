/*
 * Checks that one receiver routes two kinds of broadcast through
 * EventBroadcastUtil.handleBroadcast. Feedback sent by DeliveryChannel reaches
 * onSdkRegistrationChanged, and an unrelated action reaches onNonMceBroadcast, in the order they
 * were sent. RecordingHandler writes each callback's name into the shared calls list, and the
 * single assertion compares that list.
 */
package com.ibm.mce.sdk.registration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastHandler;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastUtil;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.location.LocationApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeliveryChannelTest {

    /**
     * Shared by every RecordingHandler, since each is an inner instance of the test; the order of
     * entries is the order of the callbacks.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void feedbackReachesTheAppsHandler() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.ibm.mce.sdk.NOTIFIER");
        // A foreign action is added to the same filter so one receiver sees both the SDK's
        // broadcast and one the SDK does not own.
        filter.addAction("com.example.OTHER");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new handler per broadcast; nothing is lost, because all of them write to the
                // same outer list.
                EventBroadcastUtil.handleBroadcast(context, intent, new RecordingHandler());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTRATION_CHANGED_EVENT, null, null);
        // Addressed to the app's own package, to match a receiver registered as not exported.
        context.sendBroadcast(new Intent("com.example.OTHER").setPackage(context.getPackageName()));
        // Broadcasts are handled on the main looper, so nothing is recorded until it is idled; the
        // calls then follow the send order.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onSdkRegistrationChanged", "onNonMceBroadcast com.example.OTHER"), calls);
    }

    /**
     * Each callback records only its own name, except onNonMceBroadcast, which adds the action so
     * the assertion can tell which broadcast arrived.
     */
    private class RecordingHandler implements EventBroadcastHandler {
        public void onMessage(Context context, NotificationDetails details, Bundle extras) { calls.add("onMessage"); }
        public void onSdkRegistered(Context context) { calls.add("onSdkRegistered"); }
        public void onDeliveryChannelRegistered(Context context) { calls.add("onDeliveryChannelRegistered"); }
        public void onSdkRegistrationChanged(Context context) { calls.add("onSdkRegistrationChanged"); }
        public void onSdkRegistrationUpdated(Context context) { calls.add("onSdkRegistrationUpdated"); }
        public void onC2dmError(Context context, String errorId) { calls.add("onC2dmError"); }
        public void onSessionStart(Context context, Date date) { calls.add("onSessionStart"); }
        public void onSessionEnd(Context context, Date date, long length) { calls.add("onSessionEnd"); }
        public void onNotificationAction(Context context, Date date, String pushType, String actionType, String value) { calls.add("onNotificationAction"); }
        public void onAttributesOperation(Context context, AttributesOperation operation) { calls.add("onAttributesOperation"); }
        public void onEventsSend(Context context, List<Event> events) { calls.add("onEventsSend"); }
        public void onIllegalNotification(Context context, Intent intent) { calls.add("onIllegalNotification"); }
        public void onNonMceBroadcast(Context context, Intent intent) { calls.add("onNonMceBroadcast " + intent.getAction()); }
        public void onLocationEvent(Context context, LocationApi location, LocationType type, LocationEventType event) { calls.add("onLocationEvent"); }
        public void onLocationUpdate(Context context, Location location) { calls.add("onLocationUpdate"); }
        public void onActionNotRegistered(Context context, String actionType) { calls.add("onActionNotRegistered"); }
        public void onActionNotYetRegistered(Context context, String actionType) { calls.add("onActionNotYetRegistered"); }
        public void onInboxCountUpdate(Context context) { calls.add("onInboxCountUpdate"); }
    }
}
