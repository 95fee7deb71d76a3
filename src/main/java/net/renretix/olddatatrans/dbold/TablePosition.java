/*
 * Creates the position table, with a name and latitude and longitude as REAL columns, and reads
 * one position by uid; only the first match is used, and no match gives null.
 */
package net.renretix.olddatatrans.dbold;

import android.database.sqlite.SQLiteDatabase;

public class TablePosition {
	static final String SQL_Create = "CREATE TABLE IF NOT EXISTS `" + TPosition.Table_Name + "`(`" + TPosition.Tag_Id
			+ "` INTEGER PRIMARY KEY AUTOINCREMENT, `" + TPosition.Tag_Uid + "` TEXT, `name` TEXT, `latitude` REAL, `longitude` REAL)";

	/**
	 * The position with this uid, null when there is none.
	 */
	public static DPosition getPositionById(String uid, SQLiteDatabase db) {
		return MetaComm.readOne(db, "select * from `" + TPosition.Table_Name + "` where `" + TPosition.Tag_Uid + "`=?",
				new String[] { uid }, new DPosition());
	}
}
