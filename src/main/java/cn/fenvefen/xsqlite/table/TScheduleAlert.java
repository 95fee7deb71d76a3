package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of a user's alert on a schedule; its rowid is the alarm id. Table_ID 77 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TScheduleAlert extends BaseTable{
	
	public static final int Table_ID = 77;
	public static final String Table_Name = "schedule_alert";
	
	public static final String Field_Uid = "uid";
	public static final String Field_ScheduleId = "schedule_id";
	public static final String Field_TaskId = "task_id";
	public static final String Field_TeamId = "team_id";
	public static final String Field_UserId = "user_id";
	public static final String Field_AlertTime = "alert_time";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	public static final int hasCreate = 1;
	public static final int hasUpdate = 1;
	public static final int hasTeam = 1;
	public static final int hasUser = 1;
	
	/**
	 * The BatchData map and JSON helpers copy only the keys listed here.
	 */
	public static final String[] Table_Columns = {Field_Uid, Field_ScheduleId, Field_TaskId, Field_TeamId, Field_UserId, Field_AlertTime, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `schedule_alert`("
		+ "`uid` text NOT NULL primary key"
		+ ",`schedule_id` text NOT NULL"
		+ ",`task_id` text"
		+ ",`team_id` integer NOT NULL"
		+ ",`user_id` integer"
		+ ",`alert_time` integer default 0"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_77.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
