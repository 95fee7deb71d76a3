/*
 * Holds constants only: the project table's name and columns, its create statement and a team_id
 * index.
 */
package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of the projects tasks belong to (status 1 = archived). Table_ID 99 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TProject extends BaseTable{
	
	/**
	 * A Table_ID shared with another class would clash in the index name, and IF NOT EXISTS would
	 * then skip one table's index without error.
	 */
	public static final int Table_ID = 99;
	public static final String Table_Name = "project";
	
	public static final String Field_Uid = "uid";
	public static final String Field_Name = "name";
	public static final String Field_TeamId = "team_id";
	public static final String Field_UserId = "user_id";
	public static final String Field_Privacy = "privacy";
	/**
	 * status defaults to 0, so a row inserted without it is not archived.
	 */
	public static final String Field_Status = "status";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	public static final int hasCreate = 1;
	public static final int hasUpdate = 1;
	public static final int hasTeam = 1;
	public static final int hasUser = 1;
	
	/**
	 * Same columns in the same order as the create statement.
	 */
	public static final String[] Table_Columns = {Field_Uid, Field_Name, Field_TeamId, Field_UserId, Field_Privacy, Field_Status, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	/**
	 * Each column besides uid and team_id has a default or allows null, so an insert needs only
	 * those two values.
	 */
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `project`("
		+ "`uid` text NOT NULL primary key"
		+ ",`name` text default ''"
		+ ",`team_id` integer NOT NULL"
		+ ",`user_id` integer"
		+ ",`privacy` integer default 0"
		+ ",`status` integer default 0"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_99.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
