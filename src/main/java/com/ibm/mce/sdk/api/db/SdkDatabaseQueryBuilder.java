/*
 * Matches SQLiteQueryBuilder: set the tables and optionally distinct, then query a given
 * SdkDatabase.
 */
package com.ibm.mce.sdk.api.db;

/**
 * Builds queries over the tables of an SdkDatabase.
 */
public interface SdkDatabaseQueryBuilder
{
    void setDistinct(boolean distinct);

    String getTables();

    void setTables(String tables);

    SdkDatabaseCursor query(SdkDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder);

    /**
     * The same as the overload above plus a limit clause, e.g. "10".
     */
    SdkDatabaseCursor query(SdkDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit);
}
