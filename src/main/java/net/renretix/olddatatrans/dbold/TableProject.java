/*
 * Creates the project table, whose rows carry the local user_id, and reads one project by uid into
 * a new DProject; a uid with no row gives null.
 */
package net.renretix.olddatatrans.dbold;

import android.database.sqlite.SQLiteDatabase;

public class TableProject {
	static final String SQL_Create = "CREATE TABLE IF NOT EXISTS `" + TProject.Table_Name + "`(`" + TProject.Tag_Id
			+ "` INTEGER PRIMARY KEY AUTOINCREMENT, `" + TProject.Tag_Uid + "` TEXT, `user_id` INTEGER, `name` TEXT)";

	/**
	 * The project with this uid, null when there is none.
	 */
	public static DProject getProjectById(String uid, SQLiteDatabase db) {
		return MetaComm.readOne(db, "select * from `" + TProject.Table_Name + "` where `" + TProject.Tag_Uid + "`=?",
				new String[] { uid }, new DProject());
	}
}
