package cn.fenvefen.xsqlite.model;

import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TTaskTagMap;

/**
 * Model for the tags put on tasks.
 */
public class MTaskTagMap extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MTaskTagMap(String teamId) {
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MTaskTagMap(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TTaskTagMap.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TTaskTagMap().init(TTaskTagMap.Table_Name, TTaskTagMap.Table_ID,
				TTaskTagMap.Field_Uid,
				TTaskTagMap.hasCreate, TTaskTagMap.hasUpdate,
				TTaskTagMap.hasTeam, TTaskTagMap.hasUser);
	}
}
