/*
 * Shares one SQLite connection across the process with a reference count: get opens the database
 * on the first call, naming the file from the db.ver app property, and each later get reuses it,
 * while release decrements the count and closes the file when it reaches zero. Both are
 * synchronized on the class, so the three static fields change together. exec, queryString and
 * queryObjects work on a handle from get, log any failure with its SQL text and rethrow it as an
 * android SQLException.
 */
package com.obnora.gcmjs2;

import android.database.Cursor;
import android.database.SQLException;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiProperties;

public class HopaDatabase {

    private static final boolean LOG_REF_COUNT = false;
    private static final int NO_LOCALIZED_COLLATORS = 16;
    /**
     * Open handle shared by every caller; null whenever the count is zero or the last open failed.
     */
    private static SQLiteDatabase _s_db = null;
    /**
     * Built once from db.ver and then kept, so a changed property only takes effect in a new
     * process.
     */
    private static String _s_dbName = null;
    /**
     * Number of get calls not yet matched by a release; callers must pair them exactly or the file
     * stays open or closes under another user.
     */
    private static int _s_dbUseCount = 0;

    // Call get and don't forget to call release later to close the database
    public static synchronized SQLiteDatabase get(String from_func) {

        // If for some reason the used count is negative, it means some earlier code did something wrong.
        if (_s_dbUseCount < 0) {
            Sync.loge("Database: get - negative ref=" + _s_dbUseCount);
        }
        if (_s_dbUseCount > 0 && _s_db == null) {
            Sync.loge("Database: get - db is closed while ref=" + _s_dbUseCount); // db should be open
        }
        if (_s_dbUseCount == 0 && _s_db != null) {
            Sync.loge("Database: get - db is open while ref=" + _s_dbUseCount); // db should be closed
        }

        // Only the first user opens the file; later calls just share the handle that is already
        // open.
        if (_s_dbUseCount == 0) {

            if (_s_dbName == null) {
                TiProperties appProperties = TiApplication.getAppPropertiesStatic(null);
                if (appProperties == null) {
                    Sync.loge("Database: get - init failed to get app properties");
                    return null;
                } else {
                    String dbVer = appProperties.getString("db.ver", null);
                    if (dbVer == null) {
                        Sync.loge("Database: get - init database version is not set in the preferences");
                        return null;
                    }
                    // For a db.ver of "7" the file name becomes hdb.core.7.
                    _s_dbName = "hdb.core." + dbVer;
                }
            }

            // getDatabasePath only locates the app's database directory here; no file named DB is
            // opened.
            File f = TiApplication.getInstance().getDatabasePath("DB"); // Got the path to the db - find the directory and the name we'll use
            File dir = f.getParentFile(); // Get parent directory
            File db = new File(dir, _s_dbName); // Put our database name in same directory
            try {
                // open flags include no localized collators - Requery does not support localized comparators
                _s_db = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, 536870930);
                _s_db.enableWriteAheadLogging();
                _s_db.execSQL("PRAGMA read_uncommitted=1");
                _s_db.execSQL("PRAGMA temp_store=2");
                _s_db.execSQL("PRAGMA synchronous=NORMAL");
            } catch (Throwable ex) {
                Sync.loge("Database: get - failed to open database - " + ex.getMessage());
                // Closes a half-set-up handle so the next get retries the open from scratch, with
                // the count still zero.
                if (_s_db != null) {
                    try {
                        _s_db.close();
                    } catch (Throwable closeEx) {
                        Sync.loge("Database: get - failed to close database - " + closeEx.getMessage());
                    }
                    _s_db = null;
                }
                return null;
            }
        }

        // A failed open has already returned, so this guard only stops counting when the count was
        // positive but the handle was lost.
        if (_s_db != null) {
            _s_dbUseCount += 1;
        }
        return _s_db;
    }

    // Call release once on database object returned by get. When ref is 0, the database object is also closed in release
    public static synchronized void release(String from_func) {

        if (_s_db == null) {
            Sync.loge("Database: release - database is already closed, reference count: " + _s_dbUseCount);
            _s_dbUseCount = 0;
            return;
        }

        // A release without a matching get is logged and clamped at zero instead of going
        // negative.
        if (_s_dbUseCount <= 0) {
            Sync.loge("Database: release - reference count error: " + _s_dbUseCount);
            _s_dbUseCount = 0;
        }
        else {
            _s_dbUseCount -= 1;
        }

        // Closing and nulling the handle here is what lets the next get reopen the file.
        if (_s_dbUseCount == 0) {
            try {
                _s_db.close();
            } catch (Throwable ex) {
                Sync.loge("Database: release - failed to close database - " + ex.getMessage());
            }
            _s_db = null;
        }
    }

    // Execute given SQL language expression
    public static void exec(SQLiteDatabase db, String expr, Object[] bindArgs) throws SQLException {
        try {
            db.execSQL(expr, bindArgs);
        }
        catch (Throwable ex) {
            Sync.loge("Database: Failed to execute: " + expr + " - " + ex.getMessage(), ex);
            // Rethrowing as SQLException gives callers one checked type, whatever the driver
            // threw.
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    public static String queryString(SQLiteDatabase db, String query, String[] selectionArgs) throws SQLException {

        try {
            String result = null;
            Cursor cursor = db.rawQuery(query, selectionArgs);
            if (cursor != null) {
                try {
                    // Only the first column of the first row is read; no rows, or a NULL there,
                    // yields null.
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        }
        catch (Throwable ex) {
            Sync.loge("Database: Failed to query: " + query + " - " + ex.getMessage(), ex);
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    public static Object[] queryObjects(SQLiteDatabase db, String query, String[] selectionArgs) throws SQLException {

        try {
            Cursor cursor = db.rawQuery(query, selectionArgs);
            Object[] row = null;
            if (cursor != null) {
                try {
                if (cursor.moveToFirst()) {
                    // Values are boxed by their stored type: a row of REAL, INTEGER and TEXT
                    // columns gives {Float, Integer, String}.
                    int n = cursor.getColumnCount();
                    row = new Object[n];
                    for (int i=0; i<n; i++) {
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_FLOAT:
                                row[i] = cursor.getFloat(i);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row[i] = cursor.getInt(i);
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                row[i] = cursor.getString(i);
                                break;
                            // Blobs and NULLs both become null, so callers cannot tell them apart.
                            default: // FIELD_TYPE_BLOB, FIELD_TYPE_NULL
                                row[i] = null;
                        }
                    }
                }
                } finally {
                    cursor.close();
                }
            }
            // A null result means the query returned no rows.
            return row;
        }
        catch (Throwable ex) {
            Sync.loge("Database: Failed to query: " + query + " - " + ex.getMessage(), ex);
            throw new SQLException(ex.getMessage(), ex);
        }
    }
}
