/*
 * Adapts SQLiteQueryBuilder to SdkDatabaseQueryBuilder. Table and distinct settings live in the
 * wrapped builder. Each query runs against the raw SQLiteDatabase taken from an
 * AndroidDatabaseWrapper, and the resulting cursor is wrapped by
 * AndroidDatabaseCursorWrapper.createCursorWrapper.
 */
package com.ibm.mce.sdk.db.android;

import android.database.sqlite.SQLiteQueryBuilder;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;
import com.ibm.mce.sdk.api.db.SdkDatabaseQueryBuilder;

/**
 * 
 * Wrapper class around Android's {@link android.database.sqlite.SQLiteQueryBuilder <code>SQLiteQueryBuilder</code>} class.
 * See <code>SQLiteQueryBuilder</code> API documentation for details.
 */

public class AndroidDatabaseQueryBuilderWrapper implements SdkDatabaseQueryBuilder
{
   public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    public AndroidDatabaseQueryBuilderWrapper()
    {
        // Each wrapper owns its own builder, so settings made through one wrapper do not affect
        // another.
        source = new SQLiteQueryBuilder();
    }

    @Override
    public void setDistinct(boolean distinct)
    {
        source.setDistinct(distinct);
    }

    @Override
    public String getTables()
    {
        return source.getTables();
    }

    @Override
    public void setTables(String tables)
    {
        // Must be called before query; the builder uses this string as the FROM clause.
        source.setTables(tables);
    }

    /**
     * The db argument must be an AndroidDatabaseWrapper; any other SdkDatabase throws
     * ClassCastException at the cast.
     */
    @Override
    public SdkDatabaseCursor query(SdkDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having,
            String sortOrder)
    {
        return AndroidDatabaseCursorWrapper.createCursorWrapper(source.query(((AndroidDatabaseWrapper) db).getSource(), projectionIn, selection, selectionArgs, groupBy, having, sortOrder));
    }

    /**
     * The limit is passed as SQLite's LIMIT clause, for example "10" for ten rows, or "5,10" to
     * skip five rows and take ten.
     */
    @Override
    public SdkDatabaseCursor query(SdkDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder,
            String limit)
    {
        return AndroidDatabaseCursorWrapper.createCursorWrapper(source.query(((AndroidDatabaseWrapper) db).getSource(), projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit));
    }

    protected SQLiteQueryBuilder source;

}
