package net.renretix.fdtodolist.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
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
import cn.fenvefen.xsqlite.table.TTeamUserMap;
import cn.fenvefen.xsqlite.util.BatchData;

import java.util.ArrayList;

/**
 * Removes the local data of the spaces the user no longer belongs to (team status -1, set when
 * the user quits or dismisses a space, or when team/list no longer has it): the space's rows in
 * every table, its unsynced records, its members and the space itself.
 */
public class TeamClearHelper {

	private static final int[] TeamTables = {
			TTeamUserMap.Table_ID, TNote.Table_ID, TTag.Table_ID, TPosition.Table_ID,
			TScheduleCheck.Table_ID, TScheduleAlert.Table_ID, TScheduleRepeat.Table_ID,
			TSchedule.Table_ID, TAttachedTaskCheck.Table_ID, TTaskTagMap.Table_ID,
			TAttachedContent.Table_ID, TAttachedTask.Table_ID, TTaskUserMap.Table_ID,
			TTask.Table_ID, TProjectUserMap.Table_ID, TProject.Table_ID };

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
