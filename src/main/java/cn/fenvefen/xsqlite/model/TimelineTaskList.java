package cn.fenvefen.xsqlite.model;

import android.database.Cursor;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.BatchData;
import cn.fenvefen.xsqlite.util.MapComparatorTimeAscRankAscAlldayFirst;
import cn.fenvefen.xsqlite.util.MyData;
import cn.fenvefen.xsqlite.util.RepeatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * The timeline list of one group of tasks (a position's, a project's or a member's), built the
 * way MTag.selectTaskListInTag builds a tag's: task and schedule rows with subtask_num, role,
 * member_num and alert_time, repeating tasks expanded up to the start of tomorrow, then sorted and
 * given check_status and day headers. Values are bound as parameters.
 */
final class TimelineTaskList {

	private TimelineTaskList() {
	}

	/**
	 * @param taskIdsSql a parenthesised subquery giving the group's task ids, with ? for each of
	 *            taskIdsArgs
	 */
	static ArrayList<Map<String, String>> select(String teamId, String userId,
			String taskIdsSql, String[] taskIdsArgs) {
		ArrayList<String> args = new ArrayList<String>();
		// The inner join drops tasks that have no schedule row.
		String sqlTS = "(select T.*, schedule_id,end_at,is_all_day,is_repeat,start_at"
				+ " from (("
				+ "select uid,name,position_id,privacy,project_id,rank,team_id,user_id"
				+ " from task"
				+ " where team_id=? and uid in " + taskIdsSql + ")as T  inner join "
				+ "(select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id"
				+ " from schedule"
				+ " where team_id=? and task_id in " + taskIdsSql + ")"
				+ " on uid=task_id"
				+ ")) as TS";
		args.add(teamId);
		addAll(args, taskIdsArgs);
		args.add(teamId);
		addAll(args, taskIdsArgs);
		String sqlTSS = "select TS.*,"
				+ " count(subtask_id) as subtask_num"
				+ " from ("
				+ sqlTS
				+ " left join "
				+ "(select task_id,uid as subtask_id"
				+ " from attached_task"
				+ " where team_id=? and task_id in " + taskIdsSql + ")"
				+ " on uid=task_id"
				+ ")"
				+ " group by uid";
		args.add(teamId);
		addAll(args, taskIdsArgs);
		ArrayList<Map<String, String>> resultList = query(sqlTSS, args);

		// 获取这些任务的参与者
		args.clear();
		args.add(teamId);
		addAll(args, taskIdsArgs);
		ArrayList<Map<String, String>> memberList = query("select task_id,user_id,role"
				+ " from task_user_map where team_id=? and task_id in " + taskIdsSql, args);

		// 当前用户的提醒设置
		args.clear();
		args.add(teamId);
		args.add(userId);
		ArrayList<Map<String, String>> alertList = query("select alert_time,schedule_id"
				+ " from schedule_alert where team_id=? and user_id=?"
				+ " order by updated_at desc", args);

		ArrayList<Map<String, String>> repeatTask = new ArrayList<Map<String, String>>();
		ArrayList<String> repeatIds = new ArrayList<String>();
		for (int i = 0; i < resultList.size(); i++) {
			Map<String, String> taskItem = resultList.get(i);
			// member_num is a flag as in MTag: "2" once any member has the participant role.
			taskItem.put("member_num", "1");
			for (int j = 0; j < memberList.size(); j++) {
				Map<String, String> memberItem = memberList.get(j);
				if (memberItem.get("task_id").equals(taskItem.get("uid"))) {
					String role = memberItem.get("role");
					if (memberItem.get("user_id").equals(userId)) {
						taskItem.put("role", role);
					}
					if ((Access.ROLE_BASE_PARTICIPANT + "").equals(role)) {
						taskItem.put("member_num", "2");
					}
					memberList.remove(j);
					j--;
				}
			}
			// The newest alert of the schedule comes first.
			for (int k = 0; k < alertList.size(); k++) {
				if (taskItem.get("schedule_id").equals(alertList.get(k).get("schedule_id"))) {
					taskItem.put("alert_time", alertList.get(k).get("alert_time"));
					alertList.remove(k);
					break;
				}
			}
			// Repeating tasks come back only as their occurrences.
			if ("1".equals(taskItem.get("is_repeat"))) {
				resultList.remove(i);
				repeatTask.add(taskItem);
				repeatIds.add(taskItem.get("schedule_id"));
				i--;
			}
		}
		memberList.clear();
		alertList.clear();

		if (repeatIds.size() > 0) {
			args.clear();
			args.add(teamId);
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < repeatIds.size(); i++) {
				marks.append(i == 0 ? "?" : ",?");
				args.add(repeatIds.get(i));
			}
			ArrayList<Map<String, String>> repeatList = query("select repeat_start,repeat_end,"
					+ "repeat_count,repeat_start_day,day_interval,repeat_start_week,week_interval,"
					+ "repeat_start_month,month_interval,repeat_start_year,year_interval,"
					+ "month,week,weekday,day,schedule_id"
					+ " from schedule_repeat where team_id=? and schedule_id in (" + marks + ")", args);
			for (Map<String, String> item : repeatTask) {
				for (int j = 0; j < repeatList.size(); j++) {
					if (repeatList.get(j).get("schedule_id").equals(item.get("schedule_id"))) {
						repeatList.get(j).remove("schedule_id");
						item.putAll(repeatList.get(j));
						repeatList.remove(j);
						break;
					}
				}
			}
			// Occurrences from 0 up to the start of the next day, as in MTag.
			long repeatEndInSec = MyData.getNextDayBeginInSec();
			for (Map<String, String> item : repeatTask) {
				resultList.addAll(RepeatHelper.repeateSchedule(item, 0L, repeatEndInSec, true));
			}
		}
		repeatTask.clear();
		Collections.sort(resultList, new MapComparatorTimeAscRankAscAlldayFirst());

		args.clear();
		args.add(teamId);
		addAll(args, taskIdsArgs);
		ArrayList<Map<String, String>> checkList = query("select schedule_id,start_at,user_id,"
				+ "status as check_status from schedule_check where team_id=? and task_id in "
				+ taskIdsSql + " order by start_at desc", args);
		RepeatHelper.addCheckAndDateToTask(resultList, checkList, userId, 0L);
		checkList.clear();
		return resultList;
	}

	static ArrayList<Map<String, String>> query(String sql, ArrayList<String> args) {
		// A null id is bound as the text "null", as MTask's quote turns it into 'null'.
		String[] values = new String[args.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.valueOf(args.get(i));
		}
		Cursor cursor = GroupDB.getInstance().rawQuery(sql, values);
		return BatchData.fromCursorToList(cursor);
	}

	private static void addAll(ArrayList<String> args, String[] values) {
		for (String value : values) {
			args.add(value);
		}
	}
}
