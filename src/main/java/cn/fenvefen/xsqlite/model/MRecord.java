package cn.fenvefen.xsqlite.model;

import android.content.ContentValues;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.BaseTable;
import cn.fenvefen.xsqlite.GroupDB;

import org.json.JSONObject;

/**
 * The sync journal: one row per local write of a model with setSync(true), waiting for upload.
 * Any row here counts as unsynced data.
 */
public class MRecord extends BaseModel {

	public static final String Table_Name = "record";

	public static final int EDIT_ADD = 1;
	public static final int EDIT_UPDATE = 2;
	public static final int EDIT_DELETE = 3;

	public static final String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `record`("
		+ "`id` integer primary key autoincrement"
		+ ",`table_id` integer NOT NULL"
		+ ",`table_name` text NOT NULL"
		+ ",`uid` text"
		+ ",`edit_mode` integer NOT NULL"
		+ ",`edit_time` integer NOT NULL"
		+ ",`team_id` text"
		+ ",`content_data` text"
		+ ")";

	public MRecord() {
		super();
		setDb(GroupDB.getInstance());
		setTableName(Table_Name);
		baseTable = new BaseTable().init(Table_Name, 0, "id", 0, 0, 0, 0);
	}

	/**
	 * Journals one write: the table, the key of the row, the kind of edit (EDIT_*), and the
	 * written values as JSON (none for a delete).
	 */
	public synchronized void addRecord(int tableId, String tableName, String uid, int editMode, String teamId, ContentValues values) {
		JSONObject content = new JSONObject();
		if (values != null) {
			try {
				for (String key : values.keySet()) {
					Object value = values.get(key);
					content.put(key, value == null ? JSONObject.NULL : value);
				}
			} catch (Exception e) {
			}
		}
		setData("table_id", tableId).setData("table_name", tableName).setData("uid", uid)
				.setData("edit_mode", editMode).setData("edit_time", System.currentTimeMillis() / 1000)
				.setData("team_id", teamId).setData("content_data", content.toString()).add();
	}
}
