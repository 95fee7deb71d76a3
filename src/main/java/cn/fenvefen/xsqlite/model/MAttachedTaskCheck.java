package cn.fenvefen.xsqlite.model;

import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TAttachedTaskCheck;

/**
 * Model for the done marks of subtasks.
 */
public class MAttachedTaskCheck extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MAttachedTaskCheck(String teamId) {
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MAttachedTaskCheck(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TAttachedTaskCheck.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TAttachedTaskCheck().init(TAttachedTaskCheck.Table_Name, TAttachedTaskCheck.Table_ID,
				TAttachedTaskCheck.Field_Uid,
				TAttachedTaskCheck.hasCreate, TAttachedTaskCheck.hasUpdate,
				TAttachedTaskCheck.hasTeam, TAttachedTaskCheck.hasUser);
	}
}
