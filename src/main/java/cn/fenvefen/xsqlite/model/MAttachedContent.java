package cn.fenvefen.xsqlite.model;

import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TAttachedContent;

/**
 * Model for a task's reviews and remarks (type 1 review, 2 remark).
 */
public class MAttachedContent extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MAttachedContent(String teamId) {
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MAttachedContent(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TAttachedContent.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TAttachedContent().init(TAttachedContent.Table_Name, TAttachedContent.Table_ID,
				TAttachedContent.Field_Uid,
				TAttachedContent.hasCreate, TAttachedContent.hasUpdate,
				TAttachedContent.hasTeam, TAttachedContent.hasUser);
	}
}
