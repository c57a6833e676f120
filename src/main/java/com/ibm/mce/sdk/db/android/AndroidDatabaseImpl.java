/*
 * Supplies the Android-native database backend: createOpenHelper returns an
 * AndroidDatabaseOpenHelperWrapper for the given name, version and lifecycle listener. The class
 * reports itself as available for any context and as not supporting encryption.
 */
package com.ibm.mce.sdk.db.android;

import android.content.Context;

import com.ibm.mce.sdk.api.db.SdkDatabaseImpl;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;

/**
 * 
 * Class for accessing database implementation on Android platform.
 * This class contains the Android-specific implementation of 
 * the {@link com.ibm.mce.sdk.api.db.SdkDatabaseImpl SdkDatabaseImpl} interface.
 *
 */
public class AndroidDatabaseImpl implements SdkDatabaseImpl
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    @Override
    public SdkDatabaseOpenHelper createOpenHelper(Context context, String name, int version,
            SdkDatabaseOpenHelper.LifeCycleListener listener)
    {
        // Each call builds a new helper; nothing is cached here, so two calls with the same name
        // give two helpers over one database file.
        return new AndroidDatabaseOpenHelperWrapper(context, name, version, listener);
    }

    @Override
    public boolean isAvailable(Context context)
    {
        // Returns true regardless of the context passed.
        return true;
    }

    /**
     * Always false, so databases opened through this class are plain SQLite files.
     */
    @Override
    public boolean isEncryptionSupported()
    {
        return false;
    }
}
