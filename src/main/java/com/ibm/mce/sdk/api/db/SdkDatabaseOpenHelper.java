/*
 * Matches SQLiteOpenHelper: getting a database opens it, the LifeCycleListener creates or migrates
 * its schema, and createQueryBuilder gives a builder over it.
 */
package com.ibm.mce.sdk.api.db;

/**
 * Opens an SDK database and creates or upgrades it through its LifeCycleListener.
 */
public interface SdkDatabaseOpenHelper
{
    SdkDatabase getWritableDatabase();

    SdkDatabase getReadableDatabase();

    void beginTransaction();

    void endTransaction();

    void close();

    SdkDatabaseQueryBuilder createQueryBuilder();

    /**
     * Called as the database is opened.
     */
    interface LifeCycleListener
    {
        void onCreate(SdkDatabase db);

        /**
         * Receives the stored and requested versions, e.g. 2 and 3 when version 3 is opened over a
         * version 2 file.
         */
        void onUpgrade(SdkDatabase db, int oldVersion, int newVersion);

        void onConfigure(SdkDatabase db);

        void onDowngrade(SdkDatabase db, int oldVersion, int newVersion);
    }
}
