/*
 * Holds small JSON helpers; StringJson copies a JSON array into a mutable list.
 */
package com.ibm.mce.sdk.registration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The delivery channel's helpers; StringJson reads a JSON array of strings.
 */
public class DeliveryChannelImpl
{
    public static class StringJson
    {
        public static List<String> fromJSONArray(JSONArray array) throws JSONException
        {
            List<String> strings = new ArrayList<>();
            // Keeps the array's order; an empty array yields an empty list, and an element that
            // getString cannot read throws JSONException.
            for (int i = 0; i < array.length(); i++) {
                strings.add(array.getString(i));
            }
            return strings;
        }
    }
}
