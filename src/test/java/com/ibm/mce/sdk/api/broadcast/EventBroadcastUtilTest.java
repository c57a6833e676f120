/*
 * Checks that EventBroadcastUtil.handleBroadcast turns each feedback broadcast into the matching
 * EventBroadcastHandler callback with the values sent. Tests send through
 * DeliveryChannel.broadcastFeedback; the receiver registered before each test passes every
 * NOTIFIER intent to handleBroadcast with a RecordingHandler. That handler writes each callback as
 * one text line into calls, formatting dates, attributes, events, locations and bundles with d, so
 * results are plain strings compared in order once the main looper is idled.
 */
package com.ibm.mce.sdk.api.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.ibm.mce.sdk.api.Constants.Feedback.BroadcastAction;
import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.beacons.IBeacon;
import com.ibm.mce.sdk.location.LocationApi;
import com.ibm.mce.sdk.location.LocationUtil;
import com.ibm.mce.sdk.location.MceGeofence;
import com.ibm.mce.sdk.location.MceLocationJson;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;
import com.ibm.mce.sdk.registration.DeliveryChannel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventBroadcastUtilTest {

    /**
     * Prefix of the broadcast action and of the extra keys used below, e.g. P + "EVENT_TIME".
     */
    private static final String P = "com.ibm.mce.sdk.";
    /**
     * A beacon as JSON, sent for all three beacon events; d prints it as ibeacon, id, uuid, major
     * and minor.
     */
    private static final String BEACON = "{\"id\":\"b1\",\"uuid\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"major\":7,\"minor\":9}";

    private final List<String> calls = new ArrayList<>();
    private Context context;

    @Before
    public void registerReceiver() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "NOTIFIER");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A new RecordingHandler per broadcast is enough because every one appends to this
                // test's calls list.
                EventBroadcastUtil.handleBroadcast(context, intent, new RecordingHandler());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void everyActionReachesItsCallbackWithTheValuesSent() throws Exception {
        List<String> expected = new ArrayList<>();
        // alert and mce arrive as JSON text and come back unchanged, while the rest of the bundle,
        // only url here, is handed over as the extras.
        send(BroadcastAction.NOTIFICATION, bundle("alert", "{\"subject\":\"Hi\"}", "mce", "{\"attribution\":\"a1\"}", "url", "http://x"), null);
        expected.add("onMessage {\"subject\":\"Hi\"} {\"attribution\":\"a1\"} {url=http://x}");
        for (BroadcastAction action : new BroadcastAction[] {BroadcastAction.SDK_REGISTRATION_EVENT, BroadcastAction.DELIVERY_CHANNEL_REGISTRATION_EVENT,
                BroadcastAction.SDK_REGISTRATION_CHANGED_EVENT, BroadcastAction.SDK_REGISTRATION_UPDATED_EVENT, BroadcastAction.INBOX_COUNT_UPDATE_EVENT}) {
            // These actions carry no values, so each is expected as its callback name alone, in
            // send order.
            send(action, null, null);
        }
        expected.addAll(List.of("onSdkRegistered", "onDeliveryChannelRegistered", "onSdkRegistrationChanged", "onSdkRegistrationUpdated", "onInboxCountUpdate"));
        // The error id travels in the intent's own extras, not in the bundle, which is left empty.
        send(BroadcastAction.REGISTRATION_ERROR, new Bundle(), bundle(P + "ERROR_ID_EXTRA", "SERVICE_NOT_AVAILABLE"));
        expected.add("onC2dmError SERVICE_NOT_AVAILABLE");
        Bundle start = new Bundle();
        // Times are epoch milliseconds: 1000 reaches the handler as a Date that d prints as @1000.
        start.putLong(P + "EVENT_TIME", 1000L);
        send(BroadcastAction.SESSION_START, start, null);
        expected.add("onSessionStart @1000");
        Bundle end = new Bundle();
        end.putLong(P + "EVENT_TIME", 5000L);
        // The length is passed through as a plain long next to the end time.
        end.putLong(P + "SESSION_LENGTH", 4000L);
        send(BroadcastAction.SESSION_END, end, null);
        expected.add("onSessionEnd @5000 4000");
        Bundle action = bundle(P + "PUSH_TYPE", "simple", P + "ACTION_TYPE", "url", P + "ACTION_VALUE", "http://y");
        action.putLong(P + "EVENT_TIME", 2000L);
        send(BroadcastAction.NOTIFICATION_ACTION_EVENT, action, null);
        expected.add("onNotificationAction @2000 simple url http://y");
        send(BroadcastAction.ATTRIBUTES_OPERATION, bundle(P + "OPERATION_TYPE", "updateAttributes", P + "ATTRIBUTES",
                "[{\"key\":\"name\",\"type\":\"string\",\"value\":\"Ann\"},{\"key\":\"born\",\"type\":\"date\",\"value\":\"1970-01-01T00:00:03.000Z\"}]"), null);
        expected.add("onAttributesOperation updateAttributes [name string Ann, born date @3000] null false");
        // A delete carries only the keys, so the attributes position prints null.
        send(BroadcastAction.ATTRIBUTES_OPERATION, bundle(P + "OPERATION_TYPE", "deleteAttributes", P + "ATTRIBUTE_KEYS", "[\"name\",\"born\"]"), null);
        expected.add("onAttributesOperation deleteAttributes null [name, born] false");
        // Timestamps of 1 and 2 seconds past the epoch come back as @1000 and @2000, and each
        // attribute keeps its JSON value type, printing 4.5 and true.
        send(BroadcastAction.SEND_EVENTS_EVENT, bundle(P + "EVENTS", "[{\"type\":\"app\",\"name\":\"score\",\"timestamp\":\"1970-01-01T00:00:01.000Z\","
                + "\"attributes\":[{\"key\":\"points\",\"type\":\"number\",\"value\":4.5}]},"
                + "{\"type\":\"app\",\"name\":\"optIn\",\"timestamp\":\"1970-01-01T00:00:02.000Z\",\"attributes\":[{\"key\":\"on\",\"type\":\"boolean\",\"value\":true}]}]"), null);
        expected.add("onEventsSend [app score @1000 [points number 4.5], app optIn @2000 [on boolean true]]");
        // The handler gets an Intent built from INTENT_PACKAGE and INTENT_ACTION in the intent
        // extras, with the bundle, url only, as its extras.
        send(BroadcastAction.ILLEGAL_NOTIFICATION, bundle("url", "http://z"), bundle(P + "INTENT_PACKAGE", "com.example.app", P + "INTENT_ACTION", "com.example.OPEN"));
        expected.add("onIllegalNotification com.example.app com.example.OPEN {url=http://z}");

        // Both locations are serialized with MceLocationJson, so the printed fields show what
        // survives the JSON round trip through the broadcast.
        MceGeofence geofence = new MceGeofence("g1", 40.7128f, -74.006f, 150, 60);
        CustomLocation custom = new CustomLocation("c1", "p1", 80, 30);
        send(BroadcastAction.GEOFENCE_ENTRY, bundle(P + "GEOFENCE", MceLocationJson.locationToJSON(geofence).toString()), null);
        // The custom location is reported with type geofence, like plain geofences, while d prints
        // it as custom.
        send(BroadcastAction.GEOFENCE_EXIT, bundle(P + "GEOFENCE", MceLocationJson.locationToJSON(custom).toString()), null);
        send(BroadcastAction.GEOFENCE_DWELL, bundle(P + "GEOFENCE", MceLocationJson.locationToJSON(geofence).toString()), null);
        send(BroadcastAction.IBEACON_ENTRY, bundle(P + "IBEACON", BEACON), null);
        send(BroadcastAction.IBEACON_EXIT, bundle(P + "IBEACON", BEACON), null);
        send(BroadcastAction.IBEACON_DWELL, bundle(P + "IBEACON", BEACON), null);
        // Expected text as d formats it: id, latitude, longitude, radius and dwell time for the
        // geofence; id, uuid, major and minor for the beacon.
        String g = "geofence g1 40.7128 -74.006 150 60";
        String b = "ibeacon b1 f7826da6-4fa2-4e98-8024-bc5b71e0893e 7 9";
        expected.addAll(List.of("onLocationEvent " + g + " geofence enter", "onLocationEvent custom c1 p1 80 30 geofence exit",
                "onLocationEvent " + g + " geofence dwell", "onLocationEvent " + b + " ibeacon enter",
                "onLocationEvent " + b + " ibeacon exit", "onLocationEvent " + b + " ibeacon dwell"));

        // 51.5, -0.125 and 12.5 are exact binary fractions, so their printed text is the same
        // before and after the JSON round trip.
        Location location = new Location("gps");
        location.setLatitude(51.5);
        location.setLongitude(-0.125);
        location.setAccuracy(12.5f);
        location.setTime(7000L);
        send(BroadcastAction.LOCATION_UPDATE_EVENT, bundle(P + "LOCATION", LocationUtil.locationToJSON(location).toString()), null);
        expected.add("onLocationUpdate gps 51.5 -0.125 12.5 7000");
        send(BroadcastAction.ACTION_NOT_REGISTERED, bundle(P + "ACTION_TYPE", "dial"), null);
        send(BroadcastAction.ACTION_NOT_YET_REGISTERED, bundle(P + "ACTION_TYPE", "openApp"), null);
        expected.addAll(List.of("onActionNotRegistered dial", "onActionNotYetRegistered openApp"));

        // Broadcasts wait on the main looper; idling delivers them in send order before the
        // comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, calls);
    }

    @Test
    public void malformedPayloadsAreLoggedOrDroppedAndAMissingLocationIsNull() {
        // Drops logs from earlier tests so only this test's errors are compared.
        ShadowLog.clear();
        // An alert that isn't JSON is logged and gives no onMessage.
        send(BroadcastAction.NOTIFICATION, bundle("alert", "not json"), null);
        // Built by hand so FEEDBACK_KEY can hold a name that isn't a BroadcastAction.
        context.sendBroadcast(new Intent(P + "NOTIFIER").setPackage(context.getPackageName())
                .putExtra("FEEDBACK_KEY", "NO_SUCH_ACTION").putExtra(P + "BUNDLE_EXTRAS", new Bundle()));
        // An unknown operation type is logged as an unknown ATTRIBUTES_OPERATION broadcast.
        send(BroadcastAction.ATTRIBUTES_OPERATION, bundle(P + "OPERATION_TYPE", "renameAttributes"), null);
        send(BroadcastAction.GEOFENCE_ENTRY, bundle(P + "GEOFENCE", "{not json"), null);
        // A missing LOCATION extra is no error: onLocationUpdate is still called, with null.
        send(BroadcastAction.LOCATION_UPDATE_EVENT, new Bundle(), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onLocationUpdate null"), calls);
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBroadcastUtil")) {
            if (item.type == Log.ERROR) {
                // Keeps only the first line, leaving out anything after a line break such as a
                // stack trace.
                errors.add(item.msg.split("\n")[0]);
            }
        }
        // Each malformed payload except the missing location logs exactly one error, in send
        // order.
        assertEquals(List.of("Failed to parse delivery channel message", "Unknown broadcast notification: NO_SUCH_ACTION",
                "Unknown broadcast notification: ATTRIBUTES_OPERATION", "Failed to parse json: GEOFENCE_ENTRY"), errors);
    }

    private void send(BroadcastAction action, Bundle bundleExtras, Bundle intentExtras) {
        DeliveryChannel.broadcastFeedback(context, action, bundleExtras, intentExtras);
    }

    /**
     * Takes alternating keys and string values; an odd count throws ArrayIndexOutOfBoundsException
     * at the last key.
     */
    private static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /** One line per value, so a call's arguments compare as text. */
    private static String d(Object o) {
        // Dates become @ plus epoch milliseconds, lists format each item, bundle keys are sorted
        // so the text doesn't depend on bundle order, and anything else, null included, goes
        // through String.valueOf.
        if (o instanceof Date) {
            return "@" + ((Date) o).getTime();
        } else if (o instanceof Attribute) {
            Attribute a = (Attribute) o;
            return a.getKey() + " " + a.getType() + " " + d(a.getValue());
        } else if (o instanceof Event) {
            Event e = (Event) o;
            return e.getType() + " " + e.getName() + " " + d(e.getTimestamp()) + " " + d(e.getAttributes());
        } else if (o instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) o) {
                items.add(d(item));
            }
            return items.toString();
        } else if (o instanceof CustomLocation) {
            CustomLocation c = (CustomLocation) o;
            return "custom " + c.getId() + " " + c.getPlaceId() + " " + c.getRadius() + " " + c.getDwellTime();
        } else if (o instanceof MceGeofence) {
            MceGeofence g = (MceGeofence) o;
            return "geofence " + g.getId() + " " + g.getLatitude() + " " + g.getLongitude() + " " + g.getRadius() + " " + g.getDwellTime();
        } else if (o instanceof IBeacon) {
            IBeacon b = (IBeacon) o;
            return "ibeacon " + b.getId() + " " + b.getUuid() + " " + b.getMajor() + " " + b.getMinor();
        } else if (o instanceof Location) {
            Location l = (Location) o;
            return l.getProvider() + " " + l.getLatitude() + " " + l.getLongitude() + " " + l.getAccuracy() + " " + l.getTime();
        } else if (o instanceof Bundle) {
            Bundle bundle = (Bundle) o;
            List<String> entries = new ArrayList<>();
            for (String key : new TreeSet<>(bundle.keySet())) {
                entries.add(key + "=" + bundle.get(key));
            }
            return "{" + String.join(", ", entries) + "}";
        }
        return String.valueOf(o);
    }

    private void record(String call, Object... args) {
        StringBuilder line = new StringBuilder(call);
        for (Object arg : args) {
            line.append(' ').append(d(arg));
        }
        calls.add(line.toString());
    }

    /**
     * An inner class so each callback can append to this test's calls; the context argument is
     * never recorded, and onNonMceBroadcast, which records only the action, is expected in neither
     * test.
     */
    private class RecordingHandler implements EventBroadcastHandler {
        public void onMessage(Context c, NotificationDetails details, Bundle extras) { record("onMessage", details.getAlert(), details.getMce(), extras); }
        public void onSdkRegistered(Context c) { record("onSdkRegistered"); }
        public void onDeliveryChannelRegistered(Context c) { record("onDeliveryChannelRegistered"); }
        public void onSdkRegistrationChanged(Context c) { record("onSdkRegistrationChanged"); }
        public void onSdkRegistrationUpdated(Context c) { record("onSdkRegistrationUpdated"); }
        public void onC2dmError(Context c, String errorId) { record("onC2dmError", errorId); }
        public void onSessionStart(Context c, Date date) { record("onSessionStart", date); }
        public void onSessionEnd(Context c, Date date, long length) { record("onSessionEnd", date, length); }
        public void onNotificationAction(Context c, Date date, String pushType, String actionType, String value) { record("onNotificationAction", date, pushType, actionType, value); }
        /**
         * The four values print in a fixed order: type, attributes, keys, channel flag; whichever
         * of attributes or keys is absent prints null.
         */
        public void onAttributesOperation(Context c, AttributesOperation op) { record("onAttributesOperation", op.getType(), op.getAttributes(), op.getAttributeKeys(), op.isChannel()); }
        public void onEventsSend(Context c, List<Event> events) { record("onEventsSend", events); }
        public void onIllegalNotification(Context c, Intent intent) { record("onIllegalNotification", intent.getPackage(), intent.getAction(), intent.getExtras()); }
        public void onNonMceBroadcast(Context c, Intent intent) { record("onNonMceBroadcast", intent.getAction()); }
        public void onLocationEvent(Context c, LocationApi location, LocationType type, LocationEventType event) { record("onLocationEvent", location, type, event); }
        public void onLocationUpdate(Context c, Location location) { record("onLocationUpdate", location); }
        public void onActionNotRegistered(Context c, String actionType) { record("onActionNotRegistered", actionType); }
        public void onActionNotYetRegistered(Context c, String actionType) { record("onActionNotYetRegistered", actionType); }
        public void onInboxCountUpdate(Context c) { record("onInboxCountUpdate"); }
    }
}
