/*
 * Holds constants only: the schedule table's name and columns, its create statement and a team_id
 * index.
 */
package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of the task's time (start_at and end_at in seconds). Table_ID 79 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TSchedule extends BaseTable{
	
	/**
	 * Must differ from the other tables' IDs, since it names the team_id index and a repeated name
	 * makes IF NOT EXISTS skip the second index.
	 */
	public static final int Table_ID = 79;
	public static final String Table_Name = "schedule";
	
	public static final String Field_Uid = "uid";
	public static final String Field_TaskId = "task_id";
	public static final String Field_TeamId = "team_id";
	public static final String Field_UserId = "user_id";
	/**
	 * start_at and is_all_day carry the names MapComparatorTimeDescRankAscAlldayFirst reads from
	 * its maps: start_at descending first, is_all_day last, with 1 ahead of 0.
	 */
	public static final String Field_StartAt = "start_at";
	public static final String Field_EndAt = "end_at";
	/**
	 * Both flags are SQLite integers that default to 0 when an insert leaves them out.
	 */
	public static final String Field_IsAllDay = "is_all_day";
	public static final String Field_IsRepeat = "is_repeat";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	public static final int hasCreate = 1;
	public static final int hasUpdate = 1;
	public static final int hasTeam = 1;
	public static final int hasUser = 1;
	
	/**
	 * Eleven names in the same order as SQL_CreateTable's columns.
	 */
	public static final String[] Table_Columns = {Field_Uid, Field_TaskId, Field_TeamId, Field_UserId, Field_StartAt, Field_EndAt, Field_IsAllDay, Field_IsRepeat, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	/**
	 * task_id is NOT NULL here, so every schedule row names a task.
	 */
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `schedule`("
		+ "`uid` text NOT NULL primary key"
		+ ",`task_id` text NOT NULL"
		+ ",`team_id` integer NOT NULL"
		+ ",`user_id` integer"
		+ ",`start_at` integer default 0"
		+ ",`end_at` integer default 0"
		+ ",`is_all_day` integer default 0"
		+ ",`is_repeat` integer default 0"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_79.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
