/*
 * Turns a location transition into a queued record. sendLocationEvent packs type, id and event
 * into an intent for this service. onHandleIntent, on the service's worker thread, builds a JSON
 * object with a timestamp and inserts it through the Provider into the location events queue that
 * LocationEventsQueueManger reads.
 */
package com.ibm.mce.sdk.location;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.ibm.mce.sdk.db.Provider;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues location events (enter, exit, dwell of a geofence or custom location) into the
 * LocationEventsQueue table through the Provider.
 */
public class LocationEventsIntentService extends IntentService {

    private static final String TAG = "@Location.@Events.@Service";

    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String EVENT = "event";
    private static final String TIMESTAMP = "timestamp";

    public LocationEventsIntentService() {
        super("LocationEventsIntentService");
    }

    /**
     * @param type  "geofence" or "custom"
     * @param id    the location id, without the "custom_" prefix
     * @param event "enter", "exit" or "dwell"
     */
    public static void sendLocationEvent(Context context, String type, String id, String event) {
        Intent intent = new Intent(context, LocationEventsIntentService.class);
        intent.putExtra(TYPE, type);
        intent.putExtra(ID, id);
        intent.putExtra(EVENT, event);
        context.startService(intent);
    }

    /**
     * IntentService handles intents one at a time in arrival order, so events are queued in the
     * order they were sent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so a missing extra is simply absent from
            // the record.
            json.put(TYPE, intent.getStringExtra(TYPE));
            json.put(ID, intent.getStringExtra(ID));
            json.put(EVENT, intent.getStringExtra(EVENT));
            // The timestamp is when the intent is handled, not when sendLocationEvent was called.
            json.put(TIMESTAMP, Iso8601.toString(new Date()));
            Logger.d(TAG, "Queueing location event: " + json);
            ContentValues values = new ContentValues();
            values.put(LocationEventsTasksTable.JSON, json.toString());
            getContentResolver().insert(new Provider.ContentUriData(this).getLocationEventsContentURI(), values);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to queue location event", e);
        }
    }
}
