/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteQueryBuilder of the SQLite Android bindings
 * (sqliteX), which are not served. Only the members the SDK calls; each is handed on to the
 * platform's android.database.sqlite.SQLiteQueryBuilder.
 */
package org.sqlite.database.sqlite;

import android.database.Cursor;

public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setDistinct(boolean distinct) {
        builder.setDistinct(distinct);
    }

    public String getTables() {
        return builder.getTables();
    }

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        return builder.query(db.getPlatformDatabase(), projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder, String limit) {
        return builder.query(db.getPlatformDatabase(), projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}
