package net.renretix.olddatatrans.dbold;

import android.database.sqlite.SQLiteDatabase;

/**
 * The schedule table of the older version's database: an affair's time (start_time and end_time in
 * ms). Its rows are read with their rowid, by which the older version kept their alarms.
 */
public class TableSchedule {
	public static final String Table_Name = "schedule";
	public static final String Tag_RowId = "row_id";

	static final String SQL_Create = "CREATE TABLE IF NOT EXISTS `" + Table_Name
			+ "`(`schedule_id` INTEGER PRIMARY KEY AUTOINCREMENT, `uid` TEXT, `user_id` INTEGER, `affair_uid` TEXT, "
			+ "`start_time` INTEGER, `end_time` INTEGER, `is_allday` INTEGER DEFAULT 0)";

	/**
	 * The schedule with this uid, null when there is none.
	 */
	public static DSchedule getScheduleById(String uid, SQLiteDatabase db) {
		return MetaComm.readOne(db, "select rowid as `" + Tag_RowId + "`,* from `" + Table_Name + "` where `uid`=?",
				new String[] { uid }, new DSchedule());
	}
}
