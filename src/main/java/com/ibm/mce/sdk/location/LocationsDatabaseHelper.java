/*
 * Stores geofences in a private SQLite database through one process-wide helper built on the
 * application context. addGeofences upserts a batch in one transaction, and every read goes
 * through query, which rebuilds MceGeofence objects from rows in COLUMNS order. getGeofencesWithin
 * loads all rows and filters them in memory by distance from a location, so its cost grows with
 * the size of the table.
 */
package com.ibm.mce.sdk.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.LinkedList;
import java.util.List;

/**
 * The geofences synced from the server, in their own database.
 */
public class LocationsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mceGeofences";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "geofences";
    private static final String ID = "id";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String RADIUS = "radius";
    private static final String DWELL_TIME = "dwellTime";
    /**
     * Order matters: query reads the cursor columns by index 0 to 4 in exactly this order.
     */
    private static final String[] COLUMNS = {ID, LATITUDE, LONGITUDE, RADIUS, DWELL_TIME};

    /**
     * Guarded by the class lock in getGeofencesDatabaseHelper.
     */
    private static LocationsDatabaseHelper instance;

    public static synchronized LocationsDatabaseHelper getGeofencesDatabaseHelper(Context context) {
        if (instance == null) {
            // The application context lives as long as the process, so the singleton does not keep
            // an Activity alive.
            instance = new LocationsDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID + " TEXT PRIMARY KEY, " + LATITUDE + " REAL, "
                + LONGITUDE + " REAL, " + RADIUS + " INTEGER, " + DWELL_TIME + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored geofence and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Inserts the geofences, replacing any stored geofence with the same id.
     */
    public void addGeofences(List<MceGeofence> geofences) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the batch all or nothing and avoids a disk commit for each row.
        db.beginTransaction();
        try {
            for (MceGeofence geofence : geofences) {
                ContentValues values = new ContentValues();
                values.put(ID, geofence.getId());
                values.put(LATITUDE, geofence.getLatitude());
                values.put(LONGITUDE, geofence.getLongitude());
                values.put(RADIUS, geofence.getRadius());
                values.put(DWELL_TIME, geofence.getDwellTime());
                // The id is the primary key, so a repeated id, even within the same batch,
                // overwrites the earlier row.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Reached only when every insert returned without an exception; otherwise
            // endTransaction rolls the whole batch back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * null when no geofence has this id.
     */
    public MceGeofence getGeofence(String id) {
        List<MceGeofence> geofences = query(ID + " = ?", new String[]{id});
        // The id is the primary key, so at most one row matches.
        return geofences.isEmpty() ? null : geofences.get(0);
    }

    /**
     * The geofences whose centre lies within radius metres of the location.
     */
    public List<MceGeofence> getGeofencesWithin(Location location, int radius) {
        List<MceGeofence> within = new LinkedList<MceGeofence>();
        // One array is reused for every call, since distanceBetween writes the distance in metres
        // into element 0.
        float[] distance = new float[1];
        // A null selection reads every row; an empty table gives an empty list.
        for (MceGeofence geofence : query(null, null)) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.getLatitude(), geofence.getLongitude(), distance);
            // Compares the distance to the centre with the given radius; the geofence's own radius
            // is not used. Example: a centre 800 m away is kept for radius 1000 and dropped for
            // radius 500.
            if (distance[0] <= radius) {
                within.add(geofence);
            }
        }
        return within;
    }

    public void clear() {
        getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    private List<MceGeofence> query(String selection, String[] selectionArgs) {
        List<MceGeofence> geofences = new LinkedList<MceGeofence>();
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Latitude and longitude are stored as REAL but read back as float, the precision
                // that MceGeofence holds.
                geofences.add(new MceGeofence(cursor.getString(0), cursor.getFloat(1), cursor.getFloat(2), cursor.getInt(3), cursor.getInt(4)));
            }
        } finally {
            // Closed in finally, so a failing row read does not leak the cursor.
            cursor.close();
        }
        return geofences;
    }
}
