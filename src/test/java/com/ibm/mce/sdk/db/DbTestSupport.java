/*
 * Static helpers shared by the database tests. They build an SDK configuration that names a
 * database implementation class and start the SDK with it. Through reflection they reset the
 * static singletons, so the next open behaves like the first open in a new process. reopen is the
 * usual way to make the next DbAdapter call read the database and its stored keys afresh.
 */
package com.ibm.mce.sdk.db;

import android.content.Context;

import com.ibm.mce.sdk.api.MceApplication;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.db.custom.EncryptionManager;
import com.ibm.mce.sdk.encryption.AndroidMAndAboveEncryptionAlgorithm;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the SDK with a database configuration and drops the database singletons.
 */
final class DbTestSupport {

    private DbTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static MceSdkConfiguration configuration(String databaseImpl) {
        // Only the database implementation class varies between tests; the app key and sender id
        // are fixed values.
        MceSdkConfiguration configuration = new MceSdkConfiguration("appKey", "senderId");
        configuration.getDatabaseConfiguration().setDatabaseImplClassName(databaseImpl);
        return configuration;
    }

    static void start(MceSdkConfiguration configuration) {
        MceApplication.init(RuntimeEnvironment.getApplication(), configuration);
    }

    /**
     * Forgets the open helper, the implementation and the encryption manager, as a new process
     * would.
     */
    static void forgetSingletons() {
        ReflectionHelpers.setStaticField(DbAdapter.class, "instance", null);
        ReflectionHelpers.setStaticField(DbAdapter.class, "sdkDatabaseImplInstance", null);
        ReflectionHelpers.setStaticField(EncryptionManager.class, "instance", null);
        // The algorithm's static fixedIvBytes is cleared along with the rest, so it is not carried
        // over into the next open.
        ReflectionHelpers.setStaticField(AndroidMAndAboveEncryptionAlgorithm.class, "fixedIvBytes", null);
    }

    /**
     * Closes the open connection, if any.
     */
    static void closeDatabase() {
        SdkDatabaseOpenHelper helper = ReflectionHelpers.getStaticField(DbAdapter.class, "instance");
        if (helper != null) {
            try {
                // getWritableDatabase may open the database just so it can be closed; if the
                // helper cannot open, the exception is swallowed because there is nothing to
                // close.
                helper.getWritableDatabase().close();
            } catch (RuntimeException refused) {
                // nothing was opened
            }
        }
    }

    /**
     * Opens the database if not yet open, closes it and forgets the singletons.
     */
    static void reopen() {
        // The connection is closed before the singletons are dropped, so the next getSQLiteDb
        // opens a new one instead of finding the old helper's.
        DbAdapter.getSQLiteDb(context()).close();
        forgetSingletons();
    }

    static int count(String table) {
        // table is concatenated into the SQL, so callers pass only fixed table names;
        // try-with-resources closes the cursor.
        try (android.database.Cursor cursor = DbAdapter.getSQLiteDb(context()).rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
