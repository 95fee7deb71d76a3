package cn.fenvefen.xsqlite.model;

import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TSchedule;

/**
 * Model for the schedules (time and repeat flag) of tasks.
 */
public class MSchedule extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MSchedule(String teamId) {
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MSchedule(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TSchedule.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TSchedule().init(TSchedule.Table_Name, TSchedule.Table_ID,
				TSchedule.Field_Uid,
				TSchedule.hasCreate, TSchedule.hasUpdate,
				TSchedule.hasTeam, TSchedule.hasUser);
	}
}
