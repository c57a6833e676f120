/*
 * Defines the schema of one JSON queue table; subclasses supply only the table name.
 */
package com.ibm.mce.sdk.queue;

import com.ibm.mce.sdk.api.db.SdkDatabase;

/**
 * A queue table of the SDK database, one JSON text per row, served by the Provider.
 */
public class QueueTable {

    public static final String JSON = "json";

    private final String tableName;

    protected QueueTable(String tableName) {
        this.tableName = tableName;
    }

    public void onCreate(SdkDatabase db) {
        // IF NOT EXISTS lets onCreate run again without an error; _id AUTOINCREMENT gives each row
        // an increasing id in insertion order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + JSON + " TEXT)");
    }

    public void onUpgrade(SdkDatabase db, int oldVersion, int newVersion) {
        // Drops the table and every queued row with it.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
}
