/*
 * Holds constants only: the task table's name and columns, its create statement and a team_id
 * index.
 */
package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of the task table. Table_ID 89 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TTask extends BaseTable{
	
	/**
	 * A Table_ID shared with another table class would give both the same index name, and the
	 * second CREATE INDEX IF NOT EXISTS would do nothing.
	 */
	public static final int Table_ID = 89;
	public static final String Table_Name = "task";
	
	public static final String Field_Uid = "uid";
	public static final String Field_Name = "name";
	public static final String Field_TeamId = "team_id";
	public static final String Field_UserId = "user_id";
	/**
	 * rank is the middle key MapComparatorTimeDescRankAscAlldayFirst reads, ascending, and it
	 * decides order only when start_at ties.
	 */
	public static final String Field_Rank = "rank";
	public static final String Field_Privacy = "privacy";
	/**
	 * project_id and position_id are text defaulting to '', so a task inserted without them
	 * carries an empty string rather than null.
	 */
	public static final String Field_ProjectId = "project_id";
	public static final String Field_PositionId = "position_id";
	public static final String Field_Weight = "weight";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	/**
	 * Same twelve columns, in the same order, as SQL_CreateTable.
	 */
	public static final String[] Table_Columns = {Field_Uid, Field_Name, Field_TeamId, Field_UserId, Field_Rank, Field_Privacy, Field_ProjectId, Field_PositionId, Field_Weight, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	/**
	 * uid and team_id are the only columns with neither a default nor null allowed.
	 */
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `task`("
		+ "`uid` text NOT NULL primary key"
		+ ",`name` text default ''"
		+ ",`team_id` integer NOT NULL"
		+ ",`user_id` integer"
		+ ",`rank` integer default 0"
		+ ",`privacy` integer default 0"
		+ ",`project_id` text default ''"
		+ ",`position_id` text default ''"
		+ ",`weight` integer default 0"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_89.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
