// Stands in for io.requery.android.database.sqlite.SQLiteDatabase (requery's sqlite-android, which no
// registry here serves): the members that com.obnora.gcmjs2 calls, handed on to android.database.sqlite.
package io.requery.android.database.sqlite;

import android.database.Cursor;
import android.database.SQLException;

/**
 * Each call goes to the platform's android.database.sqlite, so the system SQLite runs, not the
 * SQLite build that requery's library bundles.
 */
public final class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** The flags have the same values as android.database.sqlite.SQLiteDatabase's. */
	public static SQLiteDatabase openDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
	}

	public boolean enableWriteAheadLogging() {
		return db.enableWriteAheadLogging();
	}

	public void execSQL(String sql) throws SQLException {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) throws SQLException {
		db.execSQL(sql, bindArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public SQLiteStatement compileStatement(String sql) throws SQLException {
		return new SQLiteStatement(db.compileStatement(sql));
	}

	public void beginTransactionNonExclusive() {
		db.beginTransactionNonExclusive();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void close() {
		db.close();
	}
}
