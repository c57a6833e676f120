/*
 * Supplies one process-wide database implementation and open helper, both created lazily under the
 * class lock. The implementation class name comes from SDK preferences and is instantiated by
 * reflection. AndroidDatabaseImpl replaces it when the chosen one reports itself unavailable. The
 * helper is then opened with a fixed name and version and a lifecycle callback that creates the
 * event, registration, attribute and location-event tables. isDbAvailable also checks that this
 * app's content provider can be reached, and deleteDatabase empties and removes a database file by
 * path.
 */
package com.ibm.mce.sdk.db;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseException;
import com.ibm.mce.sdk.api.db.SdkDatabaseImpl;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.attributes.AttributesTasksTable;
import com.ibm.mce.sdk.db.android.AndroidDatabaseImpl;
import com.ibm.mce.sdk.encryption.EncryptionPreferences;
import com.ibm.mce.sdk.events.EventsTable;
import com.ibm.mce.sdk.location.LocationEventsTasksTable;
import com.ibm.mce.sdk.registration.RegistrationTasksTable;
import com.ibm.mce.sdk.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DbAdapter
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5725E28, 5725S01, 5725I03\n© Copyright Acme Inc. 2015, ${YEAR}.\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Acme Inc.\n\n";

    /**
     * Table lifecycle hooks handed to the open helper; configure and downgrade do nothing.
     */
    private static class DbOpenHelperCallback implements SdkDatabaseOpenHelper.LifeCycleListener
    {
    
        @Override
        public void onCreate(SdkDatabase db)
        {
            Logger.d(TAG, "Creating database");
            
            new EventsTable().onCreate(db);
            new RegistrationTasksTable().onCreate(db);
            new AttributesTasksTable().onCreate(db);
            new LocationEventsTasksTable().onCreate(db);
        }

        @Override
        public void onUpgrade(SdkDatabase db, int oldVersion, int newVersion)
        {
            Logger.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

            new EventsTable().onUpgrade(db, oldVersion, newVersion);
            new RegistrationTasksTable().onUpgrade(db, oldVersion, newVersion);
            new AttributesTasksTable().onUpgrade(db, oldVersion, newVersion);
            
            // After the table upgrades, onCreate runs again, so all four table creators run
            // against the upgraded database.
            onCreate(db);
        }
        
        @Override
        public void onConfigure(SdkDatabase db)
        {
        }
        
        @Override
        public void onDowngrade(SdkDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    private static final String TAG = "DbAdapter";

    /**
     * Both cached statics stay null while no implementation can be made, so getHelper and
     * getDatabaseImpl try again on each call until one succeeds.
     */
    private static SdkDatabaseOpenHelper instance;

    private static SdkDatabaseImpl sdkDatabaseImplInstance;

    public static final String DATABASE_NAME = "mce3x";

    public static final int DATABASE_VERSION = 2;

    public static boolean isDbAvailable(Context context)
    {
        try {
            SdkDatabaseOpenHelper helper = DbAdapter.getHelper(context);

            if (helper == null) {
                return false;
            }

            // Acquiring a client for the events URI shows a provider is registered under this
            // package's authority. It is released at once, and any exception counts as
            // unavailable.
            Provider.ContentUriData contentUriData = new Provider.ContentUriData(context);
            Uri uri = contentUriData.getEventsContentURI();

            ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
            if (client == null) {
                return false;
            }
            client.release();
            return true;

        } catch (Exception e) {
            Logger.e(TAG, "DB not available", e);
        }
        return false;
    }

    public synchronized static SdkDatabaseOpenHelper getHelper(Context context)
    {
        if (instance == null) {

            SdkDatabaseImpl sdkDbImpl = getDatabaseImpl(context);

            if (sdkDbImpl != null) {
                instance = sdkDbImpl.createOpenHelper(context, DATABASE_NAME, DATABASE_VERSION, new DbOpenHelperCallback());
            }
        }
        
        return instance;
    }
    
    public synchronized static SdkDatabaseImpl getDatabaseImpl(Context context)
    {
        if (sdkDatabaseImplInstance == null) {
            try {
                String sdkDbImplName = SdkPreferences.getDatabaseImpl(context);
                if (sdkDbImplName != null) {
                    // Encryption settings only change the log text here.
                    if (EncryptionPreferences.isDatabaseEncrypted(context)) {
                        Logger.d(TAG, "Using encrypted database impl: " + sdkDbImplName + " , " + 
                            EncryptionPreferences.getEncryptionImpl(context) + ", " + EncryptionPreferences.getKeyGeneratorImpl(context));
                    } else {
                        Logger.d(TAG, "Using database impl: " + sdkDbImplName);
                    }
                    // Reflection needs a public no-argument constructor. A missing class, a failed
                    // construction or a class that is not an SdkDatabaseImpl is caught below and
                    // logged, leaving the cached value null.
                    sdkDatabaseImplInstance = (SdkDatabaseImpl) Class.forName(sdkDbImplName).newInstance();
                    
                    // An implementation that reports itself unavailable for this context is
                    // swapped for the plain Android one.
                    if (!sdkDatabaseImplInstance.isAvailable(context)) {
                        sdkDatabaseImplInstance = new AndroidDatabaseImpl();
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Failed to create database impl", e);
            }
        }
        
        return sdkDatabaseImplInstance;
    }

    public static SdkDatabase getSQLiteDb(Context context) throws SdkDatabaseException {
        return getHelper(context).getWritableDatabase();
    }

    public static void deleteDatabase(String dbPath)
    {
        File f = new File(dbPath);
        Logger.d(TAG, "Database clear: " + f.getAbsolutePath());
        if (f.exists()) {
            try {
                // Opening a FileWriter without append truncates the file to zero bytes, so its
                // contents are gone even if delete() then fails.
                new PrintWriter(new FileWriter(f)).close();
            } catch (IOException e) {
                Logger.d(TAG, "Clear error", e);
            }
            
            f.delete();
        } else {
            Logger.d(TAG, f.getAbsolutePath() + " is already gone");
        }
    }

    private DbAdapter()
    {
    }
}
