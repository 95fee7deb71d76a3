/*
 * Holds constants only: the schedule-check table's name and columns, its create statement and a
 * team_id index.
 */
package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of a user's check of one occurrence of a schedule. Table_ID 76 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TScheduleCheck extends BaseTable{
	
	public static final int Table_ID = 76;
	public static final String Table_Name = "schedule_check";
	
	public static final String Field_Uid = "uid";
	public static final String Field_ScheduleId = "schedule_id";
	/**
	 * task_id may be null here, while schedule_id is the required link.
	 */
	public static final String Field_TaskId = "task_id";
	public static final String Field_TeamId = "team_id";
	public static final String Field_UserId = "user_id";
	/**
	 * start_at is an integer defaulting to 0, the same type as start_at in the schedule table.
	 */
	public static final String Field_StartAt = "start_at";
	public static final String Field_Status = "status";
	public static final String Field_Score = "score";
	/**
	 * role defaults to 0; read through Access.getBaseRole, 0 has neither admin bits (7680) nor
	 * participant bits (448) and so maps to member, 56.
	 */
	public static final String Field_Role = "role";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	public static final int hasCreate = 1;
	public static final int hasUpdate = 1;
	public static final int hasTeam = 1;
	public static final int hasUser = 1;
	
	/**
	 * Twelve names, in the same order as the columns in SQL_CreateTable.
	 */
	public static final String[] Table_Columns = {Field_Uid, Field_ScheduleId, Field_TaskId, Field_TeamId, Field_UserId, Field_StartAt, Field_Status, Field_Score, Field_Role, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	/**
	 * uid, schedule_id and team_id are the only columns an insert must fill; the rest default or
	 * allow null.
	 */
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `schedule_check`("
		+ "`uid` text NOT NULL primary key"
		+ ",`schedule_id` text NOT NULL"
		+ ",`task_id` text"
		+ ",`team_id` integer NOT NULL"
		+ ",`user_id` integer"
		+ ",`start_at` integer default 0"
		+ ",`status` integer default 0"
		+ ",`score` integer default 0"
		+ ",`role` integer default 0"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_76.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
