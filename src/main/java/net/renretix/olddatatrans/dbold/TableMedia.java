/*
 * Creates the media table, whose rows are tied to an affair by affair_uid, and reads one media row
 * by uid; readOne gives null when no row matches.
 */
package net.renretix.olddatatrans.dbold;

import android.database.sqlite.SQLiteDatabase;

public class TableMedia {
	static final String SQL_Create = "CREATE TABLE IF NOT EXISTS `" + TMedia.Table_Name + "`(`" + TMedia.Tag_Id
			+ "` INTEGER PRIMARY KEY AUTOINCREMENT, `" + TMedia.Tag_Uid + "` TEXT, `affair_uid` TEXT, `path` TEXT)";

	/**
	 * The media with this uid, null when there is none.
	 */
	public static DMedia getMediaById(String uid, SQLiteDatabase db) {
		return MetaComm.readOne(db, "select * from `" + TMedia.Table_Name + "` where `" + TMedia.Tag_Uid + "`=?",
				new String[] { uid }, new DMedia());
	}
}
