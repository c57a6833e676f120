package com.ibm.mce.sdk.location;

import com.ibm.mce.sdk.api.db.SdkDatabase;

/**
 * The queue of location events, one JSON text per row, served by the Provider.
 */
public class LocationEventsTasksTable {

    private static final String TABLE_NAME = "LocationEventsQueue";
    public static final String JSON = "json";

    public void onCreate(SdkDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + JSON + " TEXT)");
    }
}
