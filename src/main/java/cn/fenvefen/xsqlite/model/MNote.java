package cn.fenvefen.xsqlite.model;

import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TNote;

/**
 * Model for a team's notes.
 */
public class MNote extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MNote(String teamId) {
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MNote(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TNote.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TNote().init(TNote.Table_Name, TNote.Table_ID,
				TNote.Field_Uid,
				TNote.hasCreate, TNote.hasUpdate,
				TNote.hasTeam, TNote.hasUser);
	}
}
