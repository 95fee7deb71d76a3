/*
 * Describes the schedule_repeat table, which holds a schedule's repeat rule and links to the
 * schedule through schedule_id. TimelineTaskList reads repeat_start through day for each schedule
 * whose is_repeat is 1. It strips schedule_id from the row and merges the rest into the task map
 * it hands to RepeatHelper.repeateSchedule. Table_Columns lists the same columns in the same order
 * as the schema.
 */
package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of a schedule's repeat rule (repeat_end 0 = endless). Table_ID 78 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TScheduleRepeat extends BaseTable{
	
	public static final int Table_ID = 78;
	public static final String Table_Name = "schedule_repeat";
	
	public static final String Field_Uid = "uid";
	/**
	 * NOT NULL in the schema; TimelineTaskList matches rules to schedules on this value and uses
	 * only the first row it finds for each schedule.
	 */
	public static final String Field_ScheduleId = "schedule_id";
	public static final String Field_TaskId = "task_id";
	public static final String Field_TeamId = "team_id";
	public static final String Field_UserId = "user_id";
	/**
	 * Kept in the table and in Table_Columns, but TimelineTaskList's query leaves it out, as it
	 * does uid, task_id and the timestamps.
	 */
	public static final String Field_Status = "status";
	public static final String Field_RepeatStart = "repeat_start";
	/**
	 * A row inserted without this column gets 0 from the schema default.
	 */
	public static final String Field_RepeatEnd = "repeat_end";
	public static final String Field_RepeatCount = "repeat_count";
	/**
	 * Each unit from day to year has a start column and an interval column, all integers
	 * defaulting to 0.
	 */
	public static final String Field_RepeatStartDay = "repeat_start_day";
	public static final String Field_DayInterval = "day_interval";
	public static final String Field_RepeatStartWeek = "repeat_start_week";
	public static final String Field_WeekInterval = "week_interval";
	public static final String Field_RepeatStartMonth = "repeat_start_month";
	public static final String Field_MonthInterval = "month_interval";
	public static final String Field_RepeatStartYear = "repeat_start_year";
	public static final String Field_YearInterval = "year_interval";
	public static final String Field_Month = "month";
	public static final String Field_Week = "week";
	/**
	 * Text of seven characters by default, unlike the integer month, week and day columns.
	 */
	public static final String Field_Weekday = "weekday";
	public static final String Field_Day = "day";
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
	public static final String[] Table_Columns = {Field_Uid, Field_ScheduleId, Field_TaskId, Field_TeamId, Field_UserId, Field_Status, Field_RepeatStart, Field_RepeatEnd, Field_RepeatCount, Field_RepeatStartDay, Field_DayInterval, Field_RepeatStartWeek, Field_WeekInterval, Field_RepeatStartMonth, Field_MonthInterval, Field_RepeatStartYear, Field_YearInterval, Field_Month, Field_Week, Field_Weekday, Field_Day, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	/**
	 * IF NOT EXISTS keeps this from failing when the table already exists; only uid, schedule_id
	 * and team_id are NOT NULL.
	 */
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `schedule_repeat`("
		+ "`uid` text NOT NULL primary key"
		+ ",`schedule_id` text NOT NULL"
		+ ",`task_id` text"
		+ ",`team_id` integer NOT NULL"
		+ ",`user_id` integer"
		+ ",`status` integer default 0"
		+ ",`repeat_start` integer default 0"
		+ ",`repeat_end` integer default 0"
		+ ",`repeat_count` integer default 0"
		+ ",`repeat_start_day` integer default 0"
		+ ",`day_interval` integer default 0"
		+ ",`repeat_start_week` integer default 0"
		+ ",`week_interval` integer default 0"
		+ ",`repeat_start_month` integer default 0"
		+ ",`month_interval` integer default 0"
		+ ",`repeat_start_year` integer default 0"
		+ ",`year_interval` integer default 0"
		+ ",`month` integer default 0"
		+ ",`week` integer default 0"
		+ ",`weekday` text default '0000000'"
		+ ",`day` integer default 0"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_78.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
