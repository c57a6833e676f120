/*
 * Exercises the SDK content Provider through the ContentResolver against both database
 * implementations, the platform one and the custom SQLite one. It also checks how DbAdapter picks
 * an implementation, falls back from one, or fails to make one. writeReadUpdateDelete runs the
 * same insert, sorted query, update and delete cycle on four queue URIs from
 * Provider.ContentUriData. The version tests write a stored schema version through the raw
 * database, reopen through DbTestSupport and check that the open upgraded or downgraded it. Each
 * test starts from cleared singletons and closes the connection afterwards.
 */
package com.ibm.mce.sdk.db;

import static com.ibm.mce.sdk.db.DbTestSupport.configuration;
import static com.ibm.mce.sdk.db.DbTestSupport.context;
import static com.ibm.mce.sdk.db.DbTestSupport.count;
import static com.ibm.mce.sdk.db.DbTestSupport.reopen;
import static com.ibm.mce.sdk.db.DbTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.ibm.mce.sdk.api.db.SdkDatabaseImpl;
import com.ibm.mce.sdk.api.db.SdkDatabaseOpenHelper;
import com.ibm.mce.sdk.db.android.AndroidDatabaseImpl;
import com.ibm.mce.sdk.db.android.AndroidDatabaseOpenHelperWrapper;
import com.ibm.mce.sdk.db.custom.CustomSqliteDatabaseCursorWrapper;
import com.ibm.mce.sdk.db.custom.CustomSqliteDatabaseImpl;
import com.ibm.mce.sdk.db.custom.CustomSqliteDatabaseOpenHelperWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private static final String ANDROID = AndroidDatabaseImpl.class.getName();
    private static final String CUSTOM = CustomSqliteDatabaseImpl.class.getName();

    private Context context;
    private ContentResolver resolver;
    private Provider.ContentUriData uris;

    @Before
    public void setUp() {
        DbTestSupport.forgetSingletons();
        context = context();
        resolver = context.getContentResolver();
        uris = new Provider.ContentUriData(context);
    }

    @After
    public void tearDown() {
        DbTestSupport.closeDatabase();
    }

    @Test
    public void rowsThroughAndroidImpl() {
        start(configuration(ANDROID));
        writeReadUpdateDelete();
        // The helper's type shows which implementation the configuration chose.
        assertTrue(DbAdapter.getHelper(context) instanceof AndroidDatabaseOpenHelperWrapper);
        assertTrue(DbAdapter.isDbAvailable(context));
    }

    @Test
    public void rowsThroughCustomImplSurviveReopen() {
        start(configuration(CUSTOM));
        assertTrue(new CustomSqliteDatabaseImpl().isAvailable(context));
        writeReadUpdateDelete();
        assertTrue(DbAdapter.getHelper(context) instanceof CustomSqliteDatabaseOpenHelperWrapper);
        // A cursor returned through the resolver still has the custom implementation's wrapper
        // type.
        try (Cursor cursor = resolver.query(uris.getEventsContentURI(), null, null, null, null)) {
            assertTrue(cursor instanceof CustomSqliteDatabaseCursorWrapper);
        }

        reopen();
        // After a reopen, the schema version equals DATABASE_VERSION and the single row the cycle
        // left in each queue is still there.
        assertEquals(DbAdapter.DATABASE_VERSION, DbAdapter.getSQLiteDb(context).getVersion());
        assertEquals(1, count("events"));
        assertEquals(1, count("LocationEventsQueue"));
    }

    /**
     * Two rows into each queue, read back sorted, one updated and the other deleted.
     */
    private void writeReadUpdateDelete() {
        for (Uri uri : new Uri[] {uris.getEventsContentURI(), uris.getRegistrationTasksContentURI(),
                uris.getAttributesTasksContentURI(), uris.getLocationEventsContentURI()}) {
            Uri first = resolver.insert(uri, json("b"));
            // Ids start at 1 in every table, which needs each queue to be empty when the cycle
            // begins.
            assertEquals(1, ContentUris.parseId(first));
            assertEquals(2, ContentUris.parseId(resolver.insert(uri, json("a"))));
            // Sorted by json ascending, "a" (id 2) comes first even though it was inserted second.
            try (Cursor cursor = resolver.query(uri, null, null, null, "json ASC")) {
                assertEquals(2, cursor.getCount());
                cursor.moveToFirst();
                assertEquals("a", cursor.getString(cursor.getColumnIndex("json")));
                assertEquals(2, cursor.getShort(cursor.getColumnIndex("_id")));
            }
            // The update turns "b" into "c" and the delete removes "a", so exactly one row, "c",
            // is left in each queue.
            assertEquals(1, resolver.update(uri, json("c"), "json = ?", new String[] {"b"}));
            assertEquals(1, resolver.delete(uri, "json = ?", new String[] {"a"}));
            try (Cursor cursor = resolver.query(uri, new String[] {"json"}, null, null, null)) {
                assertEquals(1, cursor.getCount());
                cursor.moveToFirst();
                assertEquals("c", cursor.getString(0));
            }
        }
    }

    /**
     * Inserts straight into the table through DbAdapter, without going through the provider.
     */
    private static void insert(String table) {
        DbAdapter.getSQLiteDb(context()).insert(table, null, json("a"));
    }

    private static ContentValues json(String value) {
        ContentValues values = new ContentValues();
        values.put("json", value);
        return values;
    }

    @Test
    public void typesAndUnknownUri() {
        start(configuration(ANDROID));
        assertEquals("vnd.ibm.mce.cursor.dir/events", resolver.getType(uris.getEventsContentURI()));
        // An id appended to the events URI has the item type.
        assertEquals("vnd.ibm.mce.cursor.item/events", resolver.getType(Uri.withAppendedPath(uris.getEventsContentURI(), "7")));
        assertEquals("vnd.ibm.mce.cursor.dir/registrations", resolver.getType(uris.getRegistrationTasksContentURI()));
        assertEquals("vnd.ibm.mce.cursor.dir/attributes", resolver.getType(uris.getAttributesTasksContentURI()));
        assertEquals("vnd.ibm.mce.cursor.dir/locationEvents", resolver.getType(uris.getLocationEventsContentURI()));

        // The same item URI is refused for insert, query, update and delete, which accept only
        // table URIs, and a path one segment deeper has no type at all; each throws
        // UnsupportedOperationException.
        Uri unknown = Uri.withAppendedPath(uris.getEventsContentURI(), "7");
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, json("a")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(unknown, json("a"), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.getType(Uri.withAppendedPath(unknown, "x")));
    }

    @Test
    public void missingImplClassGivesNoDatabase() {
        // A class name that cannot be loaded leaves no implementation and no helper, and the
        // provider then returns null for insert and query instead of throwing.
        start(configuration("com.ibm.mce.sdk.db.NoSuchDatabaseImpl"));
        assertNull(DbAdapter.getDatabaseImpl(context));
        assertNull(DbAdapter.getHelper(context));
        assertFalse(DbAdapter.isDbAvailable(context));
        assertNull(resolver.insert(uris.getEventsContentURI(), json("a")));
        assertNull(resolver.query(uris.getEventsContentURI(), null, null, null, null));
    }

    @Test
    public void unavailableImplFallsBackToAndroid() {
        // An implementation whose isAvailable returns false is replaced by the platform one.
        start(configuration(UnavailableDatabaseImpl.class.getName()));
        assertTrue(DbAdapter.getDatabaseImpl(context) instanceof AndroidDatabaseImpl);
    }

    /**
     * Public and static so the SDK can create it from its name; it differs from the custom
     * implementation only in isAvailable.
     */
    public static class UnavailableDatabaseImpl extends CustomSqliteDatabaseImpl {
        @Override
        public boolean isAvailable(Context context) {
            return false;
        }
    }

    @Test
    public void olderStoredVersionUpgradesEachImpl() {
        for (String impl : new String[] {ANDROID, CUSTOM}) {
            // Deleted first, so each implementation starts on a new file rather than the one the
            // previous pass left.
            context.deleteDatabase(DbAdapter.DATABASE_NAME);
            start(configuration(impl));
            insert("events");
            insert("LocationEventsQueue");
            // Stored version 1 is older than DATABASE_VERSION, so the reopen upgrades.
            DbAdapter.getSQLiteDb(context).setVersion(1);
            reopen();

            assertEquals(impl, DbAdapter.DATABASE_VERSION, DbAdapter.getSQLiteDb(context).getVersion());
            // The upgrade from version 1 empties events but keeps the row in LocationEventsQueue.
            assertEquals(impl, 0, count("events"));
            assertEquals(impl, 1, count("LocationEventsQueue"));
            // Closes and forgets before the next implementation starts.
            reopen();
        }
    }

    @Test
    public void newerStoredVersionDowngradesCustomAndIsRefusedByAndroid() {
        start(configuration(CUSTOM));
        insert("events");
        // Version 3 is newer than the code's version.
        DbAdapter.getSQLiteDb(context).setVersion(3);
        reopen();
        // The custom implementation downgrades to DATABASE_VERSION and keeps the row.
        assertEquals(DbAdapter.DATABASE_VERSION, DbAdapter.getSQLiteDb(context).getVersion());
        assertEquals(1, count("events"));

        DbAdapter.getSQLiteDb(context).setVersion(3);
        reopen();
        start(configuration(ANDROID));
        // The platform helper refuses a stored version newer than its own, so the open throws
        // SQLiteException.
        assertThrows(SQLiteException.class, () -> DbAdapter.getSQLiteDb(context));
    }
}
