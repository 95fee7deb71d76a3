package cn.fenvefen.xsqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.fenvefen.xsqlite.model.MRecord;
import cn.fenvefen.xsqlite.table.TAttachedContent;
import cn.fenvefen.xsqlite.table.TAttachedTask;
import cn.fenvefen.xsqlite.table.TAttachedTaskCheck;
import cn.fenvefen.xsqlite.table.TNote;
import cn.fenvefen.xsqlite.table.TPosition;
import cn.fenvefen.xsqlite.table.TProject;
import cn.fenvefen.xsqlite.table.TProjectUserMap;
import cn.fenvefen.xsqlite.table.TSchedule;
import cn.fenvefen.xsqlite.table.TScheduleAlert;
import cn.fenvefen.xsqlite.table.TScheduleCheck;
import cn.fenvefen.xsqlite.table.TScheduleRepeat;
import cn.fenvefen.xsqlite.table.TTag;
import cn.fenvefen.xsqlite.table.TTask;
import cn.fenvefen.xsqlite.table.TTaskTagMap;
import cn.fenvefen.xsqlite.table.TTaskUserMap;
import cn.fenvefen.xsqlite.table.TTeam;
import cn.fenvefen.xsqlite.table.TTeamUserMap;
import cn.fenvefen.xsqlite.table.TUser;

/**
 * The app's SQLite database: the 18 tables of the T* classes and the sync journal `record`. The
 * last one constructed is the singleton every model reads and writes through; all of them share
 * one connection, so a transaction begun on getRawDb() covers the models' writes.
 */
public class GroupDB {

	private static final String DB_NAME = "xsqlite_group.db";
	private static final int DB_VERSION = 1;

	private static final String[] TABLE_NAMES = { TTeam.Table_Name, TTeamUserMap.Table_Name, TUser.Table_Name,
			TNote.Table_Name, TTag.Table_Name, TPosition.Table_Name, TProject.Table_Name, TProjectUserMap.Table_Name,
			TTask.Table_Name, TSchedule.Table_Name, TScheduleRepeat.Table_Name, TScheduleAlert.Table_Name,
			TScheduleCheck.Table_Name, TTaskUserMap.Table_Name, TTaskTagMap.Table_Name, TAttachedTask.Table_Name,
			TAttachedTaskCheck.Table_Name, TAttachedContent.Table_Name, MRecord.Table_Name };

	private static final String[] CREATE_SQL = { TTeam.SQL_CreateTable, TTeamUserMap.SQL_CreateTable,
			TTeamUserMap.SQL_CreateIndex_TeamId, TUser.SQL_CreateTable, TNote.SQL_CreateTable,
			TNote.SQL_CreateIndex_TeamId, TTag.SQL_CreateTable, TTag.SQL_CreateIndex_TeamId, TPosition.SQL_CreateTable,
			TPosition.SQL_CreateIndex_TeamId, TProject.SQL_CreateTable, TProject.SQL_CreateIndex_TeamId,
			TProjectUserMap.SQL_CreateTable, TProjectUserMap.SQL_CreateIndex_TeamId, TTask.SQL_CreateTable,
			TTask.SQL_CreateIndex_TeamId, TSchedule.SQL_CreateTable, TSchedule.SQL_CreateIndex_TeamId,
			TScheduleRepeat.SQL_CreateTable, TScheduleRepeat.SQL_CreateIndex_TeamId, TScheduleAlert.SQL_CreateTable,
			TScheduleAlert.SQL_CreateIndex_TeamId, TScheduleCheck.SQL_CreateTable, TScheduleCheck.SQL_CreateIndex_TeamId,
			TTaskUserMap.SQL_CreateTable, TTaskUserMap.SQL_CreateIndex_TeamId, TTaskTagMap.SQL_CreateTable,
			TTaskTagMap.SQL_CreateIndex_TeamId, TAttachedTask.SQL_CreateTable, TAttachedTask.SQL_CreateIndex_TeamId,
			TAttachedTaskCheck.SQL_CreateTable, TAttachedTaskCheck.SQL_CreateIndex_TeamId,
			TAttachedContent.SQL_CreateTable, TAttachedContent.SQL_CreateIndex_TeamId, MRecord.SQL_CreateTable };

	private static GroupDB instance;
	private static MRecord mRecord;

	private SQLiteDatabase db;

	public GroupDB(Context context) {
		String path = context.getDatabasePath(DB_NAME).getPath();
		// A second construction on the same file (CoreService runs its init more than once) keeps
		// the open connection, so models made before it stay on the same handle.
		if (instance != null && instance.db != null && instance.db.isOpen() && path.equals(instance.db.getPath())) {
			db = instance.db;
		} else {
			db = new Helper(context.getApplicationContext()).getWritableDatabase();
		}
		instance = this;
	}

	public static synchronized GroupDB getInstance() {
		if (instance == null) {
			// Nothing constructed yet (a receiver or widget ran before CoreService): open it on
			// the application's context.
			new GroupDB(appContext());
		}
		return instance;
	}

	/**
	 * The running application, for the code that runs before any screen hands it a context.
	 */
	public static Context appContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("no application context", e);
		}
	}

	public static synchronized MRecord getMRecord() {
		if (mRecord == null || mRecord.db != instance) {
			mRecord = new MRecord();
		}
		return mRecord;
	}

	public SQLiteDatabase getRawDb() {
		return db;
	}

	public Cursor rawQuery(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public int delete(String table, String where, String[] args) {
		return db.delete(table, where, args);
	}

	/**
	 * Empties every table, the journal included (a different user signed in).
	 */
	public void deletAllRec() {
		db.beginTransaction();
		try {
			for (String table : TABLE_NAMES) {
				db.delete(table, null, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : CREATE_SQL) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
