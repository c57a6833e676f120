/*
 * Extends Android's Cursor with FieldTypes, which gives the getType codes for integer, float and
 * string columns, so callers compare against the implementation's own codes.
 */
package com.ibm.mce.sdk.api.db;

import android.database.Cursor;

/**
 * A cursor over the rows of an SdkDatabase query.
 */
public interface SdkDatabaseCursor extends Cursor
{
    FieldTypes getFieldTypes();

    /**
     * The values that getType returns for each kind of field.
     */
    interface FieldTypes
    {
        int getIntegerFieldType();

        int getFloatFieldType();

        int getStringFieldType();
    }
}
