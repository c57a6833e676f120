package com.ibm.mce.sdk.db.custom;

import android.content.ContentValues;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;
import com.ibm.mce.sdk.db.DbAdapter;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * This class implements the <b>SdkDatabase</b> interface, for a database that is implemented not
 * in the operating system (android), but internally within the SDK (sqliteX).
 * 
 * @hide
 */
public class CustomSqliteDatabaseWrapper implements SdkDatabase {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright IBM Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

	/**
	 * The connection may be shared with other wrappers and with the open helper's cache.
	 */
	protected SQLiteDatabase source;
	
	/**
	 * This constructor creates an instance of the class using a <b>SQLiteDatabase</b> object that has 
	 * already been constructed.
	 * <p>
	 * The class is a wrapper around that source <b>SQLiteDatabase</b> object, and uses its implementation 
	 * methods of the interface to implement itself.
	 * 
	 * @param source
	 *            A SQLiteDatabase object created by an underlying SQLite database library. 
	 */
	public CustomSqliteDatabaseWrapper(SQLiteDatabase source)
	{
		this.source = source;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#beginTransaction()
	 */
	@Override
	public void beginTransaction() {
		source.beginTransaction();
	}		
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#endTransaction()
	 */
	@Override
	public void endTransaction() {
		source.endTransaction();
	}		
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#setTransactionSuccessful()
	 */
	@Override
	public void setTransactionSuccessful() {
		source.setTransactionSuccessful();
	}		
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#getVersion()
	 */
	@Override
	public int getVersion() {
		return source.getVersion();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#setVersion(int)
	 */
	@Override
	public void setVersion(int version) {
		source.setVersion(version);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#query(java.lang.String, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public SdkDatabaseCursor query(String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		// Every cursor passes through createCursorWrapper, which picks the class by API level.
		return CustomSqliteDatabaseCursorWrapper.createCursorWrapper(source.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#rawQuery(java.lang.String, java.lang.String[])
	 */
	@Override
	public SdkDatabaseCursor rawQuery(String sql, String[] selectionArgs) {
		return CustomSqliteDatabaseCursorWrapper.createCursorWrapper(source.rawQuery(sql, selectionArgs));
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#insert(java.lang.String, java.lang.String, android.content.ContentValues)
	 */
	@Override
	public long insert(String table, String nullColumnHack,
			ContentValues values) {
		return source.insert(table, nullColumnHack, values);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#delete(java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		return source.delete(table, whereClause, whereArgs);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#update(java.lang.String, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		return source.update(table, values, whereClause, whereArgs);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#execSQL(java.lang.String)
	 */
	@Override
	public void execSQL(String sql) {
		source.execSQL(sql);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#toString()
	 */
	@Override
	public String toString() {
		return source.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#close()
	 */
	@Override
	public void close() {
		source.close();
	}
	
	/**
	 * Package-private so that the query builder can reach the underlying connection.
	 */
	SQLiteDatabase getSource() {
		return source;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabase#delete()
	 */
	@Override
	public void delete() {
		// The connection is closed first. Afterwards this wrapper, and any other wrapper around
		// the same connection, cannot be used.
		close();
		DbAdapter.deleteDatabase(source.getPath());
	}
	
	/**
	 * A new wrapper is made on every call with no caching. Wrappers around one connection share
	 * its transaction and open state.
	 */
	static SdkDatabase createDatabaseWrapper(SQLiteDatabase source)
	{
		return new CustomSqliteDatabaseWrapper(source);
	}
}
