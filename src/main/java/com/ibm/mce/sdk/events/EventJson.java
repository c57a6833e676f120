/*
 * Turns a JSON array of event objects into Event instances, parsing the timestamp through Iso8601
 * and the attributes through AttributeJson.
 */
package com.ibm.mce.sdk.events;

import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.attributes.AttributeJson;
import com.ibm.mce.sdk.util.Iso8601;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads events from their JSON form {"type","name","timestamp","attributes"}; the timestamp is
 * ISO 8601 text.
 */
public class EventJson
{
    private EventJson()
    {
    }

    public static List<Event> fromJSONArray(JSONArray array) throws JSONException, ParseException
    {
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // All four fields are required: a missing one throws JSONException, a bad timestamp or
            // attribute fails the whole array, and attributes must be an array, which may be
            // empty.
            events.add(new Event(json.getString("type"), json.getString("name"),
                    Iso8601.toDate(json.getString("timestamp")),
                    AttributeJson.fromJSONArray(json.getJSONArray("attributes"))));
        }
        return events;
    }
}
