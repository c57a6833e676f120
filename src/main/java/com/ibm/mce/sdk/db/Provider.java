/*
 * Exposes the SDK's four tables, events plus the registration, attribute and location-event
 * queues, through a ContentProvider. Its authority is the app's package name plus ".MCE_PROVIDER".
 * onCreate builds the URI data and the static URI matcher. Each data call maps the matched URI to
 * a table name and lazily gets the open helper from DbAdapter. It then opens a writable database
 * through a wrapper that yields null instead of throwing, runs the operation and notifies
 * observers. Without a database, delete and update return 0 and insert and query return null. URIs
 * the matcher doesn't know are generally rejected with UnsupportedOperationException.
 */
package com.ibm.mce.sdk.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseException;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder;
import com.ibm.mce.sdk.util.Logger;

import java.util.Arrays;

public class Provider extends ContentProvider {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5725E28, 5725S01, 5725I03\n© Copyright Acme Inc. 2015, ${YEAR}.\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Acme Inc.\n\n";

    public static class ContentUriData {
        private static final String authoritySuffix = ".MCE_PROVIDER";
        private final String authority;

        public ContentUriData(Context context) {
            authority = context.getPackageName() + authoritySuffix;
        }

        /**
         * Package-private; used when registering patterns with the matcher.
         */
        String getAuthority() {
            return authority;
        }
        
        public Uri getRegistrationTasksContentURI() {
            return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + REGISTRATION_TASKS_URI_POSTFIX);
        }

