/*
 * Supplies open helpers for one SQLite implementation and reports whether it can run on this
 * device and whether it supports encryption. The listener given to createOpenHelper receives the
 * database's lifecycle calls.
 */
package com.ibm.mce.sdk.api.db;

import android.content.Context;

/**
 * A database implementation, named in the SDK configuration and created by reflection: it needs
 * a public constructor without arguments.
 */
public interface SdkDatabaseImpl
{
    SdkDatabaseOpenHelper createOpenHelper(Context context, String name, int version, SdkDatabaseOpenHelper.LifeCycleListener listener);

    boolean isAvailable(Context context);

    boolean isEncryptionSupported();
}
