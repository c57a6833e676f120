package com.ibm.mce.sdk.db.custom;

import android.content.Context;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseException;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder;
import com.ibm.mce.sdk.attributes.AttributesTasksTable;
import com.ibm.mce.sdk.encryption.EncryptionPreferences;
import com.ibm.mce.sdk.events.EventsTable;
import com.ibm.mce.sdk.location.LocationEventsTasksTable;
import com.ibm.mce.sdk.registration.RegistrationTasksTable;
import com.ibm.mce.sdk.util.Logger;

import java.io.File;
import java.io.IOException;

import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * This class, together with its encapsulated class <b>BaseDatabaseHelper</b>, implements the <b>SdkDatabaseOpenHelper</b>
 * interface, for a database that is implemented not in the operating system (android), but internally within the
 * SDK (sqliteX).
 * 
 * @hide
 */
public class CustomSqliteDatabaseOpenHelperWrapper implements SdkDatabaseOpenHelper {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright IBM Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

	private static final String TAG = "DbAdapter"; //$NON-NLS-1$

	protected SQLiteOpenHelper source;

	/**
	 * This constructor constructs an object from the encapsulated class <b>BaseDatabaseHelper</b>.
	 * <p>
	 * The class is a wrapper around that source database helper, and uses its implementation methods of the
	 * interface to implement itself.
	 * 
	 * @param context
	 * 				The Android application context, used to obtain the database file location.
	 * @param name
	 * 				The name of the database in the file system.
	 * @param newVersion
	 * 				The new database version.
	 * @param databaseHelperLifeCycleListener
	 * 				The LifeCycleListener object which will be called to process the database lifecycle.
	 */
	public CustomSqliteDatabaseOpenHelperWrapper(Context context, String name, int newVersion,
			LifeCycleListener databaseHelperLifeCycleListener)
	{
		// Nothing is opened here. The file is opened on the first getWritableDatabase or
		// getReadableDatabase call.
		this.source = new BaseDatabaseHelper(context, name, newVersion, databaseHelperLifeCycleListener);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper#getWritableDatabase()
	 */
	@Override
	public SdkDatabase getWritableDatabase() {
		// Each call makes a new wrapper around the same cached connection. Closing any one of them
		// closes it for all, and the next call opens it again.
		return CustomSqliteDatabaseWrapper.createDatabaseWrapper(source.getWritableDatabase());
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper#getReadableDatabase()
	 */
	@Override
	public SdkDatabase getReadableDatabase() {
		return CustomSqliteDatabaseWrapper.createDatabaseWrapper(source.getReadableDatabase());
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper#beginTransaction()
	 */
	@Override
	public void beginTransaction() {
		// This uses the same connection as endTransaction, because getReadableDatabase returns
		// getWritableDatabase.
		source
				.getReadableDatabase()
				.beginTransaction();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper#endTransaction()
	 */
	@Override
	public void endTransaction() {
		source.getWritableDatabase().endTransaction();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper#close()
	 */
	@Override
	public synchronized void close()
	{
		this.source.close();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper#createQueryBuilder()
	 */
	@Override
	public SdkDatabaseQueryBuilder createQueryBuilder() {
		// Each call returns a new builder, so settings such as tables and distinct do not leak
		// between callers.
		return new CustomSqliteQueryBuilderWrapper();
	}
	
	
	/**
	 * This encapsulated class extends the sqliteX <b>SQLiteOpenHelper</b> class and is wrapped by
	 * <b>CustomSqliteDatabaseOpenHelperWrapper</b>.
	 */
	public static class BaseDatabaseHelper extends SQLiteOpenHelper {

		protected Context context;
		
		protected File dbFile;

		/**
		 * The cached connection. It stays null until an open succeeds and is dropped again once
		 * found closed.
		 */
		protected org.sqlite.database.sqlite.SQLiteDatabase db;

		/**
		 * This is true only while initiateDatabase runs.
		 */
		protected boolean initializing;
		
		protected int newVersion;
		
		protected LifeCycleListener databaseHelperLifeCycleListener;
		
		/**
		 * This constructor constructs an object from the <b>corresponding</b> base class <b>SQLiteOpenHelper</b>.
		 * 
		 * @param context
		 * 				The Android application context, used to obtain the database file location.
		 * @param name
		 * 				The name of the database in the file system.
		 * @param newVersion
		 * 				The new database version.
		 * @param databaseHelperLifeCycleListener
		 * 				The LifeCycleListener object which will be called to process the database lifecycle.
		 */
		public BaseDatabaseHelper(Context context, String name, int newVersion,
				LifeCycleListener databaseHelperLifeCycleListener) {
			super(context, name, null, newVersion);
			this.context = context;
			this.databaseHelperLifeCycleListener = databaseHelperLifeCycleListener;
			// The name is resolved inside the app's database directory, so it must be a file name,
			// not a path.
			dbFile = context.getDatabasePath(name);
			this.newVersion = newVersion;
		}

		/* (non-Javadoc)
		 * @see org.sqlite.database.sqlite.SQLiteOpenHelper#onCreate(org.sqlite.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(org.sqlite.database.sqlite.SQLiteDatabase db) {
			// The wrapper shares the connection that is still being set up. A listener that closes
			// it closes that connection.
			databaseHelperLifeCycleListener
					.onCreate(CustomSqliteDatabaseWrapper.createDatabaseWrapper(db));
		}

		/* (non-Javadoc)
		 * @see org.sqlite.database.sqlite.SQLiteOpenHelper#onUpgrade(org.sqlite.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(org.sqlite.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
			databaseHelperLifeCycleListener
					.onUpgrade(CustomSqliteDatabaseWrapper.createDatabaseWrapper(db), oldVersion, newVersion);
		}

		/* (non-Javadoc)
		 * @see org.sqlite.database.sqlite.SQLiteOpenHelper#getWritableDatabase()
		 */
		@Override
		public synchronized org.sqlite.database.sqlite.SQLiteDatabase getWritableDatabase() {
			if (db != null) {
				if (!db.isOpen()) {
					db = null;
				} else {
					return db;
				}
			}
			// Synchronized methods are reentrant. Without this guard, a listener callback that
			// asks this helper for a database during setup would start a nested open.
			if (initializing) {
				throw new IllegalStateException(
						"getDatabase called recursively"); //$NON-NLS-1$
			}
			// The first failure attempts to delete the database file, so the retry starts from an
			// empty file and runs onCreate. If the retry also fails, its failure is thrown.
			try {
				return initiateDatabase();
			} catch (Exception ex) {
				try {
					Logger.e(TAG,
							"Failed to initiate database for 1st time", ex); //$NON-NLS-1$
					return initiateDatabase();
				} catch (Exception ex1) {
					throw new SdkDatabaseException("Failed to open database", ex1); //$NON-NLS-1$
				}
			}
		}
		
		// Internal use only
		private org.sqlite.database.sqlite.SQLiteDatabase initiateDatabase() {
			// This is always null here, because getWritableDatabase returns early while the cache
			// is open and clears it otherwise.
			org.sqlite.database.sqlite.SQLiteDatabase db = this.db;
			boolean dbExists = false;
			
			try {
				initializing = true;

				try {
					// Existence is read before openOrCreateDatabase creates the file. This makes
					// !dbExists true only for a file created by this call.
					dbExists = dbFile.exists();
					db = openOrCreateDatabase();
				} catch (SQLiteException e) {
					throw new SdkDatabaseException(
							"Failed to open database", e); //$NON-NLS-1$
				}

				// This runs before the listener's onConfigure and before any query on db,
				// getVersion included.
				EncryptionManager.getInstance(context).onDatabaseConfigure(db, !dbExists);

				databaseHelperLifeCycleListener
						.onConfigure(CustomSqliteDatabaseWrapper.createDatabaseWrapper(db));

				// New file: version 0, so onCreate runs, then version becomes 2. Stored 1 with
				// version 2: onUpgrade(1, 2). Stored 3: onDowngrade(3, 2).
				final int version = db.getVersion();
				if (version != newVersion) {
					// The callbacks and setVersion share one transaction. If a callback throws,
					// endTransaction runs without setTransactionSuccessful, so the stored version
					// stays as it was.
					db.beginTransaction();
					try {
						if (version == 0 || version == newVersion) {
							onCreate(db);
						} else {
							if (version > newVersion) {
								databaseHelperLifeCycleListener.onDowngrade(
										CustomSqliteDatabaseWrapper
												.createDatabaseWrapper(db),
										version, newVersion);
							} else {
								databaseHelperLifeCycleListener.onUpgrade(
										CustomSqliteDatabaseWrapper
												.createDatabaseWrapper(db),
										version, newVersion);
							}
						}
						db.setVersion(newVersion);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}

				// The connection is cached only after every step succeeded. The finally block
				// closes it whenever it was not cached.
				this.db = db;
				return this.db;
			} catch (Throwable e) {
				// Remove the failed database (and its encryption key) so the next attempt starts clean
				try {
					// A fresh connection is opened for cleanup because the one above may never
					// have opened. openOrCreateDatabase recreates the file if it is missing.
					org.sqlite.database.sqlite.SQLiteDatabase failedDb = openOrCreateDatabase();
					SdkDatabase failedDbWrapper = CustomSqliteDatabaseWrapper
							.createDatabaseWrapper(failedDb);
					if (EncryptionPreferences.isDatabaseEncrypted(context)) {
						final File dbFile = new File(failedDb.getPath());
						EncryptionManager.getInstance(context).clear(
								dbFile.getName());
					}
					// delete closes failedDb before removing the file.
					failedDbWrapper.delete();
				} catch (Exception ex) {
					// Cleanup errors are only logged, so the original failure is what gets
					// rethrown.
					Logger.d(TAG,
							"Failed to clear database after failure", //$NON-NLS-1$
							ex);
				}
				throw e;
			} finally {
				// This is reset on every exit so that a later call can try again.
				initializing = false;
				if (db != null && db != this.db) {
					db.close();
				}
			}
		}
		
		/**
		 * Closes the cached connection, which this helper opens itself rather than the base class.
		 */
		@Override
		public synchronized void close() {
			if (db != null) {
				db.close();
				db = null;
			}
		}

		/* (non-Javadoc)
		 * @see org.sqlite.database.sqlite.SQLiteOpenHelper#getReadableDatabase()
		 */
		@Override
		public org.sqlite.database.sqlite.SQLiteDatabase getReadableDatabase() {
			// Reads and writes share one read-write connection; a read-only connection is never
			// opened.
			return getWritableDatabase();
		}
		
		// Internal use only
		private org.sqlite.database.sqlite.SQLiteDatabase openOrCreateDatabase() {
			// openDatabase is called with OPEN_READWRITE only, without CREATE_IF_NECESSARY, so the
			// file must exist first.
			if (!dbFile.exists()) {
				// createNewFile throws IOException when the directory is missing, so the parent
				// directory is made first.
				if (!dbFile.getParentFile().exists())
					dbFile.getParentFile().mkdirs();
				try {
					dbFile.createNewFile();
					Logger.d(TAG, "Created db file: " //$NON-NLS-1$
							+ dbFile.getAbsolutePath());
				} catch (IOException e) {
					throw new SdkDatabaseException(
							"Failed to create db file", e); //$NON-NLS-1$
				}
			}
			return org.sqlite.database.sqlite.SQLiteDatabase.openDatabase(
					dbFile.getAbsolutePath(), null,
					org.sqlite.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
		}
		
	}

	/**
	 * Open helper for the SDK database holding the events, registration, attributes and location events tasks tables.
	 */
	public static class DatabaseHelper extends CustomSqliteDatabaseOpenHelperWrapper {

		// Database name
		private static final String DATABASE_NAME = "mce3x"; //$NON-NLS-1$
		// Database version
		private static final int DATABASE_VERSION = 2;

		/**
		 * Constructor
		 */
		public DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION makes the next open run onUpgrade with the stored and new
			// versions.
			super(context, DATABASE_NAME, DATABASE_VERSION, new LifeCycleListener() {
				@Override
				public void onCreate(SdkDatabase db) {
					Logger.d(TAG, "Creating database"); //$NON-NLS-1$
					new EventsTable().onCreate(db);
					new RegistrationTasksTable().onCreate(db);
					new AttributesTasksTable().onCreate(db);
					new LocationEventsTasksTable().onCreate(db);
				}

				@Override
				public void onUpgrade(SdkDatabase db, int oldVersion, int newVersion) {
					Logger.w(TAG, "Upgrading database from version " + oldVersion //$NON-NLS-1$
							+ " to " + newVersion + ", which will destroy all old data"); //$NON-NLS-1$ //$NON-NLS-2$
					// The tables are recreated by onCreate after their upgrades, inside the
					// transaction that initiateDatabase opened.
					new EventsTable().onUpgrade(db, oldVersion, newVersion);
					new RegistrationTasksTable().onUpgrade(db, oldVersion, newVersion);
					new AttributesTasksTable().onUpgrade(db, oldVersion, newVersion);
					onCreate(db);
				}

				@Override
				public void onConfigure(SdkDatabase db) {

				}

				// Nothing is done on a downgrade, yet initiateDatabase still stores the lower
				// version afterwards.
				@Override
				public void onDowngrade(SdkDatabase db, int oldVersion, int newVersion) {
				}
			});
		}
	}
}
