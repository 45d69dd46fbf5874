// Stands in for io.requery.android.database.sqlite.SQLiteStatement (requery's sqlite-android, which no
// registry here serves): the members that com.obnora.gcmjs2 calls, handed on to android.database.sqlite.
package io.requery.android.database.sqlite;

public final class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	public void bindLong(int index, long value) {
		statement.bindLong(index, value);
	}

	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	public void clearBindings() {
		statement.clearBindings();
	}

	public long executeInsert() {
		return statement.executeInsert();
	}

	public int executeUpdateDelete() {
		return statement.executeUpdateDelete();
	}

	public void close() {
		statement.close();
	}
}
