/*
 * Keeps custom locations and places in two tables of one private SQLite database, behind a
 * process-wide helper on the application context. Callers reach the tables through
 * CustomLocationAccess and PlaceAccess, inner classes that open the database through this helper.
 * A custom location points to a place only by its placeId; nothing here checks that the place
 * exists. Reads look up one row by id, and writes are upserts.
 */
package com.ibm.mce.sdk.location.cognitive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The custom locations and the places they are centred on, in their own database.
 */
public class CognitiveLocationDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mceCognitiveLocations";
    private static final int DATABASE_VERSION = 1;

    private static final String CUSTOM_LOCATIONS_TABLE = "customLocations";
    private static final String PLACES_TABLE = "places";
    private static final String ID = "id";
    private static final String PLACE_ID = "placeId";
    private static final String RADIUS = "radius";
    private static final String DWELL_TIME = "dwellTime";
    private static final String CENTER_LATITUDE = "centerLatitude";
    private static final String CENTER_LONGITUDE = "centerLongitude";

    private static CognitiveLocationDatabaseHelper instance;

    /**
     * Created once per helper, and the helper is a singleton, so every caller shares these two
     * objects.
     */
    private final CustomLocationAccess customLocationAccess = new CustomLocationAccess();
    private final PlaceAccess placeAccess = new PlaceAccess();

    public static synchronized CognitiveLocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the singleton does not hold on to an Activity.
            instance = new CognitiveLocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private CognitiveLocationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CUSTOM_LOCATIONS_TABLE + " (" + ID + " TEXT PRIMARY KEY, " + PLACE_ID + " TEXT, "
                + RADIUS + " INTEGER, " + DWELL_TIME + " INTEGER)");
        db.execSQL("CREATE TABLE " + PLACES_TABLE + " (" + ID + " TEXT PRIMARY KEY, " + CENTER_LATITUDE + " REAL, "
                + CENTER_LONGITUDE + " REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops both tables and all their rows before recreating them empty.
        db.execSQL("DROP TABLE IF EXISTS " + CUSTOM_LOCATIONS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PLACES_TABLE);
        onCreate(db);
    }

    public CustomLocationAccess getCustomLocationAccess() {
        return customLocationAccess;
    }

    public PlaceAccess getPlaceAccess() {
        return placeAccess;
    }

    /**
     * Inner and not static, so its methods can call the enclosing helper's getReadableDatabase and
     * getWritableDatabase.
     */
    public class CustomLocationAccess {

        /**
         * null when no custom location has this id.
         */
        public CustomLocation getInstance(String id) {
            // The column order here fixes the indices 0 to 3 that are read below.
            Cursor cursor = getReadableDatabase().query(CUSTOM_LOCATIONS_TABLE, new String[]{ID, PLACE_ID, RADIUS, DWELL_TIME},
                    ID + " = ?", new String[]{id}, null, null, null);
            try {
                // The id is the primary key, so moveToFirst finds the only possible match or none.
                if (cursor.moveToFirst()) {
                    return new CustomLocation(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
                }
                return null;
            } finally {
                // Runs after the return value is built, so the cursor is closed on every path.
                cursor.close();
            }
        }

        public void addCustomLocation(CustomLocation customLocation) {
            ContentValues values = new ContentValues();
            values.put(ID, customLocation.getId());
            values.put(PLACE_ID, customLocation.getPlaceId());
            values.put(RADIUS, customLocation.getRadius());
            values.put(DWELL_TIME, customLocation.getDwellTime());
            // Replaces any custom location stored under the same id; placeId is stored as given,
            // without checking the places table.
            getWritableDatabase().insertWithOnConflict(CUSTOM_LOCATIONS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public class PlaceAccess {

        /**
         * null when no place has this id.
         */
        public Place getPlaceById(String id) {
            Cursor cursor = getReadableDatabase().query(PLACES_TABLE, new String[]{ID, CENTER_LATITUDE, CENTER_LONGITUDE},
                    ID + " = ?", new String[]{id}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // The centre coordinates are stored as REAL and read back as float, the
                    // precision that Place holds.
                    return new Place(cursor.getString(0), cursor.getFloat(1), cursor.getFloat(2));
                }
                return null;
            } finally {
                cursor.close();
            }
        }

        public void addPlace(Place place) {
            ContentValues values = new ContentValues();
            values.put(ID, place.getId());
            values.put(CENTER_LATITUDE, place.getCenterLatitude());
            values.put(CENTER_LONGITUDE, place.getCenterLongitude());
            // Replaces any place stored under the same id.
            getWritableDatabase().insertWithOnConflict(PLACES_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
