package com.ibm.mce.sdk.db.custom;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;
import com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder;

import org.sqlite.database.sqlite.SQLiteQueryBuilder;

/**
 * This class implements the <b>SdkDatabaseQueryBuilder</b> interface, for a database that is implemented not
 * in the operating system (android), but internally within the SDK (sqliteX).
 * 
 * @hide
 */
public class CustomSqliteQueryBuilderWrapper implements SdkDatabaseQueryBuilder {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright IBM Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$
	
	protected SQLiteQueryBuilder source;
	
	/**
	 * This constructor constructs an object from the corresponding base class <b>SQLiteQueryBuilder</b>.
	 * <p>
	 * The class is a wrapper around that query builder, and uses its implementation methods of the
	 * interface to implement itself.
	 */
	public CustomSqliteQueryBuilderWrapper()
	{
		// Each wrapper owns its own builder. The tables and distinct flag set on it apply to every
		// later query through this instance.
		source = new SQLiteQueryBuilder();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder#setDistinct(boolean)
	 */
	@Override
	public void setDistinct(boolean distinct) {
		source.setDistinct(distinct);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder#getTables()
	 */
	@Override
	public String getTables() {
		return source.getTables();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder#setTables(java.lang.String)
	 */
	@Override
	public void setTables(String table) {
		source.setTables(table);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder#query(com.ibm.mce.sdk.api.db.SdkDatabase, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public SdkDatabaseCursor query(SdkDatabase db, String[] projectionIn,
			String selection, String[] selectionArgs, String groupBy,
			String having, String sortOrder) {
		// The cast requires db to come from this package's wrappers. Any other SdkDatabase
		// implementation throws ClassCastException.
		return CustomSqliteDatabaseCursorWrapper.createCursorWrapper(source.query(((CustomSqliteDatabaseWrapper)db).getSource(), projectionIn, selection, selectionArgs, groupBy, having, sortOrder));
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder#query(com.ibm.mce.sdk.api.db.SdkDatabase, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public SdkDatabaseCursor query(SdkDatabase db, String[] projectionIn,
			String selection, String[] selectionArgs, String groupBy,
			String having, String sortOrder, String limit) {
		// This matches the query above with a limit added. The same cast rule applies to db.
		return CustomSqliteDatabaseCursorWrapper.createCursorWrapper(source.query(((CustomSqliteDatabaseWrapper)db).getSource(), projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit));
	}
}
