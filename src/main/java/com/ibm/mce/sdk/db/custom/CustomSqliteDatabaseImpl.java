package com.ibm.mce.sdk.db.custom;

import android.content.Context;

import com.ibm.mce.sdk.api.db.SdkDatabaseException;
import com.ibm.mce.sdk.api.db.SdkDatabaseImpl;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.util.Logger;

/**
 * This class implements the <b>SdkDatabaseImpl</b> interface, for a database that is implemented not
 * in the operating system (android), but internally within the SDK (sqliteX).
 * 
 * @hide
 */
public class CustomSqliteDatabaseImpl implements SdkDatabaseImpl {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright IBM Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

	private static final String TAG = "CustomSqliteDatabaseImpl"; //$NON-NLS-1$
	
	/**
	 * This is set only by the static block. It is true only when both the class lookup and the
	 * native load succeeded.
	 */
	private static boolean libraryLoaded = false;

	/*
	 * Loads the sqliteX native library when the class is first accessed. A failure is only logged,
	 * so the class still loads and callers can check the result through isAvailable().
	 */
	static {
		try {
			// The lookup checks that the Java classes of sqliteX are present before the native
			// part is loaded. A missing class ends up in the Throwable branch and leaves
			// libraryLoaded false.
			Class.forName("org.sqlite.database.sqlite.SQLiteDatabase"); 
			System.loadLibrary("sqliteX"); //$NON-NLS-1$
			
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			Logger.e(TAG, "Failed to load sqliteX library", e); //$NON-NLS-1$
		} catch (Throwable e) {
			Logger.e(TAG, "Failed to load sqliteX library", e); //$NON-NLS-1$
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseImpl#isEncryptionSupported()
	 */
	@Override
	public boolean isEncryptionSupported() {
		// This reports true whether or not the library loaded. Use isAvailable to learn whether
		// the database can be used.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseImpl#isAvailable(android.content.Context)
	 */
	@Override
	public boolean isAvailable(Context context) {
		return libraryLoaded;
	}

	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseImpl#createOpenHelper(android.content.Context, java.lang.String, int, com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper.LifeCycleListener)
	 */
	@Override
	public SdkDatabaseOpenHelper createOpenHelper(Context context, String name,
			int version, SdkDatabaseOpenHelper.LifeCycleListener lifeCycleListener) {
		// Callers that skip isAvailable get an SdkDatabaseException here instead of a link error
		// later.
		if (!libraryLoaded) {
			throw new SdkDatabaseException("sqliteX library not loaded"); //$NON-NLS-1$
		}
		return new CustomSqliteDatabaseOpenHelperWrapper(context, name, version, lifeCycleListener);
	}
}
