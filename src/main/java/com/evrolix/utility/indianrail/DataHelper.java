/*
 * Wraps a local SQLite database holding one pnr table of auto-numbered rows with a pnr text
 * column. The constructor opens a single writable handle, creating the table on first use, and
 * that handle serves getDb, getPnrCount and query until close is called.
 */
package com.evrolix.utility.indianrail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class DataHelper {

	private static final String DATABASE_NAME = "indianrail.db";
	/**
	 * Raising this runs onUpgrade, which only logs a warning, so existing tables are kept as they
	 * are.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String PNR_TABLE = "pnr";

	private Context context;
	private SQLiteDatabase db;

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PNR_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "pnr TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(DataHelper.class.getSimpleName(),
					"Upgrading database, this will drop tables and recreate.");
		}

	}

	public DataHelper(Context context) {
	      this.context = context;
	      OpenHelper openHelper = new OpenHelper(this.context);
	      // getWritableDatabase runs onCreate when the database does not exist yet and may touch
	      // disk, so the constructor blocks until the database is open.
	      this.db = openHelper.getWritableDatabase();       
	   }
	
	public SQLiteDatabase getDb() {
		return this.db;
	}
	
	public void close(){
		if(this.db != null)
			this.db.close();
	}

	/**
	 * Returns 0 for an empty table: moveToFirst fails on zero rows. The cursor is closed before
	 * returning.
	 */
	public int getPnrCount(){
		Cursor c = db.query(PNR_TABLE, new String[]{BaseColumns._ID}, null, null, null, null, null);
		try {
			if(c != null && c.moveToFirst())
				return c.getCount();
			return 0;
		} finally {
			if(c != null)
				c.close();
		}
	}	

	/**
	 * Returns every row and column of the named table; the caller owns the cursor and must close
	 * it.
	 */
	public Cursor query(String table) {
		return db.query(table, null, null, null, null, null, null);
	}
	
}
