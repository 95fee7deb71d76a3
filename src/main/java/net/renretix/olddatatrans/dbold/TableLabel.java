/*
 * Creates the label table and reads one label by uid through MetaComm.readOne, which fills a new
 * DLabel from the first matching row or gives null.
 */
package net.renretix.olddatatrans.dbold;

import android.database.sqlite.SQLiteDatabase;

public class TableLabel {
	static final String SQL_Create = "CREATE TABLE IF NOT EXISTS `" + TLabel.Table_Name + "`(`" + TLabel.Tag_Id
			+ "` INTEGER PRIMARY KEY AUTOINCREMENT, `" + TLabel.Tag_Uid + "` TEXT, `user_id` INTEGER, `name` TEXT)";

	/**
	 * The label with this uid, null when there is none.
	 */
	public static DLabel getLabelById(String uid, SQLiteDatabase db) {
		return MetaComm.readOne(db, "select * from `" + TLabel.Table_Name + "` where `" + TLabel.Tag_Uid + "`=?",
				new String[] { uid }, new DLabel());
	}
}
