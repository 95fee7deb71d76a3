package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of the tags put on a task, by tag name. Table_ID 84 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TTaskTagMap extends BaseTable{
	
	public static final int Table_ID = 84;
	public static final String Table_Name = "task_tag_map";
	
	public static final String Field_Uid = "uid";
	public static final String Field_TaskId = "task_id";
	public static final String Field_TagName = "tag_name";
	public static final String Field_TeamId = "team_id";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	public static final int hasCreate = 1;
	public static final int hasUpdate = 1;
	public static final int hasTeam = 1;
	public static final int hasUser = 0;
	
	/**
	 * The BatchData map and JSON helpers copy only the keys listed here.
	 */
	public static final String[] Table_Columns = {Field_Uid, Field_TaskId, Field_TagName, Field_TeamId, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `task_tag_map`("
		+ "`uid` text NOT NULL primary key"
		+ ",`task_id` text NOT NULL"
		+ ",`tag_name` text NOT NULL"
		+ ",`team_id` integer NOT NULL"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_84.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
