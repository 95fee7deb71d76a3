package cn.fenvefen.xsqlite.model;

import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TProjectUserMap;

/**
 * Model for the users' rows of projects.
 */
public class MProjectUserMap extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MProjectUserMap(String teamId) {
		super();
		this.teamId = TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId);
		setDb(GroupDB.getInstance());
		setTableName(TProjectUserMap.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TProjectUserMap().init(TProjectUserMap.Table_Name, TProjectUserMap.Table_ID,
				TProjectUserMap.Field_Uid,
				TProjectUserMap.hasCreate, TProjectUserMap.hasUpdate,
				TProjectUserMap.hasTeam, TProjectUserMap.hasUser);
	}
}