        public Uri getAttributesTasksContentURI() {
            return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + MCE_ATTRIBUTES_TASKS_URI_POSTFIX);
        }

        Uri getEventsTasksContentURI() {
            return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + EVENTS_TASKS_URI_POSTFIX);
        }

        public Uri getEventsContentURI() {
            return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + EVENTS_URI_POSTFIX);
        }

        public Uri getLocationEventsContentURI() {
            return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + LOCATION_EVENTS_URI_POSTFIX);
        }

    }

    private static final String EVENTS_TASKS_URI_POSTFIX = "eventsTasks";
    private static final String EVENTS_URI_POSTFIX = "events";
    /**
     * In a UriMatcher pattern "#" matches one numeric path segment, so this accepts URIs such as
     * events/42.
     */
    private static final String EVENTS_ID_URI_POSTFIX = "events/#";
    private static final String MCE_ATTRIBUTES_TASKS_URI_POSTFIX = "attributes";
    private static final String REGISTRATION_TASKS_URI_POSTFIX = "registrations";
    private static final String LOCATION_EVENTS_URI_POSTFIX = "locationEvents";

    /**
     * Codes returned by MATCHER; they only need to differ from each other and from NO_MATCH.
     */
    private static final int EVENTS = 100;
    private static final int EVENTS_ID = 101;
    private static final int MCE_ATTRIBUTES_TASKS = 400;
    private static final int REGISTRATION_TASKS = 300;
    private static final int LOCATION_EVENTS_TASKS = 500;

    private static final String TAG = "Provider";

    /**
     * Static and null until onCreate runs setupUriMatcher, which rebuilds it from this instance's
     * authority; every operation below depends on it.
     */
    private static UriMatcher MATCHER;

    /**
     * uriData must exist before this runs, which onCreate ensures by creating it first.
     */
    void setupUriMatcher() {

        MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // EVENTS QUEUE

        MATCHER.addURI(uriData.getAuthority(), EVENTS_URI_POSTFIX, EVENTS);

        MATCHER.addURI(uriData.getAuthority(), EVENTS_ID_URI_POSTFIX, EVENTS_ID);

        MATCHER.addURI(uriData.getAuthority(), REGISTRATION_TASKS_URI_POSTFIX, REGISTRATION_TASKS);

        MATCHER.addURI(uriData.getAuthority(), MCE_ATTRIBUTES_TASKS_URI_POSTFIX, MCE_ATTRIBUTES_TASKS);

        MATCHER.addURI(uriData.getAuthority(), LOCATION_EVENTS_URI_POSTFIX, LOCATION_EVENTS_TASKS);

    }

    private ContentUriData uriData;
    private SdkDatabaseOpenHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        String table;

        // May stay null when DbAdapter has no implementation yet; the fail-safe method then tries
        // again.
        if (dbHelper == null) {
            dbHelper = DbAdapter.getHelper(getContext());
        }

        int count = 0;

        // The table is chosen before any database work, so an unknown URI throws even when the
        // database is unreachable.
        switch (MATCHER.match(uri))
        {
            case EVENTS:
                table = "events";
                break;

            case REGISTRATION_TASKS:
                table = "RegistrationQueue";
                break;

            case MCE_ATTRIBUTES_TASKS:
                table = "MCEAttributesQueue";
                break;
                
            case LOCATION_EVENTS_TASKS:
                table = "LocationEventsQueue";
                break;
                
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        SdkDatabase db = getFailSafeWritableDatabase(dbHelper);
        if (db != null) {
            count = db.delete(table, selection, selectionArgs);
            // Observers of the request URI are notified after every delete that reached the
            // database, including one that removed no rows.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Directory types describe collections and the item type a single event row. EVENTS_ID is
        // recognized only here; the data methods don't list it.
        switch (MATCHER.match(uri)) {
            case EVENTS:
                return "vnd.ibm.mce.cursor.dir/events";

            case EVENTS_ID:
                return "vnd.ibm.mce.cursor.item/events";

            case REGISTRATION_TASKS:
                return "vnd.ibm.mce.cursor.dir/registrations";

            case MCE_ATTRIBUTES_TASKS:
                return "vnd.ibm.mce.cursor.dir/attributes";

            case LOCATION_EVENTS_TASKS:
                return "vnd.ibm.mce.cursor.dir/locationEvents";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (dbHelper == null) {
            dbHelper = DbAdapter.getHelper(getContext());
        }

        Logger.d(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

        long id;
        Uri resultUri, baseUri = null;

        // The base URI for the result is picked first. The second switch does the insert and
        // rejects unmatched URIs, but only once a database was obtained.
        int match = MATCHER.match(uri);
        switch (match) {
            case EVENTS:
                baseUri = uriData.getEventsContentURI();
                break;

            case REGISTRATION_TASKS:
                baseUri = uriData.getRegistrationTasksContentURI();
                break;

            case MCE_ATTRIBUTES_TASKS:
                baseUri = uriData.getAttributesTasksContentURI();
                break;

            case LOCATION_EVENTS_TASKS:
                baseUri = uriData.getLocationEventsContentURI();
                break;
        }

        SdkDatabase db = getFailSafeWritableDatabase(dbHelper);
        if (db != null) {
            switch (match) {
                case EVENTS:
                    id = db.insert("events", null, values);
                    break;

                case REGISTRATION_TASKS:
                    id = db.insert("RegistrationQueue", null, values);
                    break;

                case MCE_ATTRIBUTES_TASKS:
                    id = db.insert("MCEAttributesQueue", null, values);
                    break;

                case LOCATION_EVENTS_TASKS:
                    id = db.insert("LocationEventsQueue", null, values);
                    break;

                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);

            }

            // A row id above zero is appended to the base URI, so row 42 in events yields
            // …/events/42, and observers of that row URI are notified. Otherwise the
            // SdkDatabaseException escapes unchecked, since insert declares no exceptions.
            if (id > 0) {
                resultUri = ContentUris.withAppendedId(baseUri, id);
                getContext().getContentResolver().notifyChange(resultUri, null);

                return resultUri;
            }

            throw new SdkDatabaseException("Failed to insert row into " + uri);

        }

        // Reached only when no writable database could be opened.
        return null;
    }

    @Override
    public boolean onCreate() {

        // The authority needs getContext(), so URI data and the matcher are built here rather than
        // in a constructor.
        uriData = new ContentUriData(getContext());

        setupUriMatcher();
        return true;

    }

    @Override
    public Cursor query(Uri uri, String[] proj, String selection, String[] selectionArgs, String sortOrder) {
        if (dbHelper == null) {
            dbHelper = DbAdapter.getHelper(getContext());
        }

        Logger.d(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(proj) + ")");

        // Without a database implementation there is no database to query
        if (dbHelper == null) {
            return null;
        }

        SdkDatabaseQueryBuilder queryBuilder = dbHelper.createQueryBuilder();

        switch (MATCHER.match(uri)) {

            case EVENTS:
                queryBuilder.setTables("events");
                break;

            case REGISTRATION_TASKS:
                queryBuilder.setTables("RegistrationQueue");
                break;

            case MCE_ATTRIBUTES_TASKS:
                queryBuilder.setTables("MCEAttributesQueue");
                break;

            case LOCATION_EVENTS_TASKS:
                queryBuilder.setTables("LocationEventsQueue");
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        SdkDatabase db = getFailSafeWritableDatabase(dbHelper);
        if (db != null) {
            // Group-by and having are passed as null. The cursor is tied to the request URI so it
            // can react to later notifyChange calls on it.
            Cursor cursor = queryBuilder.query(db, proj, selection, selectionArgs, null, null, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;

        if (dbHelper == null) {
            dbHelper = DbAdapter.getHelper(getContext());
        }

        Logger.d(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");

        int count = 0;

        switch (MATCHER.match(uri)) {
            case EVENTS:
                table = "events";
                break;

            case REGISTRATION_TASKS:
                table = "RegistrationQueue";
                break;

            case MCE_ATTRIBUTES_TASKS:
                table = "MCEAttributesQueue";
                break;

            case LOCATION_EVENTS_TASKS:
                table = "LocationEventsQueue";
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        SdkDatabase db = getFailSafeWritableDatabase(dbHelper);
        if (db != null) {
            count = db.update(table, values, selection, selectionArgs);
            // As in delete, observers are notified whenever the database was reached, whatever the
            // row count.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * The helper may be null when DbAdapter had no implementation earlier. It is fetched again
     * here but only for this call, since the field is not assigned. Any exception from opening is
     * logged and turned into null.
     */
    private SdkDatabase getFailSafeWritableDatabase(SdkDatabaseOpenHelper helper) {
        if (helper == null) {
            helper = DbAdapter.getHelper(getContext());
        }

        // Returns null instead of throwing when the database can't be opened
        if (helper != null) {
            try {
                return helper.getWritableDatabase();
            } catch (Exception e) {
                Logger.e(TAG, "Error while getting writableDataBase");
            }
        }

        return null;
    }
}
