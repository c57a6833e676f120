package com.ibm.mce.sdk.db.custom;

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
 * This class, together with its subclasses, implements the <b>SdkDatabaseCursor</b> interface, using
 * a database that is implemented not in the operating system (android), but internally within the
 * SDK (sqliteX).
 * 
 * @hide
 */
public class CustomSqliteDatabaseCursorWrapper implements SdkDatabaseCursor {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright IBM Corp. 2019, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

	/**
	 * The wrapped cursor holds all state, including row position and open or closed status. Moving
	 * or closing this wrapper moves or closes the source.
	 */
	protected Cursor source;
	
	/**
	 * A static singleton filed type object which is returned by the {@link #getFieldTypes()} method.
	 */
	protected static final SdkDatabaseCursor.FieldTypes FIELD_TYPES = new CustomSqliteDatabaseCursorWrapper.FieldTypes();
	
	/**
	 * This constructor creates an instance of the class using a <b>Cursor</b> object that has already 
	 * been constructed.
	 * <p>
	 * The class is a wrapper around that source cursor, and uses its implementation methods of the
	 * interface to implement itself.
	 * 
	 * @param source
	 *            A <b>Cursor</b> object created by an underlying SQLite database library.
	 */
	public CustomSqliteDatabaseCursorWrapper(Cursor source)
	{
		// The source is not checked for null. A null source fails on the first delegated call, not
		// here.
		this.source = source;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getCount()
	 */
	@Override
	public int getCount() {
		return source.getCount();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getPosition()
	 */
	@Override
	public int getPosition() {
		return source.getPosition();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#move(int)
	 */
	@Override
	public boolean move(int offset) {
		return source.move(offset);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#moveToPosition(int)
	 */
	@Override
	public boolean moveToPosition(int position) {
		return source.moveToPosition(position);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#moveToFirst()
	 */
	@Override
	public boolean moveToFirst() {
		return source.moveToFirst();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#moveToLast()
	 */
	@Override
	public boolean moveToLast() {
		return source.moveToLast();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#moveToNext()
	 */
	@Override
	public boolean moveToNext() {
		return source.moveToNext();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#moveToPrevious()
	 */
	@Override
	public boolean moveToPrevious() {
		return source.moveToPrevious();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#isFirst()
	 */
	@Override
	public boolean isFirst() {
		return source.isFirst();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#isLast()
	 */
	@Override
	public boolean isLast() {
		return source.isLast();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#isBeforeFirst()
	 */
	@Override
	public boolean isBeforeFirst() {
		return source.isBeforeFirst();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#isAfterLast()
	 */
	@Override
	public boolean isAfterLast() {
		return source.isAfterLast();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getColumnIndex(java.lang.String)
	 */
	@Override
	public int getColumnIndex(String columnName) {
		return source.getColumnIndex(columnName);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getColumnIndexOrThrow(java.lang.String)
	 */
	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		return source.getColumnIndexOrThrow(columnName);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getColumnName(int)
	 */
	@Override
	public String getColumnName(int columnIndex) {
		return source.getColumnName(columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getColumnNames()
	 */
	@Override
	public String[] getColumnNames() {
		return source.getColumnNames();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return source.getColumnCount();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getBlob(int)
	 */
	@Override
	public byte[] getBlob(int columnIndex) {
		return source.getBlob(columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getString(int)
	 */
	@Override
	public String getString(int columnIndex) {
		return source.getString(columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getShort(int)
	 */
	@Override
	public short getShort(int columnIndex) {
		return source.getShort(columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getInt(int)
	 */
	@Override
	public int getInt(int columnIndex) {
		return source.getInt(columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getLong(int)
	 */
	@Override
	public long getLong(int columnIndex) {
		return source.getLong(columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getFloat(int)
	 */
	@Override
	public float getFloat(int columnIndex) {
		return source.getFloat(columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getDouble(int)
	 */
	@Override
	public double getDouble(int columnIndex) {
		return source.getDouble(columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getType(int)
	 */
	@Override
	public int getType(int columnIndex) {
		return source.getType(columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#isNull(int)
	 */
	@Override
	public boolean isNull(int columnIndex) {
		return source.isNull(columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#deactivate()
	 */
	@Override
	public void deactivate() {
		source.deactivate();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#requery()
	 */
	@Override
	public boolean requery() {
		return source.requery();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#close()
	 */
	@Override
	public void close() {
		// This closes the source cursor. Cursors returned by queries belong to the caller, who
		// must close them.
		source.close();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#isClosed()
	 */
	@Override
	public boolean isClosed() {
		return source.isClosed();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#copyStringToBuffer(int, android.database.CharArrayBuffer)
	 */
	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		source.copyStringToBuffer(columnIndex, buffer);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#registerContentObserver(android.database.ContentObserver)
	 */
	@Override
	public void registerContentObserver(ContentObserver observer) {
		source.registerContentObserver(observer);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#unregisterContentObserver(android.database.ContentObserver)
	 */
	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		source.unregisterContentObserver(observer);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#registerDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		source.registerDataSetObserver(observer);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#unregisterDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		source.unregisterDataSetObserver(observer);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#setNotificationUri(android.content.ContentResolver, android.net.Uri)
	 */
	@Override
	public void setNotificationUri(ContentResolver resolver, Uri uri) {
		source.setNotificationUri(resolver, uri);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getWantsAllOnMoveCalls()
	 */
	@Override
	public boolean getWantsAllOnMoveCalls() {
		return source.getWantsAllOnMoveCalls();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getNotificationUri()
	 */
	@Override
	public Uri getNotificationUri() {
		// Not supported by the base wrapper
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getExtras()
	 */
	@Override
	public Bundle getExtras() {
		return source.getExtras();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#respond(android.os.Bundle)
	 */
	@Override
	public Bundle respond(Bundle extras) {
		return source.respond(extras);
	}

	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor.SdkDatabaseCursor#setExtras(android.os.Bundle) 
	 */
	@Override
	public void setExtras(Bundle extras) {
		// Not supported by the base wrapper
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getFieldTypes()
	 */
	@Override
	public SdkDatabaseCursor.FieldTypes getFieldTypes() {
		// Every wrapper returns the same instance. FieldTypes has no fields, so one object serves
		// all cursors.
		return FIELD_TYPES;
	}
	
	/**
	 * This static method creates an instance of the <b>SdkDatabaseCursor</b> class using a source
	 * cursor that has already been created by the underlying SQLite database library.
	 * <p>
	 * If the API level is 23 or above, it construct an instance of the subclass <b>AndroidMOrAboveDatabaseCursorWrapper</b>.
	 * This class implement the interface along with the methods that are present in API 23 and above.
	 * <p>
	 * If the API level is 19 or above, it constructs an instance of the subclass <b>KitKatOrAboveDatabaseCursorWrapper</b>.
	 * <p>
	 * Otherwise, it constructs an instance of the class <b>CustomSqliteDatabaseCursorWrapper</b> itself.
	 * 
	 * @param source
	 *            A Cursor object created by an underlying SQLite database library.
	 * @return An SdkDatabaseCursor instance.
	 */
	static SdkDatabaseCursor createCursorWrapper(Cursor source) {
		// Cursor methods newer than the device's API level fail when called, so only subclasses
		// chosen here forward them. The base class, used on older devices, returns null from
		// getNotificationUri and ignores setExtras.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return new AndroidMOrAboveDatabaseCursorWrapper(source);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return new KitKatOrAboveDatabaseCursorWrapper(source);
		else
			return new CustomSqliteDatabaseCursorWrapper(source);
	}
	
	/**
	 * This subclass is supposed to be used when the API level is 23 or above.
	 * It extends its super class {@link CustomSqliteDatabaseCursorWrapper} with getNotificationUri() and setExtras() methods.
	 * 
	 * @hide
	 */
	static class AndroidMOrAboveDatabaseCursorWrapper extends CustomSqliteDatabaseCursorWrapper {

		public AndroidMOrAboveDatabaseCursorWrapper(Cursor source) {
			super(source);
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getNotificationUri()
		 */
		@Override
		public Uri getNotificationUri() {
			// Cursor.getNotificationUri exists from API 19. Only the subclasses forward it; the
			// base class answers null.
			return source.getNotificationUri();
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor.SdkDatabaseCursor#setExtras(android.os.Bundle) 
		 */
		@Override
		public void setExtras(Bundle extras) {
			// Cursor.setExtras exists from API 23. The subclass chosen for that level forwards it;
			// the base class drops the bundle.
			source.setExtras(extras);
		}
		
	}
	
	/**
	 * This subclass extends its super class with the getNotificationUri() method.
	 * 
	 * @hide
	 */
	static class KitKatOrAboveDatabaseCursorWrapper extends CustomSqliteDatabaseCursorWrapper {

		/**
		 * This subclass forwards getNotificationUri only. setExtras still falls through to the
		 * base class, which does nothing.
		 */
		public KitKatOrAboveDatabaseCursorWrapper(Cursor source) {
			super(source);
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor#getNotificationUri()
		 */
		@Override
		public Uri getNotificationUri() {
			return source.getNotificationUri();
		}
		
	}
	
	/**
	 * @hide
	 */
	public static class FieldTypes implements SdkDatabaseCursor.FieldTypes {

		/*
		 * (non-Javadoc)
		 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor.FieldTypes#getIntegerFieldType()
		 */
		@Override
		public int getIntegerFieldType() {
			// The codes are Android's Cursor constants, the same ones getType forwards from the
			// source. A result of getType can therefore be compared with these directly.
			return Cursor.FIELD_TYPE_INTEGER;
		}

		/*
		 * (non-Javadoc)
		 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor.FieldTypes#getFloatFieldType()
		 */
		@Override
		public int getFloatFieldType() {
			return Cursor.FIELD_TYPE_FLOAT;
		}

		/*
		 * (non-Javadoc)
		 * @see com.ibm.mce.sdk.api.db.SdkDatabaseCursor.FieldTypes#getStringFieldType()
		 */
		@Override
		public int getStringFieldType() {
			return Cursor.FIELD_TYPE_STRING;
		}
		
	}
}
