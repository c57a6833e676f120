/*
 * Adapts an Android Cursor to the SDK's SdkDatabaseCursor interface by forwarding calls to the
 * wrapped cursor kept in source. createCursorWrapper picks a class by the running API level. At M
 * or above, the wrapper also forwards setExtras and getNotificationUri. At KitKat up to M, it
 * forwards getNotificationUri only. Below KitKat, getNotificationUri returns null and setExtras
 * does nothing. FieldTypes exposes Cursor's column type constants through one shared instance, so
 * callers can read getType results without touching Cursor directly.
 */
package com.ibm.mce.sdk.db.android;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.ibm.mce.sdk.api.db.SdkDatabaseCursor;

/**
 * 
 * Internal wrapper class around Android's {@link android.database.Cursor <code>Cursor</code>} class.
 * See <code>Cursor</code> API documentation for details.
 */

public class AndroidDatabaseCursorWrapper implements SdkDatabaseCursor
{
   public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";


    /**
     * Keeps the given cursor rather than copying it, so close, deactivate and requery on this
     * wrapper act on that same cursor.
     */
    public AndroidDatabaseCursorWrapper(Cursor source)
    {
        this.source = source;
    }

    @Override
    public int getCount()
    {
        return source.getCount();
    }

    @Override
    public int getPosition()
    {
        return source.getPosition();
    }

    @Override
    public boolean move(int offset)
    {
        return source.move(offset);
    }

    @Override
    public boolean moveToPosition(int position)
    {
        return source.moveToPosition(position);
    }

    @Override
    public boolean moveToFirst()
    {
        return source.moveToFirst();
    }

    @Override
    public boolean moveToLast()
    {
        return source.moveToLast();
    }

    @Override
    public boolean moveToNext()
    {
        return source.moveToNext();
    }

    @Override
    public boolean moveToPrevious()
    {
        return source.moveToPrevious();
    }

    @Override
    public boolean isFirst()
    {
        return source.isFirst();
    }

    @Override
    public boolean isLast()
    {
        return source.isLast();
    }

