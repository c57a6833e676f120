/*
 * Adapts SQLiteDatabase to SdkDatabase by forwarding calls to the wrapped instance. Cursors from
 * query and rawQuery go through AndroidDatabaseCursorWrapper.createCursorWrapper, so they get the
 * class suited to the API level. delete closes the database, then removes its file through
 * DbAdapter. getSource is package-private, so the query builder can run queries against the raw
 * database.
 */
package com.ibm.mce.sdk.db.android;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ibm.mce.sdk.api.db.SdkDatabase;
import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;
import com.ibm.mce.sdk.db.DbAdapter;

/**
 * 
 * Wrapper class around Android's {@link android.database.sqlite.SQLiteDatabase <code>SQLiteDatabase</code>} class.
 * See <code>SQLiteDatabase</code> API documentation for details.
 *
 */
public class AndroidDatabaseWrapper implements SdkDatabase
{
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";


    public AndroidDatabaseWrapper(SQLiteDatabase source)
    {
        this.source = source;
    }

    @Override
    public void beginTransaction()
    {
        source.beginTransaction();
    }

    @Override
    public void endTransaction()
    {
        source.endTransaction();
    }

    /**
     * Call this between beginTransaction and endTransaction; without it, SQLite rolls the changes
     * back when the transaction ends.
     */
    @Override
    public void setTransactionSuccessful()
    {
        source.setTransactionSuccessful();
    }

    @Override
    public int getVersion()
    {
        return source.getVersion();
    }

    @Override
    public void setVersion(int version)
    {
        source.setVersion(version);
    }

    @Override
    public SdkDatabaseCursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        return AndroidDatabaseCursorWrapper.createCursorWrapper(source.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    @Override
    public SdkDatabaseCursor rawQuery(String sql, String[] selectionArgs)
    {
        return AndroidDatabaseCursorWrapper.createCursorWrapper(source.rawQuery(sql, selectionArgs));
    }

    /**
     * Returns the new row id, or -1 if Android's insert reports an error.
     */
    @Override
    public long insert(String table, String nullColumnHack, ContentValues values)
    {
        return source.insert(table, nullColumnHack, values);
    }

    /**
     * Returns the number of rows removed; Android counts every row when whereClause is null.
     */
    @Override
    public int delete(String table, String whereClause, String[] whereArgs)
    {
        return source.delete(table, whereClause, whereArgs);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        return source.update(table, values, whereClause, whereArgs);
    }

    @Override
    public void execSQL(String sql)
    {
        source.execSQL(sql);
    }

    @Override
    public String toString()
    {
        return source.toString();
    }

    @Override
    public void close()
    {
        source.close();
    }

    /**
     * Closes first, so the file is no longer held open by this connection when DbAdapter deletes
     * it by its path.
     */
    @Override
    public void delete()
    {
        this.close();
        DbAdapter.deleteDatabase(source.getPath());
    }

    /**
     * Package-private, so only classes in this package, such as the query builder, can reach the
     * raw database.
     */
    SQLiteDatabase getSource()
    {
        return source;
    }

    /**
     * Makes a new wrapper on every call; two wrappers can hold the same SQLiteDatabase, so closing
     * one closes it for both.
     */
    static SdkDatabase createDatabaseWrapper(SQLiteDatabase source)
    {
        return new AndroidDatabaseWrapper(source);
    }

    protected SQLiteDatabase source;
}
