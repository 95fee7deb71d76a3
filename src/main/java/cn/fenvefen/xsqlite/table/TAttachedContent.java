/*
 * Holds constants only: table and column names, a CREATE TABLE statement and a CREATE INDEX on
 * team_id.
 */
package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of a task's review (type 1) and remark (type 2). Table_ID 86 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TAttachedContent extends BaseTable{
	
	/**
	 * Also forms the index name, so two tables sharing a Table_ID would get one index name, and
	 * the second CREATE INDEX IF NOT EXISTS would be skipped without error.
	 */
	public static final int Table_ID = 86;
	public static final String Table_Name = "attached_content";
	
	public static final String Field_Uid = "uid";
	public static final String Field_TaskId = "task_id";
	public static final String Field_TeamId = "team_id";
	public static final String Field_UserId = "user_id";
	public static final String Field_Type = "type";
	public static final String Field_Content = "content";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	public static final int hasCreate = 1;
	public static final int hasUpdate = 1;
	public static final int hasTeam = 1;
	public static final int hasUser = 1;
	
	/**
	 * Lists the columns in the same order as SQL_CreateTable, so a new column must go into both.
	 */
	public static final String[] Table_Columns = {Field_Uid, Field_TaskId, Field_TeamId, Field_UserId, Field_Type, Field_Content, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	/**
	 * IF NOT EXISTS leaves an existing table as it is, so a column added here never reaches a
	 * database that already has this table.
	 */
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `attached_content`("
		+ "`uid` text NOT NULL primary key"
		+ ",`task_id` text NOT NULL"
		+ ",`team_id` integer NOT NULL"
		+ ",`user_id` integer"
		+ ",`type` integer default 0"
		+ ",`content` text default ''"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_86.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
