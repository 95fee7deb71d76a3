/*
 * Wires the user model, when constructed, to the shared GroupDB database and to the TUser table's
 * description.
 */
package cn.fenvefen.xsqlite.model;


import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TUser;

/**
 * Model for the users known locally, keyed by user_id.
 */
public class MUser extends BaseModel {

	public MUser() {
		super();
		setDb(GroupDB.getInstance());
		setTableName(TUser.Table_Name);
		pRecord = GroupDB.getMRecord();
		// Field_UserId is passed as the key column, after the table's id and name.
		baseTable = new TUser().init(TUser.Table_Name, TUser.Table_ID,
				TUser.Field_UserId,
				TUser.hasCreate, TUser.hasUpdate,
				TUser.hasTeam, TUser.hasUser);
	}
}
