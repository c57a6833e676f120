/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteException of the SQLite Android bindings (sqliteX),
 * which are not served. SQLiteDatabase.openDatabase turns the platform's SQLiteException into it.
 */
package org.sqlite.database.sqlite;

/**
 * Lacks the bindings' no-argument and message-only constructors.
 */
public class SQLiteException extends RuntimeException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
