/*
 * Deletes the attribute cache's database file by name through Context.deleteDatabase.
 */
package com.ibm.mce.sdk.attributes;

import android.content.Context;

import com.ibm.mce.sdk.util.Logger;

/**
 * The cache of the user's attributes, in a database of its own.
 */
public class StoredAttributeDatabase {

    private static final String TAG = "@Attributes.@Database";
    private static final String DATABASE_NAME = "mceAttributes";

    /**
     * Deletes the cache's database.
     */
    public static void clear(Context context) {
        // deleteDatabase returns false when no such database existed, so a second clear only logs
        // false.
        boolean deleted = context.deleteDatabase(DATABASE_NAME);
        Logger.d(TAG, "Attributes cache cleared: " + deleted);
    }
}