    @Override
    public boolean isBeforeFirst()
    {
        return source.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast()
    {
        return source.isAfterLast();
    }

    @Override
    public int getColumnIndex(String columnName)
    {
        return source.getColumnIndex(columnName);
    }

    /**
     * Unlike getColumnIndex, which returns -1 for an unknown name, the Android cursor throws
     * IllegalArgumentException here.
     */
    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException
    {
        return source.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int index)
    {
        return source.getColumnName(index);
    }

    @Override
    public String[] getColumnNames()
    {
        return source.getColumnNames();
    }

    @Override
    public int getColumnCount()
    {
        return source.getColumnCount();
    }

    @Override
    public byte[] getBlob(int index)
    {
        return source.getBlob(index);
    }

    @Override
    public String getString(int index)
    {
        return source.getString(index);
    }

    @Override
    public void copyStringToBuffer(int index, CharArrayBuffer buffer)
    {
        source.copyStringToBuffer(index, buffer);
    }

    @Override
    public int getInt(int index)
    {
        return source.getInt(index);
    }

    @Override
    public long getLong(int index)
    {
        return source.getLong(index);
    }

    @Override
    public float getFloat(int index)
    {
        return source.getFloat(index);
    }

    @Override
    public double getDouble(int index)
    {
        return source.getDouble(index);
    }

    /**
     * Returns one of Cursor's FIELD_TYPE constants; compare it with the values from getFieldTypes
     * rather than with literals.
     */
    @Override
    public int getType(int index)
    {
        return source.getType(index);
    }

    @Override
    public boolean isNull(int index)
    {
        return source.isNull(index);
    }

    @Override
    public void deactivate()
    {
        source.deactivate();
    }

    @Override
    public boolean requery()
    {
        return source.requery();
    }

    @Override
    public void close()
    {
        source.close();
    }

    @Override
    public boolean isClosed()
    {
        return source.isClosed();
    }

    @Override
    public void registerContentObserver(ContentObserver observer)
    {
        source.registerContentObserver(observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer)
    {
        source.unregisterContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        source.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        source.unregisterDataSetObserver(observer);
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri)
    {
        source.setNotificationUri(cr, uri);
    }

    @Override
    public boolean getWantsAllOnMoveCalls()
    {
        return source.getWantsAllOnMoveCalls();
    }

    @Override
    public Bundle getExtras()
    {
        return source.getExtras();
    }

    @Override
    public Bundle respond(Bundle extras)
    {
        return source.respond(extras);
    }

    /**
     * Cursor.getNotificationUri exists only from API 19, so the base class used below KitKat
     * returns null and the KitKat and M subclasses override it.
     */
    @Override
    public Uri getNotificationUri()
    {
        return null;
    }

    @Override
    public short getShort(int columnIndex) {
        return source.getShort(columnIndex);
    }

    /**
     * Cursor.setExtras needs API 23, so below M the extras passed here are dropped; only
     * AndroidMOrAboveDatabaseCursorWrapper forwards them.
     */
    @Override
    public void setExtras(Bundle extras)
    {

    }

    /**
     * Every wrapper returns the same static FIELD_TYPES instance, which holds no state.
     */
    @Override
    public SdkDatabaseCursor.FieldTypes getFieldTypes()
    {
        return FIELD_TYPES;
    }

    /**
     * Maps the SDK's type questions onto Cursor's constants: if getType(i) equals
     * getIntegerFieldType(), column i holds an integer in the current row.
     */
    public static class FieldTypes implements SdkDatabaseCursor.FieldTypes
    {

        @Override
        public int getIntegerFieldType()
        {
            return Cursor.FIELD_TYPE_INTEGER;
        }

        @Override
        public int getFloatFieldType()
        {
            return Cursor.FIELD_TYPE_FLOAT;
        }

        @Override
        public int getStringFieldType()
        {
            return Cursor.FIELD_TYPE_STRING;
        }

    }

    /**
     * Chooses the wrapper by SDK_INT. For example, API 21 is below M but not below KitKat, so it
     * gets KitKatOrAboveDatabaseCursorWrapper; API 16 gets this base class.
     */
    static SdkDatabaseCursor createCursorWrapper(Cursor source)
    {
        // M is tested before KitKat because every M device also passes the KitKat test; reversing
        // the order would never reach the M branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return new AndroidMOrAboveDatabaseCursorWrapper(source);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            return new KitKatOrAboveDatabaseCursorWrapper(source);
        }
        else
        {
            return new AndroidDatabaseCursorWrapper(source);
        }
    }

    /**
     * Adds only getNotificationUri forwarding, which is safe from API 19; setExtras stays the
     * inherited no-op.
     */
    static class KitKatOrAboveDatabaseCursorWrapper extends AndroidDatabaseCursorWrapper
    {

        public KitKatOrAboveDatabaseCursorWrapper(Cursor source)
        {
            super(source);
        }

        @Override
        public Uri getNotificationUri()
        {
            return source.getNotificationUri();
        }

    }

    /**
     * Forwards both getNotificationUri and setExtras, since both exist on Cursor from API 23.
     */
    static class AndroidMOrAboveDatabaseCursorWrapper extends AndroidDatabaseCursorWrapper
    {

        public AndroidMOrAboveDatabaseCursorWrapper(Cursor source)
        {
            super(source);
        }

        @Override
        public Uri getNotificationUri()
        {
            return source.getNotificationUri();
        }

        @Override
        public void setExtras(Bundle args){
            this.source.setExtras(args);
        }
    }

    /**
     * Shared by all wrappers and subclasses through getFieldTypes; it has no fields, so sharing it
     * needs no locking.
     */
    protected static final SdkDatabaseCursor.FieldTypes FIELD_TYPES = new FieldTypes();
	/**
	 * Protected so the API-level subclasses can call methods the base class must not reach on
	 * older devices.
	 */
	protected Cursor source;

}
