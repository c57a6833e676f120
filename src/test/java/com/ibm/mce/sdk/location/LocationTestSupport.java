/*
 * Call order matters here: reset must come before any SDK use in a test, and queuedEvents drains
 * pending service starts before it reads, so events written by LocationEventsIntentService are
 * counted.
 */
package com.ibm.mce.sdk.location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastHandler;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastUtil;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.db.DbAdapter;
import com.ibm.mce.sdk.db.Provider;
import com.ibm.mce.sdk.db.android.AndroidDatabaseImpl;
import com.ibm.mce.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import com.ibm.mce.sdk.util.Iso8601;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support for the location tests: closes and forgets the static singletons of an earlier
 * test, hands broadcasts to a handler, runs the pending starts of LocationEventsIntentService and reads the queued location
 * events.
 */
final class LocationTestSupport {

    private LocationTestSupport() {
    }

    /**
     * Clears each field through clearStatic, which closes the old object first, and only then sets
     * the database implementation preference. setUp ignores the returned application.
     */
    static Application reset() throws Exception {
        clearStatic(GeofenceStateManager.class, "instance");
        clearStatic(LocationsDatabaseHelper.class, "instance");
        clearStatic(CognitiveLocationDatabaseHelper.class, "instance");
        clearStatic(DbAdapter.class, "instance");
        clearStatic(DbAdapter.class, "sdkDatabaseImplInstance");
        Application app = RuntimeEnvironment.getApplication();
        SdkPreferences.setDatabaseImpl(app, AndroidDatabaseImpl.class.getName());
        return app;
    }

    /**
     * Looks the field up on the given class only, not its superclasses, and throws
     * NoSuchFieldException for a wrong name. An object that is both AutoCloseable and an
     * SdkDatabaseOpenHelper is closed once, through the first branch. A null value matches neither
     * branch and is simply set to null again.
     */
    static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        if (old instanceof AutoCloseable) {
            ((AutoCloseable) old).close();
        } else if (old instanceof SdkDatabaseOpenHelper) {
            ((SdkDatabaseOpenHelper) old).close();
        }
        field.set(null, null);
    }

    /**
     * Hands the SDK's broadcasts to the handler, as a host app's receiver does.
     */
    static void registerHandler(Application app, final EventBroadcastHandler handler) {
        // Registers a new receiver on every call, so calling this twice in one test would hand
        // each broadcast to the handler twice. Not exported, it receives only broadcasts from the
        // app itself.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EventBroadcastUtil.handleBroadcast(context, intent, handler);
            }
        }, new IntentFilter("com.ibm.mce.sdk.NOTIFIER"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Runs every pending start of LocationEventsIntentService; other started services are dropped.
     */
    static void runLocationEvents(Application app) {
        // getNextStartedService takes each start off the queue, so the loop ends when the queue is
        // empty. It also runs starts made while handling an earlier one. Each matching start gets
        // a freshly created service, and its intent is handled synchronously.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (LocationEventsIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(LocationEventsIntentService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /**
     * The queued location events as "type id event", oldest first, after running pending starts.
     */
    static List<String> queuedEvents(Application app) throws Exception {
        runLocationEvents(app);
        List<String> events = new ArrayList<String>();
        // Ordering by _id returns rows in insertion order; only the JSON column is read.
        Cursor cursor = app.getContentResolver().query(new Provider.ContentUriData(app).getLocationEventsContentURI(),
                new String[]{LocationEventsTasksTable.JSON}, null, null, "_id");
        while (cursor.moveToNext()) {
            JSONObject json = new JSONObject(cursor.getString(0));
            // getString throws JSONException for a missing key, so an event without a timestamp,
            // type, id or event fails the test; the parsed date is discarded.
            Iso8601.toDate(json.getString("timestamp"));
            // Gives entries such as "geofence near enter" or "custom 42 enter".
            events.add(json.getString("type") + " " + json.getString("id") + " " + json.getString("event"));
        }
        cursor.close();
        return events;
    }
}
