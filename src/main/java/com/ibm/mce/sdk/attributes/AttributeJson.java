/*
 * Turns a JSON array of attribute objects into Attribute instances, choosing the value's Java
 * class from the "type" field. Any bad element aborts the whole array with an exception, so no
 * partial list is returned.
 */
package com.ibm.mce.sdk.attributes;

import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.util.Iso8601;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads attributes from their JSON form {"key","type","value"}; a date value is ISO 8601 text.
 */
public class AttributeJson
{
    private AttributeJson()
    {
    }

    public static List<Attribute> fromJSONArray(JSONArray array) throws JSONException, ParseException
    {
        List<Attribute> attributes = new ArrayList<>();
        // An empty array gives an empty list.
        for (int i = 0; i < array.length(); i++) {
            attributes.add(fromJSON(array.getJSONObject(i)));
        }
        return attributes;
    }

    private static Attribute fromJSON(JSONObject json) throws JSONException, ParseException
    {
        String key = json.getString("key");
        String type = json.getString("type");
        Object value;
        // Example: {"key":"age","type":"number","value":42} yields an Attribute whose value is the
        // Double 42.0.
        switch (type) {
            case "string":
                value = json.getString("value");
                break;
            case "number":
                value = json.getDouble("value");
                break;
            case "boolean":
                value = json.getBoolean("value");
                break;
            case "date":
                // The date text is parsed by Iso8601.toDate, and its ParseException passes up to
                // the caller.
                value = Iso8601.toDate(json.getString("value"));
                break;
            default:
                // An unknown type, such as "list", fails as a JSONException, the same as a missing
                // field.
                throw new JSONException("Unknown attribute type: " + type);
        }
        return new Attribute(key, type, value);
    }
}
