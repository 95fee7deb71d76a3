package net.renretix.fdtodolist.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.util.BatchData;

import java.util.ArrayList;

/**
 * Removes the local data of the spaces the user no longer belongs to (team status -1, set when
 * the user quits or dismisses a space, or when team/list no longer has it): the space's rows in
 * every table, its unsynced records, its members and the space itself.
 */
public class TeamClearHelper {

	private static final int[] TeamTables = { 11, 49, 59, 69, 76, 77, 78, 79, 83, 84, 86, 87, 88, 89, 98, 99 };

	public static void clearTeam(boolean isAsync) {
		if (isAsync) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					clearTeam(false);
				}
			}).start();
			return;
		}
		GroupDB groupDB = GroupDB.getInstance();
		if (groupDB == null) {
			return;
		}
		ArrayList<String> teamIds = new ArrayList<String>();
		Cursor cursor = groupDB.rawQuery("select id from team where status=?", new String[] { "-1" });
		try {
			while (cursor.moveToNext()) {
				teamIds.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		if (teamIds.isEmpty()) {
			return;
		}
		SQLiteDatabase db = groupDB.getRawDb();
		synchronized (TeamClearHelper.class) {
			db.beginTransaction();
			try {
				for (String teamId : teamIds) {
					String[] args = new String[] { teamId };
					for (int tableId : TeamTables) {
						db.delete(BatchData.getTalbeNameById(tableId), "team_id=?", args);
					}
					db.delete("record", "team_id=?", args);
					db.delete("team", "id=?", args);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		DUserInfo.getInstance().updateTeamInfo(false);
	}
}
