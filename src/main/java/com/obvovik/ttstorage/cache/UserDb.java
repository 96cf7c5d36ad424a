/*
 * Wraps the user database for the stores with three entry points: query hands a cursor to a
 * Reader, execute runs a statement, and save updates a row or inserts it. Each entry point opens
 * the database file named by the current session user, does its work, and closes everything in
 * finally blocks. Errors are caught and logged instead of thrown, so callers only see a fallback
 * value or nothing at all.
 */
package com.obvovik.ttstorage.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvovik.ttstorage.constants.AppConfig;
import com.obvovik.utils.Utils.FileUtils;
import com.obvovik.utils.Utils.LogUtils;

/**
 * The signed-in user's database (at AppConfig.userSession.userName) as the stores use it: opened
 * for one call and closed before the call returns, so nothing is held between calls. A failure is
 * logged and gives the caller's fallback.
 */
final class UserDb {
    /**
     * Reader gets the cursor before its first row and must not keep it, because query closes the
     * cursor once read returns.
     */
    interface Reader<T> {
        T read(Cursor c);
    }

    private UserDb() {
    }

    /**
     * openOrCreateDatabase creates the file the first time it is opened. The path is resolved on
     * every call, so a change of userName takes effect on the next call.
     */
    static SQLiteDatabase open() {
        return SQLiteDatabase.openOrCreateDatabase(FileUtils.getDatabasePath(AppConfig.userSession.userName), null);
    }

    /**
     * Runs one query and hands its cursor to reader. On a failure it returns failed, which a reader
     * that fills a list given as failed leaves holding the rows read so far.
     */
    static <T> T query(String sql, String[] args, T failed, Reader<T> reader) {
        // db stays null if open throws, so the outer finally skips close.
        SQLiteDatabase db = null;
        try {
            db = open();
            Cursor c = db.rawQuery(sql, args);
            try {
                // The inner finally closes the cursor even when read throws. The exception then
                // reaches the catch below.
                return reader.read(c);
            } finally {
                c.close();
            }
        } catch (Exception e) {
            // Any exception ends up here, including one thrown by the reader, and the caller gets
            // its fallback.
            LogUtils.logException("tt", e);
            return failed;
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * A failed statement is only logged, together with its SQL, so callers cannot tell whether it
     * ran.
     */
    static void execute(String sql, Object[] args) {
        SQLiteDatabase db = null;
        try {
            db = open();
            db.execSQL(sql, args);
        } catch (Exception e) {
            LogUtils.e("tt", "store fail:" + sql + " " + e.toString());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Updates the row of table whose key column (the last of columns) holds the last value, or
     * inserts one when there is none; columns and values pair up. One save at a time, so two
     * threads saving the same new key insert one row.
     */
    static synchronized void save(String table, String[] columns, Object[] values) {
        // For columns {a, b, id} with values {1, 2, 42}, key is "id", and the lookup uses "42"
        // because the key value is turned into a String.
        String key = columns[columns.length - 1];
        StringBuilder set = new StringBuilder(), names = new StringBuilder(), marks = new StringBuilder();
        // The SET clause leaves out the key column, while the names and marks include every
        // column. For {a, b, id} this gives "[a]=?,[b]=?", "[a],[b],[id]" and "?,?,?".
        for (int i = 0; i < columns.length; i++) {
            String sep = i > 0 ? "," : "";
            if (i < columns.length - 1)
                set.append(sep).append('[').append(columns[i]).append("]=?");
            names.append(sep).append('[').append(columns[i]).append(']');
            marks.append(sep).append('?');
        }
        SQLiteDatabase db = null;
        try {
            db = open();
            Cursor c = db.rawQuery("SELECT [id] FROM [" + table + "] WHERE [" + key + "]=?",
                    new String[] { String.valueOf(values[values.length - 1]) });
            // The cursor is closed right after this check, before any write runs.
            boolean exists = c.moveToNext();
            c.close();
            if (exists) {
                // The UPDATE binds the whole values array. Its first n-1 values fill the SET
                // placeholders and the last fills the WHERE key, which is why the key must be
                // last.
                db.execSQL("UPDATE [" + table + "] SET " + set + " WHERE [" + key + "]=?", values);
            } else {
                db.execSQL("INSERT INTO [" + table + "] (" + names + ") VALUES (" + marks + ")", values);
            }
        } catch (Exception e) {
            LogUtils.e("tt", "save " + table + " fail:" + e.toString());
        } finally {
            if (db != null)
                db.close();
        }
    }
}
