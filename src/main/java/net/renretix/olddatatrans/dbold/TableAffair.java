package net.renretix.olddatatrans.dbold;

import android.database.sqlite.SQLiteDatabase;

/**
 * The affair (to-do) table of the older version's database.
 */
public class TableAffair {
	public static final String Table_Name = "affair";

	static final String SQL_Create = "CREATE TABLE IF NOT EXISTS `" + Table_Name
			+ "`(`affair_id` INTEGER PRIMARY KEY AUTOINCREMENT, `uid` TEXT, `user_id` INTEGER, `title` TEXT, "
			+ "`project_uid` TEXT, `position_uid` TEXT)";

	/**
	 * The affair with this uid, null when there is none.
	 */
	public static DAffair getAffairById(String uid, SQLiteDatabase db) {
		return MetaComm.readOne(db, "select * from `" + Table_Name + "` where `uid`=?", new String[] { uid },
				new DAffair());
	}
}
