package com.ibm.mce.sdk.registration;

import com.ibm.mce.sdk.api.db.SdkDatabase;

/**
 * The queue of registration tasks, one JSON text per row, served by the Provider.
 */
public class RegistrationTasksTable {

    private static final String TABLE_NAME = "RegistrationQueue";
    public static final String JSON = "json";

    public void onCreate(SdkDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + JSON + " TEXT)");
    }

    public void onUpgrade(SdkDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
