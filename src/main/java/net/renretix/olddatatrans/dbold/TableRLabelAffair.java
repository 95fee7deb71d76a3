/*
 * Creates the table that links labels to affairs by their uids, and reads one link by its own uid;
 * readOne keeps only the first matching row and gives null when there is none.
 */
package net.renretix.olddatatrans.dbold;

import android.database.sqlite.SQLiteDatabase;

public class TableRLabelAffair {
	static final String SQL_Create = "CREATE TABLE IF NOT EXISTS `" + TRLabelAffair.Table_Name + "`(`" + TRLabelAffair.Tag_Id
			+ "` INTEGER PRIMARY KEY AUTOINCREMENT, `" + TRLabelAffair.Tag_Uid + "` TEXT, `label_uid` TEXT, `affair_uid` TEXT)";

	/**
	 * The label-affair link with this uid, null when there is none.
	 */
	public static DRLabelAffair getRLabelAffairById(String uid, SQLiteDatabase db) {
		return MetaComm.readOne(db, "select * from `" + TRLabelAffair.Table_Name + "` where `" + TRLabelAffair.Tag_Uid + "`=?",
				new String[] { uid }, new DRLabelAffair());
	}
}
