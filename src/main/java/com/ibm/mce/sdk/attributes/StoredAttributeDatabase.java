package com.ibm.mce.sdk.attributes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ibm.mce.sdk.util.Logger;

/**
 * The cache of the user's attributes, in a database of its own.
 */
public class StoredAttributeDatabase extends SQLiteOpenHelper {

    private static final String TAG = "@Attributes.@Database";
    private static final String DATABASE_NAME = "mceAttributes";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "attributes";
    private static final String KEY = "key";
    private static final String TYPE = "type";
    private static final String VALUE = "value";

    StoredAttributeDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEY + " TEXT PRIMARY KEY, " + TYPE + " TEXT, " + VALUE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Deletes the cache's database.
     */
    public static void clear(Context context) {
        boolean deleted = context.deleteDatabase(DATABASE_NAME);
        Logger.d(TAG, "Attributes cache cleared: " + deleted);
    }
}
