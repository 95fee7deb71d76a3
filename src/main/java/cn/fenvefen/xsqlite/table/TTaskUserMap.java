/*
 * Holds constants only: the task-member table's name and columns, its create statement and a
 * team_id index.
 */
package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of a task's members and their roles. Table_ID 88 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TTaskUserMap extends BaseTable{
	
	public static final int Table_ID = 88;
	public static final String Table_Name = "task_user_map";
	
	public static final String Field_Uid = "uid";
	public static final String Field_TaskId = "task_id";
	/**
	 * user_id is NOT NULL here, unlike most tables in this package, so each member row names its
	 * user.
	 */
	public static final String Field_UserId = "user_id";
	public static final String Field_TeamId = "team_id";
	/**
	 * Read through Access.getBaseRole, role 512 has admin bits (512 & 7680 = 512) and maps to
	 * 7680, while the default 0 maps to member, 56.
	 */
	public static final String Field_Role = "role";
	public static final String Field_Status = "status";
	/**
	 * sequence is an SQLite integer, wide enough for MySquence's millisecond keys and their 1000
	 * steps either way.
	 */
	public static final String Field_Sequence = "sequence";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	public static final int hasCreate = 1;
	public static final int hasUpdate = 1;
	public static final int hasTeam = 1;
	public static final int hasUser = 1;
	
	/**
	 * Ten names, in the create statement's column order.
	 */
	public static final String[] Table_Columns = {Field_Uid, Field_TaskId, Field_UserId, Field_TeamId, Field_Role, Field_Status, Field_Sequence, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `task_user_map`("
		+ "`uid` text NOT NULL primary key"
		+ ",`task_id` text NOT NULL"
		+ ",`user_id` integer NOT NULL"
		+ ",`team_id` integer NOT NULL"
		+ ",`role` integer default 0"
		+ ",`status` integer default 0"
		+ ",`sequence` integer default 0"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_88.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
