/*
 * Holds constants only: the project-order table's name and columns, its create statement and a
 * team_id index.
 */
package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of a user's order of the projects. Table_ID 98 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TProjectUserMap extends BaseTable{
	
	public static final int Table_ID = 98;
	public static final String Table_Name = "project_user_map";
	
	public static final String Field_Uid = "uid";
	/**
	 * Stored as text NOT NULL, the same type as the uid keys of the other tables shown.
	 */
	public static final String Field_ProjectId = "project_id";
	public static final String Field_UserId = "user_id";
	public static final String Field_TeamId = "team_id";
	/**
	 * The ordering key is an SQLite integer defaulting to 0, so a row inserted without it gets 0
	 * and ties with every other row left at 0.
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
	 * Same columns in the same order as SQL_CreateTable, with user_id ahead of team_id as there.
	 */
	public static final String[] Table_Columns = {Field_Uid, Field_ProjectId, Field_UserId, Field_TeamId, Field_Sequence, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	/**
	 * Only uid, project_id and team_id lack a default and reject null, so an insert must supply at
	 * least those three.
	 */
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `project_user_map`("
		+ "`uid` text NOT NULL primary key"
		+ ",`project_id` text NOT NULL"
		+ ",`user_id` integer"
		+ ",`team_id` integer NOT NULL"
		+ ",`sequence` integer default 0"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_98.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
