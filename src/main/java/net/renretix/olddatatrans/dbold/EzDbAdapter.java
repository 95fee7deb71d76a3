/*
 * Opens the older version's database through one SQLiteOpenHelper kept in a singleton. Callers
 * lock the instance around open, getDb and close, because close sets db to null for every caller.
 */
package net.renretix.olddatatrans.dbold;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The older version's database, "ezdo". One instance per application; its users lock it while they
 * open, use and close it.
 */
public class EzDbAdapter {
	public static final String DB_Name = "ezdo";
	private static final int DB_Version = 1;

	private static EzDbAdapter instance;

	private final Context context;
	private final DbHelper helper;
	private SQLiteDatabase db;

	private EzDbAdapter(Context context) {
		this.context = context;
		this.helper = new DbHelper(context);
	}

	public static synchronized EzDbAdapter getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A different application context replaces the instance, and the helper with it; otherwise
		// every caller shares one helper and one db field.
		if (instance == null || instance.context != app) {
			instance = new EzDbAdapter(app);
		}
		return instance;
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
		db = null;
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_Name, null, DB_Version);
		}

		/**
		 * Runs only when the database file does not exist yet. Every statement uses IF NOT EXISTS
		 * and none refers to another table, so the order of the tables does not matter.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TUser.SQL_Create);
			db.execSQL(TableModify.SQL_Create);
			db.execSQL(TableAffair.SQL_Create);
			db.execSQL(TableLabel.SQL_Create);
			db.execSQL(TableMedia.SQL_Create);
			db.execSQL(TablePosition.SQL_Create);
			db.execSQL(TableProject.SQL_Create);
			db.execSQL(TableRLabelAffair.SQL_Create);
			db.execSQL(TableSchedule.SQL_Create);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
