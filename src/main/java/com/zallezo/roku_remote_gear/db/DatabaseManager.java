/*
 * Base class for DAOs, which gets the single device table through a version-1 SQLiteOpenHelper. It
 * gives subclasses the db handle and a quoting helper. Call open() before any query and close()
 * after.
 */
package com.zallezo.roku_remote_gear.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

	private OpenHelper helper;

	protected final String separator = ", ";

	protected SQLiteDatabase db;

	public DatabaseManager(Context context) {
		helper = new OpenHelper(context);
	}

	/**
	 * Wraps text in single quotes and doubles any quote inside, so O'Neil becomes 'O''Neil'. A
	 * null input comes back as null, which concatenation writes as SQL NULL.
	 */
	protected String quote(String string) {
		String quoted = string;
		if (string != null) {
			quoted = "'" + string.replaceAll("'", "''") + "'";
		}
		return quoted;
	}

	public void open() {
		db = helper.getWritableDatabase();
		// Foreign-key checks are off by default in SQLite and the setting lasts only for the
		// connection, so it is set on every open.
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

	public void close() {
		helper.close();
	}

	private class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) {
			super(context, "roku_remote_gear.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table device (id integer primary key autoincrement, snum text, url text, name text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
