/*
 * Opens the SDK's SQLite database through Android's SQLiteOpenHelper and hands database instances
 * out wrapped as SdkDatabase. BaseDatabaseHelper forwards the platform's onCreate and onUpgrade
 * callbacks to an SdkDatabaseOpenHelper.LifeCycleListener, after wrapping the raw database.
 * onConfigure and onDowngrade keep the platform defaults. DatabaseHelper fixes the file name and
 * version, and supplies a listener that creates the event, registration, attribute and location
 * task tables, and rebuilds tables on upgrade. Each getWritableDatabase or getReadableDatabase
 * call builds a fresh wrapper around the helper's database.
 */
package com.ibm.mce.sdk.db.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder;
import com.ibm.mce.sdk.attributes.AttributesTasksTable;
import com.ibm.mce.sdk.events.EventsTable;
import com.ibm.mce.sdk.location.LocationEventsTasksTable;
import com.ibm.mce.sdk.registration.RegistrationTasksTable;
import com.ibm.mce.sdk.util.Logger;

/**
 * 
 * Wrapper class around Android's {@link android.database.sqlite.SQLiteOpenHelper <code>SQLiteOpenHelper</code>} class.
 * This class is used as a helper class to manage the application database.
 * See <code>SQLiteOpenHelper</code> API documentation for details.
 *
 */
public class AndroidDatabaseOpenHelperWrapper implements SdkDatabaseOpenHelper
{ 
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    /**
     * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade on the listener runs at the
     * first getWritableDatabase or getReadableDatabase call, not here.
     */
    public AndroidDatabaseOpenHelperWrapper(Context context, String name, int version,
            SdkDatabaseOpenHelper.LifeCycleListener databaseHelperLifeCycleListener)
    {
        source  = new BaseDatabaseHelper(context, name, version, databaseHelperLifeCycleListener);
    }

    @Override
    public SdkDatabase getWritableDatabase()
    {
        return AndroidDatabaseWrapper.createDatabaseWrapper(source.getWritableDatabase());
    }

    @Override
    public SdkDatabase getReadableDatabase()
    {
        return AndroidDatabaseWrapper.createDatabaseWrapper(source.getReadableDatabase());
    }

    /**
     * Android transactions nest and stay open on that connection until ended, so every call must
     * be matched by an endTransaction.
     */
    @Override
    public void beginTransaction()
    {
        source.getReadableDatabase().beginTransaction();
    }

    @Override
    public void endTransaction()
    {
        source.getWritableDatabase().endTransaction();
    }

    /**
     * Synchronized so that two threads cannot close the helper at the same time; this closes any
     * database the helper has open.
     */
    @Override
    public synchronized void close()
    {
        source.close();
    }

    /**
     * Returns a new builder each time, so table and distinct settings never leak between queries.
     */
    @Override
    public SdkDatabaseQueryBuilder createQueryBuilder()
    {
        return new AndroidDatabaseQueryBuilderWrapper();
    }

    public static class BaseDatabaseHelper extends SQLiteOpenHelper{
        protected SdkDatabaseOpenHelper.LifeCycleListener databaseHelperLifeCycleListener;

        public BaseDatabaseHelper(Context context, String name, int version, SdkDatabaseOpenHelper.LifeCycleListener databaseHelperLifeCycleListener)
        {
            // The null cursor factory makes SQLite use its default cursors, which
            // AndroidDatabaseCursorWrapper then wraps.
            super(context, name, null, version);
            this.databaseHelperLifeCycleListener = databaseHelperLifeCycleListener;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The platform calls this once, when the file has no schema version yet, inside a
            // transaction it manages itself.
            databaseHelperLifeCycleListener.onCreate(AndroidDatabaseWrapper.createDatabaseWrapper(db));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Called when the stored version is lower than the version given to the constructor;
            // the listener gets both numbers.
            databaseHelperLifeCycleListener.onUpgrade(AndroidDatabaseWrapper.createDatabaseWrapper(db), oldVersion, newVersion);
        }

        /**
         * The listener's onConfigure and onDowngrade are never called from this helper; only the
         * platform behaviour applies.
         */
        @Override
        public void onConfigure(SQLiteDatabase db)
        {
            super.onConfigure(db);
        }

        /**
         * The default SQLiteOpenHelper behaviour throws SQLiteException, so opening a file whose
         * stored version is higher than the requested one fails.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            super.onDowngrade(db, oldVersion, newVersion);
        }

    }

    public static class DatabaseHelper extends AndroidDatabaseOpenHelperWrapper
    { 

        /* Database information **/
        private static final String DATABASE_NAME = "mce3x";
        /**
         * Raising this makes the platform call onUpgrade on existing installs; for example, a file
         * stored at 1 opened with 2 leads to onUpgrade(db, 1, 2).
         */
        private static final int DATABASE_VERSION = 2;
        private static final String TAG = "DbAdapter";


        /**
         * Constructor
         * @param context
         */
        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, DATABASE_VERSION, new SdkDatabaseOpenHelper.LifeCycleListener() {
                @Override
                public void onCreate(SdkDatabase db)
                {
                    Logger.d(TAG, "Creating database");
                    // Creates the four tables one after another in the same database; a failure in
                    // any of them aborts the platform's creation transaction.
                    new EventsTable().onCreate(db);
                    new RegistrationTasksTable().onCreate(db);
                    new AttributesTasksTable().onCreate(db);
                    new LocationEventsTasksTable().onCreate(db);
                }

                @Override
                public void onUpgrade(SdkDatabase db, int oldVersion, int newVersion)
                {
                    Logger.w(TAG,
                            "Upgrading database from version " + oldVersion + " to " + newVersion
                                    + ", which will destroy all old data");
                    // The table upgrades run first, and onCreate then runs for all four tables.
                    // Only three tables get an onUpgrade call here.
                    new EventsTable().onUpgrade(db, oldVersion, newVersion);
                    new RegistrationTasksTable().onUpgrade(db, oldVersion, newVersion);
                    new AttributesTasksTable().onUpgrade(db, oldVersion, newVersion);
                    onCreate(db);
                }

                // These are empty, and BaseDatabaseHelper never calls them anyway.
                @Override
                public void onConfigure(SdkDatabase db) {}

                @Override
                public void onDowngrade(SdkDatabase db, int oldVersion, int newVersion) {}
            });
        }
    }

    /**
     * Typed as SQLiteOpenHelper but always built as BaseDatabaseHelper by the constructor.
     */
    protected SQLiteOpenHelper source;
 
}
