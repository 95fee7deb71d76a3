package net.renretix.olddatatrans.dbold;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TableModify {
	static final String SQL_Create = "CREATE TABLE IF NOT EXISTS `" + TModify.Table_Name + "`(`" + TModify.Tag_Id
			+ "` INTEGER PRIMARY KEY AUTOINCREMENT, `" + TModify.Tag_TargetType + "` INTEGER, `" + TModify.Tag_TargetId
			+ "` TEXT, `" + TModify.Tag_EditMode + "` INTEGER, `" + TModify.Tag_Time + "` INTEGER)";

	/**
	 * Every pending record, oldest first. The cursor is filled before it is returned, so it can
	 * still be read after the adapter is closed.
	 */
	public static Cursor getAllModifyRecord(SQLiteDatabase db) {
		Cursor cur = db.rawQuery("select * from `" + TModify.Table_Name + "` order by `" + TModify.Tag_Id + "`", null);
		cur.getCount();
		return cur;
	}

	public static void delModifyRecordByTargetId(String targetId, SQLiteDatabase db) {
		db.delete(TModify.Table_Name, "`" + TModify.Tag_TargetId + "`=?", new String[] { targetId });
	}
}
