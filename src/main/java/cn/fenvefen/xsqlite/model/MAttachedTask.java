/*
 * Binds a BaseModel to the subtask table of the group database for one team, with pRecord set to
 * the record journal from GroupDB.
 */
package cn.fenvefen.xsqlite.model;

import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TAttachedTask;

/**
 * Model for a task's subtasks.
 */
public class MAttachedTask extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MAttachedTask(String teamId) {
		// Any text that is not empty must be a decimal long, or Long.parseLong throws
		// NumberFormatException.
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MAttachedTask(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TAttachedTask.Table_Name);
		pRecord = GroupDB.getMRecord();
		// Describes the table to BaseModel: its name, id, uid key field and which create, update,
		// team and user columns it has.
		baseTable = new TAttachedTask().init(TAttachedTask.Table_Name, TAttachedTask.Table_ID,
				TAttachedTask.Field_Uid,
				TAttachedTask.hasCreate, TAttachedTask.hasUpdate,
				TAttachedTask.hasTeam, TAttachedTask.hasUser);
	}
}
