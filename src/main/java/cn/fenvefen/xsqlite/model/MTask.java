/*
 * Reads one user's tasks and their schedules from the shared GroupDB SQLite database and returns
 * them as lists of string maps for search, summary, widget, priority and timeline views. Most
 * public queries have a synchronous form and an asynchronous form. The synchronous form builds
 * SQL, converts each cursor with BatchData, joins rows by matching ids in nested loops and returns
 * the list. The asynchronous form reruns the same method on an AsyncTask, returns null at once
 * and, in all but one method, passes the result to the inherited dbAsynRecv receiver on the main
 * thread. Non-repeating schedules come straight from SQL, while repeating ones are paired with
 * their schedule_repeat rules and expanded by RepeatHelper for the requested window. Completion
 * comes from schedule_check rows, which are either filtered against or attached to each row, and
 * times are in seconds except in getRepeatTasksWithAttrInPeriod.
 */
package cn.fenvefen.xsqlite.model;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TTask;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.BatchData;
import cn.fenvefen.xsqlite.util.MapComparatorOnSequenceDesc;
import cn.fenvefen.xsqlite.util.MapComparatorTimeAscRankAscAlldayFirst;
import cn.fenvefen.xsqlite.util.MapComparatorTimeDescRankAscAlldayFirst;
import cn.fenvefen.xsqlite.util.MyData;
import cn.fenvefen.xsqlite.util.RepeatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MTask extends BaseModel {

	/**
	 * A null or empty id falls back to team 0. Any other value goes through Long.parseLong, so an
	 * id such as "abc" throws NumberFormatException before init runs.
	 */
	public MTask(String teamId) {
		if (!TextUtils.isEmpty(teamId)) {
			init(Long.parseLong(teamId));
		} else {
			init(0);
		}
	}

	public MTask(long teamId) {
		init(teamId);
	}

	/**
	 * Sets the inherited state that the rest of the class reads. teamId is later used by
	 * getTimelineTasks to scope its member, subtask and alert queries. The other fields are the
	 * GroupDB database, the task table name, the record model from GroupDB.getMRecord and the
	 * TTask table description. Every query in this class still calls GroupDB.getInstance()
	 * directly rather than going through the stored database.
	 */
	public void init(long teamId) {
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TTask.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TTask().init(TTask.Table_Name, TTask.Table_ID, TTask.Field_Uid, 1, 1, 1, 1);
	}

	/**
	 * 按名称模糊搜索任务
	 * @param keyword	关键字
	 * @param isAsync
	 * @return 按start_at升序排列的任务,异步时返回null
	 */
	public ArrayList<Map<String, String>> searchTask(final String keyword,
			boolean isAsync) {
		// The async branch reruns this method with isAsync false inside doInBackground, so the SQL
		// exists in one place only. The caller gets null at once. The rows arrive later through
		// dbAsynRecv.receSelectResult with id 0, called from onPostExecute on the main thread, and
		// they are dropped if no receiver is set at that moment.
		if (isAsync) {
			AsyncTask<String, Integer, ArrayList<Map<String, String>>> asyncTask = new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
				@Override
				protected ArrayList<Map<String, String>> doInBackground(
						String... params) {
					return searchTask(params[0], false);
				}

				@Override
				protected void onPostExecute(
						ArrayList<Map<String, String>> result) {
					super.onPostExecute(result);
					if (dbAsynRecv != null) {
						dbAsynRecv.receSelectResult(result, 0);
					}
				}
			};
			asyncTask.execute(new String[] { keyword });
			return null;
		} else {
			// The Log.d calls throughout the class stamp System.currentTimeMillis under the DB tag
			// around each step, so step timings can be read from the log. They do not affect any
			// result.
			Log.d("DB", "MTask,1-1:" + System.currentTimeMillis());
			// Tasks whose name contains the keyword are left-joined to their team's icon and to
			// their schedules. A task without a schedule still appears, with null schedule
			// columns, and a task with several schedules appears once per schedule. The keyword is
			// bound as a parameter with % on both sides, so "ab" matches "xaby", and % or _ inside
			// the keyword still act as wildcards. In SQLite's ascending order, null start_at
			// values come first.
			String sql = "select * from ((select uid,name,team_id,rank from task where name like ?) left join (select icon,id from team) on team_id=id left join (select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id from schedule) on uid=task_id) order by start_at asc";
			Cursor corList = GroupDB.getInstance().rawQuery(sql,
					new String[] { "%" + keyword + "%" });
			Log.d("DB", "MTask,1-2:" + System.currentTimeMillis());
			// BatchData.fromCursorToList turns the cursor into a list of maps keyed by column
			// name. The rest of the class reads values by those names, such as start_at,
			// schedule_id or is_repeat.
			return BatchData.fromCursorToList(corList);
		}
	}

	/**
	 * 获取所有空间的当月的任务摘要
	 * @param userId	用户ID
	 * @param beginTimeInSec	本月初始时间
	 * @param endTimeInSec		本月结束时间
	 * @param isAsync
	 * @return 包括checkedtask:已完成的任务数,task_num:任务数
	 */
	public Map<String, String> getAllSpaceTaskAbstract(final String userId,
			final long beginTimeInSec, final long endTimeInSec, boolean isAsync) {
		// The synchronous path counts the user's occurrences in the window [beginTimeInSec,
		// endTimeInSec) and how many check rows are finished. It returns both as decimal strings
		// under task_num and checkedtask.
		if (!isAsync) {
			Log.d("DB", "MTask,2-1:" + System.currentTimeMillis());
			ArrayList<Map<String, String>> taskList = new ArrayList<Map<String, String>>();
			Map<String, String> result = new HashMap<String, String>();
			int taskNum = 0;
			int checkNum = 0;
			//id出现在当月的task
			String sqlUtIds = "(select task_id from task_user_map where user_id="
					+ quote(userId) + ")";
			// Joins the user's tasks with their schedules. A schedule is kept if it is
			// non-repeating and starts inside the window, or if it repeats at all. Repeating
			// schedules are kept whatever their own start_at, because their occurrences inside the
			// window are produced later by RepeatHelper. A task with two matching schedules yields
			// two rows.
			String sqlST = "select * from ((select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where uid in "
					+ sqlUtIds
					+ ") inner join (select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id from schedule where task_id in "
					+ sqlUtIds
					+ " and ((start_at<'"
					+ endTimeInSec
					+ "' and start_at>='"
					+ beginTimeInSec
					+ "' and is_repeat='0') or (is_repeat='1'))) on uid=task_id)";
			Cursor scheduleCor = GroupDB.getInstance()
					.rawQuery(sqlST, null);
			taskList = BatchData.fromCursorToList(scheduleCor);
			Log.d("DB", "MTask,2-2:" + System.currentTimeMillis());
			ArrayList<Map<String, String>> repeatTaskList = new ArrayList<Map<String, String>>();
			String scheduleIds = "";
			// This loop moves every row whose is_repeat is "1" out of taskList into repeatTaskList
			// and collects its quoted schedule_id. After removing at i, i-- makes the next pass
			// read the row that slid into slot i; without it every second row would be skipped.
			for (int i = 0; i < taskList.size(); i++) {
				Map<String, String> taskItem = taskList.get(i);
				String isRepeat = taskItem.get("is_repeat");
				if (isRepeat.equals("1")) {
					taskList.remove(i);
					i--;
					repeatTaskList.add(taskItem);
					scheduleIds = scheduleIds
							+ quote(taskItem.get("schedule_id")) + ",";
					continue;
				}
			}
			// Drops the trailing comma the loop leaves, so two ids become 'a','b' instead of
			// 'a','b',. When no repeating row was found, the string stays empty.
			if (scheduleIds.length() > 0) {
				scheduleIds = scheduleIds.substring(0, scheduleIds.length() - 1);
			}
			// Local copies of the schedule_repeat column names, concatenated into one select list.
			// The same block is repeated in the other window queries below, and each copy names
			// its columns separately.
			String DB_TABLE_SCHEDULE_REPEAT = "schedule_repeat";
			String DB_COL_SCHEDULE_REPEAT_START = "repeat_start";
			String DB_COL_SCHEDULE_REPEAT_END = "repeat_end";
			String DB_COL_SCHEDULE_REPEAT_COUNT = "repeat_count";
			String DB_COL_SCHEDULE_REPEAT_START_DAY = "repeat_start_day";
			String DB_COL_SCHEDULE_DAY_INTERVAL = "day_interval";// 间隔天数
			String DB_COL_SCHEDULE_REPEAT_START_WEEK = "repeat_start_week";
			String DB_COL_SCHEDULE_WEEK_INTERVAL = "week_interval";// 间隔周数

			String DB_COL_SCHEDULE_REPEAT_START_MONTH = "repeat_start_month";
			String DB_COL_SCHEDULE_MONTH_INTERVAL = "month_interval";// 间隔月数
			String DB_COL_SCHEDULE_REPEAT_START_YEAR = "repeat_start_year";
			String DB_COL_SCHEDULE_YEAR_INTERVAL = "year_interval";// 间隔年数

			String DB_COL_SCHEDULE_MONTH = "month";
			String DB_COL_SCHEDULE_WEEK = "week";
			String DB_COL_SCHEDULE_WEEKDAY = "weekday";
			String DB_COL_SCHEDULE_DAY = "day";

			String repeatColumns = DB_COL_SCHEDULE_REPEAT_START + ","
					+ DB_COL_SCHEDULE_REPEAT_END + ","
					+ DB_COL_SCHEDULE_REPEAT_COUNT + ","
					+ DB_COL_SCHEDULE_REPEAT_START_DAY + ","
					+ DB_COL_SCHEDULE_DAY_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_WEEK + ","
					+ DB_COL_SCHEDULE_WEEK_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_MONTH + ","
					+ DB_COL_SCHEDULE_MONTH_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_YEAR + ","
					+ DB_COL_SCHEDULE_YEAR_INTERVAL + ","
					+ DB_COL_SCHEDULE_MONTH + "," + DB_COL_SCHEDULE_WEEK + ","
					+ DB_COL_SCHEDULE_WEEKDAY + "," + DB_COL_SCHEDULE_DAY;
			// Fetches the rules for all repeating schedules in one query through the quoted id
			// list, rather than one query per schedule. schedule_id is added to the select list so
			// each rule can be matched back to its row.
			String sqlRepeat = "select " + repeatColumns + ",schedule_id"
					+ " from " + DB_TABLE_SCHEDULE_REPEAT + " where "
					+ "schedule_id" + " in (" + scheduleIds + ")";
			Cursor corRepeat = GroupDB.getInstance()
					.rawQuery(sqlRepeat, null);
			ArrayList<Map<String, String>> repeatList = BatchData
					.fromCursorToList(corRepeat);
			Log.d("DB", "MTask,2-3:" + System.currentTimeMillis());
			// Pairs each repeating row with the first rule that has the same schedule_id and
			// copies the rule's columns in with putAll. The rule's schedule_id key is removed
			// before the copy, so only the rule columns are added. The rule is then removed from
			// repeatList, so each rule is merged into at most one row and later scans are shorter.
			for (int i = 0; i < repeatTaskList.size(); i++) {
				Map<String, String> item = repeatTaskList.get(i);
				for (int j = 0; j < repeatList.size(); j++) {
					if (repeatList.get(j).get("schedule_id")
							.equals(item.get("schedule_id"))) {
						repeatList.get(j).remove("schedule_id");
						item.putAll(repeatList.get(j));
						repeatList.remove(j);
						break;
					}
				}
			}
			// Each merged repeating row is passed to RepeatHelper.repeateSchedule with the same
			// window. Only the size of the returned list is added, so a rule that yields 4
			// occurrences adds 4 to taskNum. A null return adds nothing.
			for (int i = 0; i < repeatTaskList.size(); i++) {
				ArrayList<Map<String, String>> scheduleList = RepeatHelper
						.repeateSchedule(repeatTaskList.get(i), beginTimeInSec,
								endTimeInSec,false);
				if (scheduleList != null) {
					taskNum = taskNum + scheduleList.size();
				}
			}
			// Non-repeating rows left in taskList count once each. For example, 5 single schedules
			// plus two rules that yield 4 and 3 occurrences give a task_num of 12.
			taskNum = taskNum + taskList.size();
			// Counts check rows with status '1' whose start_at lies in the same half-open window
			// and whose task is one of the user's tasks. The count is taken as stored and is not
			// matched against the occurrences counted above.
			String sqlC = "select  count(uid) as checkedtask from schedule_check where user_id="
					+ quote(userId)
					+ " and start_at>='"
					+ beginTimeInSec
					+ "' and start_at<'"
					+ endTimeInSec
					+ "' and status='1' and task_id in " + sqlUtIds;
			// This is the only cursor the class closes itself, in finally, so it is released even
			// if moveToFirst or getColumnIndex throws. An empty cursor leaves checkNum at 0.
			Cursor corCheck = null;
			try {
				corCheck = GroupDB.getInstance()
						.rawQuery(sqlC, null);
				if (corCheck.moveToFirst()) {
					checkNum = corCheck.getInt(corCheck
							.getColumnIndex("checkedtask"));
				}
			} finally {
				if (corCheck != null) {
					corCheck.close();
				}
			}
			result.put("checkedtask", checkNum + "");
			result.put("task_num", taskNum + "");
			Log.d("DB", "MTask,2-4:" + System.currentTimeMillis());
			return result;
		} else {
			// Arguments travel through execute as strings and are parsed back with Long.parseLong
			// inside doInBackground. The summary map is delivered through receFindResult with id
			// 0, so receivers must handle it there rather than in receSelectResult.
			AsyncTask<String, Integer, Map<String, String>> asyncTask = new AsyncTask<String, Integer, Map<String, String>>() {
				@Override
				protected Map<String, String> doInBackground(String... params) {
					String userId = params[0];
					long beginTimeInSec = Long.parseLong(params[1]);
					long endTimeInSec = Long.parseLong(params[2]);
					return getAllSpaceTaskAbstract(userId, beginTimeInSec,
							endTimeInSec, false);
				}

				@Override
				protected void onPostExecute(Map<String, String> result) {
					super.onPostExecute(result);
					if (dbAsynRecv != null) {
						dbAsynRecv.receFindResult(result, 0);
					}
				}
			};
			asyncTask.execute(userId, beginTimeInSec + "", endTimeInSec + "");
			return null;
		}
	}

	/**
	 * 按start_at获取所有空间的任务(含展开的未完成重复日程),分为今天、明天和之前三组
	 * @param userId	用户ID
	 * @param beginTimeInSec	开始时间
	 * @param endTimeInSec		结束时间
	 * @param searchId
	 * @param isAsync
	 * @return
	 */
	public ArrayList<Map<String, String>> getAllSpaceTaskForWidgetByTime(
			final String userId, final long beginTimeInSec,
			final long endTimeInSec, final int searchId, boolean isAsync) {
		// A null or empty user id stops here in both modes. The receiver, if set, is called at
		// once with a null list and the given searchId, and the method returns null.
		if (TextUtils.isEmpty(userId)) {
			if (dbAsynRecv != null) {
				dbAsynRecv.receSelectResult(null, searchId);
			}
			return null;
		} else {
			if (!isAsync) {
				Log.d("DB", "MTask,3-1:" + System.currentTimeMillis());
				// The lower bound of 0 means non-repeating schedules are read from time zero up to
				// endTimeInSec, so overdue items that start before beginTimeInSec are included.
				// Only repeating occurrences are limited to the requested window.
				long selectBeginInSec = 0;
				//取出id出现在当月的task,除了已删除的task(status=0)
				ArrayList<Map<String, String>> taskList = new ArrayList<Map<String, String>>();
				// Unlike the summary, only task_user_map rows with status '0' qualify here, so
				// tasks whose mapping has any other status are left out of both the single and the
				// repeating query.
				String sqlUtIds = "(select task_id from task_user_map where user_id="
						+ quote(userId) + " and status='0')";
				// Non-repeating schedules with start_at below endTimeInSec, inner-joined with the
				// qualifying tasks. A schedule whose task is not in the user's set is dropped.
				String sqlT = "select * from ((select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where uid in "
						+ sqlUtIds
						+ ") inner join (select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id from schedule where start_at<'"
						+ endTimeInSec
						+ "' and start_at>='"
						+ selectBeginInSec
						+ "' and is_repeat='0') on uid=task_id)";
				Cursor corTask = GroupDB.getInstance().rawQuery(
						sqlT, null);
				taskList = BatchData.fromCursorToList(corTask);
				Log.d("DB", "MTask,3-2:" + System.currentTimeMillis());

				String DB_COL_SCHEDULE_REPEAT_START = "repeat_start";
				String DB_COL_SCHEDULE_REPEAT_END = "repeat_end";
				String DB_COL_SCHEDULE_REPEAT_COUNT = "repeat_count";
				String DB_COL_SCHEDULE_REPEAT_START_DAY = "repeat_start_day";
				String DB_COL_SCHEDULE_DAY_INTERVAL = "day_interval";// 间隔天数
				String DB_COL_SCHEDULE_REPEAT_START_WEEK = "repeat_start_week";
				String DB_COL_SCHEDULE_WEEK_INTERVAL = "week_interval";// 间隔周数

				String DB_COL_SCHEDULE_REPEAT_START_MONTH = "repeat_start_month";
				String DB_COL_SCHEDULE_MONTH_INTERVAL = "month_interval";// 间隔月数
				String DB_COL_SCHEDULE_REPEAT_START_YEAR = "repeat_start_year";
				String DB_COL_SCHEDULE_YEAR_INTERVAL = "year_interval";// 间隔年数

				String DB_COL_SCHEDULE_MONTH = "month";
				String DB_COL_SCHEDULE_WEEK = "week";
				String DB_COL_SCHEDULE_WEEKDAY = "weekday";
				String DB_COL_SCHEDULE_DAY = "day";
				String DB_TABLE_SCHEDULE_REPEAT = "schedule_repeat";
				String DB_TABLE_SCHEDULE = "schedule";
				String repeatColumns = DB_COL_SCHEDULE_REPEAT_START + ","
						+ DB_COL_SCHEDULE_REPEAT_END + ","
						+ DB_COL_SCHEDULE_REPEAT_COUNT + ","
						+ DB_COL_SCHEDULE_REPEAT_START_DAY + ","
						+ DB_COL_SCHEDULE_DAY_INTERVAL + ","
						+ DB_COL_SCHEDULE_REPEAT_START_WEEK + ","
						+ DB_COL_SCHEDULE_WEEK_INTERVAL + ","
						+ DB_COL_SCHEDULE_REPEAT_START_MONTH + ","
						+ DB_COL_SCHEDULE_MONTH_INTERVAL + ","
						+ DB_COL_SCHEDULE_REPEAT_START_YEAR + ","
						+ DB_COL_SCHEDULE_YEAR_INTERVAL + ","
						+ DB_COL_SCHEDULE_MONTH + "," + DB_COL_SCHEDULE_WEEK
						+ "," + DB_COL_SCHEDULE_WEEKDAY + ","
						+ DB_COL_SCHEDULE_DAY;

				// 重复日程
				String sqlRS = "(select schedule_id,"
						+ repeatColumns
						+ ",end_at,is_all_day,is_repeat,start_at,task_id from ((select schedule_id,"
						+ repeatColumns
						+ " from "
						+ DB_TABLE_SCHEDULE_REPEAT
						+ " where repeat_start<='"
						+ endTimeInSec
						+ "' and (repeat_end='0' or repeat_end>='"
						+ beginTimeInSec
						+ "')) left join (select uid,end_at,is_all_day,is_repeat,start_at,task_id from "// 关联日程,取重复日程的部分属性
						+ DB_TABLE_SCHEDULE
						+ " where is_repeat='1') on schedule_id=uid))";
				// The rule subquery built just above keeps schedule_repeat rows that start by
				// endTimeInSec and whose repeat_end is '0' or not before beginTimeInSec. A
				// repeat_end of '0' is therefore treated as having no end. Each kept rule is
				// left-joined to its repeating schedule to get end_at, is_all_day and start_at.
				// Here sqlUT restricts tasks to the user's status-'0' mappings, and the inner join
				// in sqlRT drops any rule whose task is outside that set.
				String sqlUT = "(select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where uid in "
					+ sqlUtIds + ")";
				String sqlRT = "select * from ("// 关联重复task输出的信息
						+ sqlUT + " inner join " + sqlRS + " on uid=task_id)";
				Cursor corRepeatTask = GroupDB.getInstance()
						.rawQuery(sqlRT, null);
				ArrayList<Map<String, String>> repeatTask = BatchData
						.fromCursorToList(corRepeatTask);
				Log.d("DB", "MTask,3-3:" + System.currentTimeMillis());
				// 添加完成task
				String sqlSC = "select * from schedule_check where start_at>='"
						+ beginTimeInSec + "' and start_at<='" + endTimeInSec
						+ "' and user_id=" + quote(userId);
				Cursor corCheck = GroupDB.getInstance()
						.rawQuery(sqlSC, null);
				ArrayList<Map<String, String>> checkList = BatchData
						.fromCursorToList(corCheck);
				Log.d("DB", "MTask,3-4:" + System.currentTimeMillis());

				// Every occurrence expanded from a rule goes through
				// RepeatHelper.ifNotCheckedThenInsert, which decides against checkList whether to
				// add it to taskList. The non-repeating rows already in taskList are not compared
				// with check rows in this method.
				for (int i = 0; i < repeatTask.size(); i++) {
					ArrayList<Map<String, String>> sList = RepeatHelper.repeateSchedule(
							repeatTask.get(i), beginTimeInSec, endTimeInSec,false);
					if (sList != null) {
						for (int j = 0; j < sList.size(); j++) {
							// 只加入计划内未完成的重复任务
							RepeatHelper.ifNotCheckedThenInsert(sList.get(j),
									taskList, checkList, userId);
						}
					}
				}
				if (taskList.size() > 0) {
					ArrayList<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
					// MyData returns these day boundaries in milliseconds. Dividing by 1000 makes
					// them comparable with start_at, which is stored in seconds.
					long todayTimeInSec = MyData.getDayBeginInMil() / 1000;//当天0点的秒数
					long tommTimeInSec = MyData.getNextDay0C() / 1000;//第二天0点的秒数
					long timeBeforInSec = 0;
					// Header rows carry only is_date '1' and a day_time. They are added in the
					// order today, tomorrow, before, so once any task exists all three headers
					// appear, even when a group is empty. The before header uses day_time 0.
					Map<String, String> dataToday = new HashMap<String, String>();
					dataToday.put("is_date", "1");
					dataToday.put("day_time", "" + todayTimeInSec);
					
					Map<String, String> dataTomm = new HashMap<String, String>();
					dataTomm.put("is_date", "1");
					dataTomm.put("day_time", tommTimeInSec + "");
					
					Map<String, String> dataBefore = new HashMap<String, String>();
					dataBefore.put("is_date", "1");
					dataBefore.put("day_time", timeBeforInSec + "");
					
					resultList.add(dataToday);
					resultList.add(dataTomm);
					resultList.add(dataBefore);
					
					//先按start_at大小分组，再各组内分别排序
					ArrayList<Map<String, String>> beforList = new ArrayList<Map<String, String>>();
					ArrayList<Map<String, String>> todayList = new ArrayList<Map<String, String>>();
					ArrayList<Map<String, String>> tommList = new ArrayList<Map<String, String>>();
					
					long itemTimeInSec = 0;
					// Buckets by start_at. With todayTimeInSec 1000 and tommTimeInSec 2000, a
					// start_at of 2500 goes to tommList, 1500 to todayList and 500 to beforList.
					// Everything from tomorrow's start onward, not just tomorrow, lands in
					// tommList. A start_at that is not a number throws NumberFormatException.
					for (int i = 0; i < taskList.size(); i++) {
						Map<String, String> item = taskList.get(i);
						itemTimeInSec = Long.parseLong(item.get("start_at"));
						if (itemTimeInSec >= tommTimeInSec) {
							tommList.add(item);
						} else if (itemTimeInSec >= todayTimeInSec && itemTimeInSec < tommTimeInSec) {
							todayList.add(item);
						} else {
							beforList.add(item);
						}
					}
					
					//按start_at升序排序今天及明天的数据
					Collections.sort(todayList, new MapComparatorTimeAscRankAscAlldayFirst());
					// Each item is inserted at the current index of the tomorrow header, so it
					// lands just before that header and after the items already placed, which
					// keeps the sorted order. indexOf finds the header by map equality. That works
					// because headers hold only is_date and day_time and have distinct day_time
					// values.
					for (Map<String, String> item : todayList) {
						int index = resultList.indexOf(dataTomm);
						resultList.add(index, item);
					}
					todayList.clear();
					
					Collections.sort(tommList, new MapComparatorTimeAscRankAscAlldayFirst());
					// Tomorrow items are placed the same way, in front of the before header.
					for (Map<String, String> item : tommList) {
						int index = resultList.indexOf(dataBefore);
						resultList.add(index, item);
					}
					tommList.clear();
					
					//按start_at降序排序之前的数据
					Collections.sort(beforList, new MapComparatorTimeDescRankAscAlldayFirst());
					// Past items are appended after the before header, newest first. The final
					// layout is: today header, today items, tomorrow header, later items, before
					// header, past items.
					for (Map<String, String> item : beforList) {
						resultList.add(item);
					}
					beforList.clear();
				
					Log.d("DB", "MTask,3-5-1:" + System.currentTimeMillis());
					return resultList;
				} else {
					Log.d("DB", "MTask,3-5-2:" + System.currentTimeMillis());
					return taskList;
				}
			} else {
				// searchId is kept in a field of the anonymous task. doInBackground parses it, and
				// onPostExecute reports it back with the result, so the caller can tell concurrent
				// requests apart.
				AsyncTask<String, Integer, ArrayList<Map<String, String>>> asyncTask = new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
					private int searchId;

					@Override
					protected ArrayList<Map<String, String>> doInBackground(
							String... params) {
						String userId = params[0];
						long beginTime = Long.parseLong(params[1]);
						long endTime = Long.parseLong(params[2]);
						searchId = Integer.parseInt(params[3]);
						return getAllSpaceTaskForWidgetByTime(userId,
								beginTime, endTime, searchId, false);
					}

					@Override
					protected void onPostExecute(
							ArrayList<Map<String, String>> result) {
						super.onPostExecute(result);
						if (dbAsynRecv != null) {
							dbAsynRecv.receSelectResult(result, searchId);
						}
					}
				};
				asyncTask.execute(userId, beginTimeInSec + "",
						endTimeInSec + "", searchId + "");
				return null;
			}
		}
	}

	/**
	 * 获取所有空间内指定时间范围内的某任务.先找出计划范围内的非重复日程(与指定时间范围有交集)，再展开重复日程
	 * @param userId	用户ID
	 * @param beginTimeInSec	开始时间
	 * @param endTimeInSec		结束时间
	 * @param selectId
	 * @param isAsync
	 * @return
	 */
	public ArrayList<Map<String, String>> getAllSpaceTaskWithStatusByTime(
            final String userId, final long beginTimeInSec,
            final long endTimeInSec, final int selectId, boolean isAsync) {
        // The synchronous path returns the non-repeating rows and the occurrences expanded inside
        // [beginTimeInSec, endTimeInSec). Each row carries a status key of "0" or "1", taken from
        // the user's finished check rows.
        if (!isAsync) {
            Log.d("DB", "MTask,4-1:" + System.currentTimeMillis());
            ArrayList<Map<String, String>> taskList = new ArrayList<Map<String, String>>();
            //在指定时间内的用户相关的task
            String sqlUtIds = "(select task_id from task_user_map where user_id="
                    + quote(userId) + ")";
            // Same schedule filter as the monthly summary: non-repeating schedules inside the
            // window, plus every repeating schedule, joined with the user's tasks from any space.
            String sqlST = "select * from ((select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where uid in "
                    + sqlUtIds
                    + ") inner join (select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id from schedule where task_id in "
                    + sqlUtIds
                    + " and ((start_at<'"
                    + endTimeInSec
                    + "' and start_at>='"
                    + beginTimeInSec
                    + "' and is_repeat='0') or (is_repeat='1'))) on uid=task_id)";
            Cursor scheduleCor = GroupDB.getInstance()
                    .rawQuery(sqlST, null);
            taskList = BatchData.fromCursorToList(scheduleCor);
            Log.d("DB", "MTask,2-2:" + System.currentTimeMillis());
            ArrayList<Map<String, String>> repeatTaskList = new ArrayList<Map<String, String>>();
            String scheduleIds = "";
            // Same in-place split as in getAllSpaceTaskAbstract. Repeating rows move to
            // repeatTaskList, and their quoted schedule ids are joined for the rule query.
            for (int i = 0; i < taskList.size(); i++) {
                Map<String, String> taskItem = taskList.get(i);
                String isRepeat = taskItem.get("is_repeat");
                if (isRepeat.equals("1")) {
                    taskList.remove(i);
                    i--;
                    repeatTaskList.add(taskItem);
                    scheduleIds = scheduleIds
                            + quote(taskItem.get("schedule_id")) + ",";
                    continue;
                }
            }
            if (scheduleIds.length() > 0) {
                scheduleIds = scheduleIds.substring(0, scheduleIds.length() - 1);
            }
            String DB_TABLE_SCHEDULE_REPEAT = "schedule_repeat";
            String DB_COL_SCHEDULE_REPEAT_START = "repeat_start";
            String DB_COL_SCHEDULE_REPEAT_END = "repeat_end";
            String DB_COL_SCHEDULE_REPEAT_COUNT = "repeat_count";
            String DB_COL_SCHEDULE_REPEAT_START_DAY = "repeat_start_day";
            String DB_COL_SCHEDULE_DAY_INTERVAL = "day_interval";// 间隔天数
            String DB_COL_SCHEDULE_REPEAT_START_WEEK = "repeat_start_week";
            String DB_COL_SCHEDULE_WEEK_INTERVAL = "week_interval";// 间隔周数

            String DB_COL_SCHEDULE_REPEAT_START_MONTH = "repeat_start_month";
            String DB_COL_SCHEDULE_MONTH_INTERVAL = "month_interval";// 间隔月数
            String DB_COL_SCHEDULE_REPEAT_START_YEAR = "repeat_start_year";
            String DB_COL_SCHEDULE_YEAR_INTERVAL = "year_interval";// 间隔年数

            String DB_COL_SCHEDULE_MONTH = "month";
            String DB_COL_SCHEDULE_WEEK = "week";
            String DB_COL_SCHEDULE_WEEKDAY = "weekday";
            String DB_COL_SCHEDULE_DAY = "day";
            
            String repeatColumns = DB_COL_SCHEDULE_REPEAT_START + ","
                    + DB_COL_SCHEDULE_REPEAT_END + ","
                    + DB_COL_SCHEDULE_REPEAT_COUNT + ","
                    + DB_COL_SCHEDULE_REPEAT_START_DAY + ","
                    + DB_COL_SCHEDULE_DAY_INTERVAL + ","
                    + DB_COL_SCHEDULE_REPEAT_START_WEEK + ","
                    + DB_COL_SCHEDULE_WEEK_INTERVAL + ","
                    + DB_COL_SCHEDULE_REPEAT_START_MONTH + ","
                    + DB_COL_SCHEDULE_MONTH_INTERVAL + ","
                    + DB_COL_SCHEDULE_REPEAT_START_YEAR + ","
                    + DB_COL_SCHEDULE_YEAR_INTERVAL + ","
                    + DB_COL_SCHEDULE_MONTH + "," + DB_COL_SCHEDULE_WEEK + ","
                    + DB_COL_SCHEDULE_WEEKDAY + "," + DB_COL_SCHEDULE_DAY;
            String sqlRepeat = "select " + repeatColumns + ",schedule_id"
                    + " from " + DB_TABLE_SCHEDULE_REPEAT + " where "
                    + "schedule_id" + " in (" + scheduleIds + ")";
            Cursor corRepeat = GroupDB.getInstance()
                    .rawQuery(sqlRepeat, null);
            ArrayList<Map<String, String>> repeatList = BatchData
                    .fromCursorToList(corRepeat);
            Log.d("DB", "MTask,2-3:" + System.currentTimeMillis());
            // Merges each repeating row with its first matching rule and consumes that rule, as in
            // the summary method.
            for (int i = 0; i < repeatTaskList.size(); i++) {
                Map<String, String> item = repeatTaskList.get(i);
                for (int j = 0; j < repeatList.size(); j++) {
                    if (repeatList.get(j).get("schedule_id")
                            .equals(item.get("schedule_id"))) {
                        repeatList.get(j).remove("schedule_id");
                        item.putAll(repeatList.get(j));
                        repeatList.remove(j);
                        break;
                    }
                }
            }
            // Expanded occurrences are appended to taskList, so non-repeating rows and generated
            // rows receive a status in the same loop below.
            for (int i = 0; i < repeatTaskList.size(); i++) {
                ArrayList<Map<String, String>> scheduleList = RepeatHelper
                        .repeateSchedule(repeatTaskList.get(i), beginTimeInSec,
                                endTimeInSec,false);
                if (scheduleList != null) {
                    for (Map<String, String> item : scheduleList) {
                        taskList.add(item);
                    }
                }
            }
            // Only finished check rows (status '1') of the user's tasks with start_at in [begin,
            // end) are loaded.
            String sqlC = "select * from schedule_check where user_id="
                    + quote(userId)
                    + " and start_at>='"
                    + beginTimeInSec
                    + "' and start_at<'"
                    + endTimeInSec
                    + "' and status='1' and task_id in " + sqlUtIds;
            Cursor corCheck = GroupDB.getInstance()
                    .rawQuery(sqlC, null);
            ArrayList<Map<String, String>> checkList = BatchData
                    .fromCursorToList(corCheck);
            // A row counts as finished only when a check row has both the same schedule_id and the
            // same start_at. For example, a daily rule with schedule_id s1 and occurrences at 100
            // and 200 matches a check row (s1, 200) only on the second occurrence, which gets
            // status "1", while the first keeps "0". A matched check row is removed, so it can
            // mark at most one row.
            for (int i = 0; i < taskList.size(); i++) {
                Map<String, String> item = taskList.get(i);
                // 以schedule_id+start_at匹配完成记录
                String scheduleId = item.get("schedule_id");
                String startAt = item.get("start_at");
                item.put("status", "0");//0:未完成的task,1:完成的task
                for (int j = 0; j < checkList.size(); j++) {
                    Map<String, String> checkItem = checkList.get(j);
                    String checkScheduleId = checkItem.get("schedule_id");
                    String checkScheduleStartAt = checkItem.get("start_at");
                    if (scheduleId.equals(checkScheduleId)
                            && startAt.equals(checkScheduleStartAt)) {
                        item.put("status", checkItem.get("status"));
                        checkList.remove(j);
                        break;
                    }
                }
            }
            return taskList;
        } else {
            // Async variant. selectId is parsed in doInBackground into a field, so onPostExecute
            // can pass it to receSelectResult.
            AsyncTask<String, Integer, ArrayList<Map<String, String>>> asyncTask = new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
                private int selectId = 0;

                @Override
                protected ArrayList<Map<String, String>> doInBackground(
                        String... params) {
                    String userId = params[0];
                    long beginTime = Long.parseLong(params[1]);
                    long endTime = Long.parseLong(params[2]);
                    this.selectId = Integer.parseInt(params[3]);
                    return getAllSpaceTaskWithStatusByTime(userId, beginTime, endTime,
                            selectId, false);
                }

                @Override
                protected void onPostExecute(
                        ArrayList<Map<String, String>> result) {
                    super.onPostExecute(result);
                    if (dbAsynRecv != null) {
                        dbAsynRecv.receSelectResult(result, this.selectId);
                    }
                }
            };
            asyncTask.execute(userId, beginTimeInSec + "", endTimeInSec + "",
                    "" + selectId);
            return null;
        }
    }
	
	/**
	 * 获取所有空间内指定时间范围内的某任务.先找出计划范围内的非重复日程(与指定时间范围有交集)，再展开重复日程
	 * @param userId	用户ID
	 * @param beginTimeInSec	开始时间
	 * @param endTimeInSec		结束时间
	 * @param selectId
	 * @param isAsync
	 * @return
	 */
	public ArrayList<Map<String, String>> getAllSpaceTaskByTime(
			final String userId, final long beginTimeInSec,
			final long endTimeInSec,final int selectId, boolean isAsync) {
		// The synchronous path returns the non-repeating rows in the window and the occurrences
		// expanded from repeating schedules, each row carrying the user's role. Check data is then
		// attached by RepeatHelper.addCheckAndDateToTask.
		if (!isAsync) {
			Log.d("DB", "MTask,4-1:" + System.currentTimeMillis());
			ArrayList<Map<String, String>> taskList = new ArrayList<Map<String, String>>();
			//在指定时间内的用户相关的task
			String sqlUtIds = "(select task_id from task_user_map where user_id="
					+ quote(userId) + ")";
			// Same schedule filter as above, aliased S, left-joined on task_id with the user's
			// task_user_map rows, aliased U, so each schedule row carries the user's role. The
			// outer select renames S.task_id to task_id for the next join.
			String sqlSR = "(select schedule_id,end_at,is_all_day,is_repeat,start_at,S.task_id as task_id,role from ((select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id from schedule where (task_id in "
					+ sqlUtIds
					+ " and ((start_at<'"
					+ endTimeInSec
					+ "' and start_at>='"
					+ beginTimeInSec
					+ "' and is_repeat='0') or (is_repeat='1')))) as S left join (select task_id,role from task_user_map where user_id="
					+ quote(userId)
					+ ") as U  on S.task_id=U.task_id))";
			// Adds the task columns through a left join on task_id. The output column list is
			// explicit, and weight is not among the columns returned.
			String sqlSRT = "select uid,name,position_id,privacy,project_id,rank,team_id,user_id,role,schedule_id,end_at,is_all_day,is_repeat,start_at from ("
					+ sqlSR
					+ " left join (select uid,name,position_id,privacy,project_id,rank,team_id,user_id from task) on task_id=uid)";
			Cursor corTaskList = GroupDB.getInstance().rawQuery(
					sqlSRT, null);
			taskList = BatchData.fromCursorToList(corTaskList);
			Log.d("DB", "MTask,4-2:" + System.currentTimeMillis());
			ArrayList<Map<String, String>> repeatTaskList = new ArrayList<Map<String, String>>();
			String scheduleIds = "";
			// Splits out repeating rows and gathers their quoted schedule ids, as in the methods
			// above.
			for (int i = 0; i < taskList.size(); i++) {
				Map<String, String> taskItem = taskList.get(i);
				String isRepeat = taskItem.get("is_repeat");
				if (isRepeat.equals("1")) {
					taskList.remove(i);
					i--;
					repeatTaskList.add(taskItem);
					scheduleIds = scheduleIds
							+ quote(taskItem.get("schedule_id")) + ",";
					continue;
				}
			}
			if (scheduleIds.length() > 0) {
				scheduleIds = scheduleIds.substring(0, scheduleIds.length() - 1);
			}
			String DB_TABLE_SCHEDULE_REPEAT = "schedule_repeat";
			String DB_COL_SCHEDULE_REPEAT_START = "repeat_start";
			String DB_COL_SCHEDULE_REPEAT_END = "repeat_end";
			String DB_COL_SCHEDULE_REPEAT_COUNT = "repeat_count";
			String DB_COL_SCHEDULE_REPEAT_START_DAY = "repeat_start_day";
			String DB_COL_SCHEDULE_DAY_INTERVAL = "day_interval";// 间隔天数
			String DB_COL_SCHEDULE_REPEAT_START_WEEK = "repeat_start_week";
			String DB_COL_SCHEDULE_WEEK_INTERVAL = "week_interval";// 间隔周数

			String DB_COL_SCHEDULE_REPEAT_START_MONTH = "repeat_start_month";
			String DB_COL_SCHEDULE_MONTH_INTERVAL = "month_interval";// 间隔月数
			String DB_COL_SCHEDULE_REPEAT_START_YEAR = "repeat_start_year";
			String DB_COL_SCHEDULE_YEAR_INTERVAL = "year_interval";// 间隔年数

			String DB_COL_SCHEDULE_MONTH = "month";
			String DB_COL_SCHEDULE_WEEK = "week";
			String DB_COL_SCHEDULE_WEEKDAY = "weekday";
			String DB_COL_SCHEDULE_DAY = "day";
			
			String repeatColumns = DB_COL_SCHEDULE_REPEAT_START + ","
					+ DB_COL_SCHEDULE_REPEAT_END + ","
					+ DB_COL_SCHEDULE_REPEAT_COUNT + ","
					+ DB_COL_SCHEDULE_REPEAT_START_DAY + ","
					+ DB_COL_SCHEDULE_DAY_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_WEEK + ","
					+ DB_COL_SCHEDULE_WEEK_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_MONTH + ","
					+ DB_COL_SCHEDULE_MONTH_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_YEAR + ","
					+ DB_COL_SCHEDULE_YEAR_INTERVAL + ","
					+ DB_COL_SCHEDULE_MONTH + "," + DB_COL_SCHEDULE_WEEK + ","
					+ DB_COL_SCHEDULE_WEEKDAY + "," + DB_COL_SCHEDULE_DAY;
			String sqlRepeat = "select " + repeatColumns
					+ ",schedule_id" 
					+ " from "+ DB_TABLE_SCHEDULE_REPEAT + " where "
					+ "schedule_id" + " in (" + scheduleIds + ")";
			Cursor corRepeat = GroupDB.getInstance().rawQuery(
					sqlRepeat, null);
			ArrayList<Map<String, String>> repeatList = BatchData
					.fromCursorToList(corRepeat);
			Log.d("DB", "MTask,4-3:" + System.currentTimeMillis());
			for (int i = 0; i < repeatTaskList.size(); i++) {
				Map<String, String> item = repeatTaskList.get(i);
				for (int j = 0; j < repeatList.size(); j++) {
					if (repeatList.get(j).get("schedule_id")
							.equals(item.get("schedule_id"))) {
						repeatList.get(j).remove("schedule_id");
						item.putAll(repeatList.get(j));
						repeatList.remove(j);
						break;
					}
				}
			}
			for(int i=0;i<repeatTaskList.size();i++){
				ArrayList<Map<String, String>> scheduleList = RepeatHelper
						.repeateSchedule(repeatTaskList.get(i), beginTimeInSec,
								endTimeInSec,false);
				if (scheduleList != null) {
					for (int j = 0; j < scheduleList.size(); j++) {
						taskList.add(scheduleList.get(j));
					}
				}
			}
			// Loads all of the user's check rows for these tasks, with no time bound, newest
			// start_at first, and with status renamed to check_status. They are passed to
			// addCheckAndDateToTask with a base time of 0, together with the generated rows now in
			// taskList.
			String sqlC = "select schedule_id,start_at,user_id,status as check_status from schedule_check where user_id="
					+ quote(userId)
					+ " and task_id in "
					+ sqlUtIds + " order by start_at desc";
			Cursor corCheck = GroupDB.getInstance().rawQuery(
					sqlC, null);
			ArrayList<Map<String, String>> checkList = BatchData
					.fromCursorToList(corCheck);
			//taskList包含生成的重复日程
			RepeatHelper.addCheckAndDateToTask(taskList, checkList, userId, 0L);
			
			Log.d("DB", "MTask,4-4:" + System.currentTimeMillis());
			return taskList;
		} else {
			// Async variant. It forwards the parsed selectId to the receiver after the background
			// run.
			AsyncTask<String, Integer, ArrayList<Map<String, String>>> asyncTask = new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
				private int selectId = 0;
				@Override
				protected ArrayList<Map<String, String>> doInBackground(
						String... params) {
					String userId = params[0];
					long beginTime = Long.parseLong(params[1]);
					long endTime = Long.parseLong(params[2]);
					this.selectId = Integer.parseInt(params[3]);
					return getAllSpaceTaskByTime(userId,
							beginTime, endTime, selectId, false);
				}

				@Override
				protected void onPostExecute(
						ArrayList<Map<String, String>> result) {
					super.onPostExecute(result);
					if (dbAsynRecv != null) {
						dbAsynRecv.receSelectResult(result, this.selectId);
					}
				}
			};
			asyncTask.execute(new String[] { userId, beginTimeInSec + "", endTimeInSec + "", "" + selectId });
			return null;
		}
	}
	
	/**
	 * 获取空间内全部repeat的task的全部属性
	 * @param spaceId	空间ID	
	 * @param userId	用户ID
	 * @param selectId
	 * @param isAsync
	 * @return	Map<String, String> :
	 * uid:task_id;name;schedule_id;start_at;end_at
	 * is_all_day;subtask_num;member_num
	 * is_repeat;repeat_start;repeat_end;repeat_count;repeat_start_day;
	 * day_interval;repeat_start_week;week_interval;repeat_start_month;
	 * month_interval;repeat_start_year;year_interval;month;week;weekday;day
	 * alert_time(非必要);role
	 */
	public ArrayList<Map<String, String>> getAllRepeatTasksWithAttr(
			final String spaceId, final String userId, int selectId,
			boolean isAsync){
		// Walks from rules to tasks: schedule_repeat rows of the space, then the user's mappings
		// for those tasks, then the tasks, their schedules, the user's alerts, subtasks and all
		// members. Each step that comes back empty returns the empty list at once. The work runs
		// on the calling thread.
		ArrayList<Map<String, String>> repeatTasks = new ArrayList<Map<String, String>>();
		String sqlScheduleRepeat = "select * from schedule_repeat where team_id="
				+ quote(spaceId);
		Cursor curScheduleRepeat = GroupDB.getInstance().rawQuery(
				sqlScheduleRepeat, null);
		ArrayList<Map<String, String>> listScheduleRepeat = BatchData
				.fromCursorToList(curScheduleRepeat);
		if (listScheduleRepeat.size() == 0) {
			return repeatTasks;
		}
		// inArgs builds a parenthesised, quoted id list. It is called only after the size check
		// above, so the list is never empty here.
		String rawTaskIdInArgs = inArgs(listScheduleRepeat,
				"task_id");
		// Keeps only the tasks in which this user has a task_user_map row in the space.
		// taskIdsInArgs is rebuilt from these rows and used by every later query.
		String sqlTaskUser = "select * from task_user_map where team_id="
				+ quote(spaceId)
				+ " and user_id=" + quote(userId)
				+ " and task_id in "
				+ rawTaskIdInArgs;
		Cursor curTaskUser = GroupDB.getInstance()
				.rawQuery(sqlTaskUser, null);
		ArrayList<Map<String, String>> listTaskUser = BatchData
				.fromCursorToList(curTaskUser);
		if (listTaskUser.size() == 0) {
			return repeatTasks;
		}
		String taskIdsInArgs = inArgs(listTaskUser,
				"task_id");
		String sqlTask = "select * from task where team_id=" + quote(spaceId)
				+ " and uid in "
				+ taskIdsInArgs;
		Cursor curTasks = GroupDB.getInstance().rawQuery(
				sqlTask, null);
		ArrayList<Map<String, String>> listTasks = BatchData
				.fromCursorToList(curTasks);
		if (listTasks.size() == 0) {
			return repeatTasks;
		}
		// Loads every schedule of those tasks, non-repeating ones included. A schedule without a
		// matching rule is skipped in the assembly loop below.
		String sqlSchedule = "select * from schedule where team_id="
				+ quote(spaceId)
				+ " and task_id in "
				+ taskIdsInArgs;
		Cursor curSchedule = GroupDB.getInstance().rawQuery(
				sqlSchedule, null);
		ArrayList<Map<String, String>> listSchedules = BatchData
				.fromCursorToList(curSchedule);
		if (listSchedules.size() == 0) {
			return repeatTasks;
		}
		String scheduleIdsInArgs = inArgs(listSchedules,
				"uid");
		// Alerts are ordered by updated_at descending, so the newest alert for a schedule comes
		// first in listAlert.
		String sqlAlerts = "select * "
                + " from schedule_alert where team_id=" + quote(spaceId)
				+ " and user_id=" + quote(userId)
				+ " and schedule_id in "
				+ scheduleIdsInArgs + " order by updated_at desc";
		Cursor curAlert = GroupDB.getInstance().rawQuery(
				sqlAlerts, null);
		ArrayList<Map<String, String>> listAlert = BatchData
				.fromCursorToList(curAlert);
		Log.d("DB", "getRepeatTasksWithAttrInPeriod -1-2:" + System.currentTimeMillis());

		String sqlAttachedTask = "select * from attached_task where team_id="
				+ quote(spaceId)
				+ " and task_id in " + taskIdsInArgs;
		Cursor curAttachedTask = GroupDB.getInstance().rawQuery(
				sqlAttachedTask, null);
		ArrayList<Map<String, String>> listAttachedTask = BatchData
				.fromCursorToList(curAttachedTask);

		// Loads the mappings of all users for these tasks. They are used only to count members.
		String sqlMember = "select * from task_user_map where team_id="
				+ quote(spaceId)
				+ " and task_id in " + taskIdsInArgs;
		Cursor curMember = GroupDB.getInstance().rawQuery(
				sqlMember, null);
		ArrayList<Map<String, String>> listMembers = BatchData
				.fromCursorToList(curMember);
		Log.d("DB", "getRepeatTasksWithAttrInPeriod -1-3:" + System.currentTimeMillis());

		// Builds one output row per schedule that has a task, a mapping for this user and a repeat
		// rule. A schedule missing any of the three is skipped.
		for (Map<String, String> scheduleItem : listSchedules) {
			String itemScheduleUid = scheduleItem.get("uid");

			String itemTaskUid = scheduleItem.get("task_id");

			Map<String, String> taskItem = BatchData.getItemByValue(
					listTasks, "uid", itemTaskUid);
			Map<String, String> taskUserItem = BatchData.getItemByValue(
					listTaskUser, "task_id",
					itemTaskUid);
			Map<String, String> scheduleRepeatItem = BatchData
					.getItemByValue(listScheduleRepeat,
							"schedule_id",
							itemScheduleUid);
			if (taskItem == null || taskUserItem == null
					|| scheduleRepeatItem == null) {
				continue;
			}
			Map<String, String> scheduleAlertItem = BatchData
					.getItemByValue(listAlert,
							"schedule_id",
							itemScheduleUid);
			//成员数
			int memberNum=0;
			// Counts mapping rows for the task across all users, so a task shared by the user and
			// two others gets a member_num of 3. Subtasks are counted the same way from
			// attached_task.
			for (Map<String, String> memberItem : listMembers) {
				if (memberItem.get("task_id").equals(itemTaskUid)) {
					memberNum++;
				}
			}
			//子任务数
			int subtaskNum=0;
			for (Map<String, String> attachedTaskItem : listAttachedTask) {
				if (attachedTaskItem.get("task_id").equals(itemTaskUid)) {
					subtaskNum++;
				}
			}
			
			// Each output row is a new HashMap filled from the source maps. Clearing the source
			// lists at the end therefore leaves the returned rows intact.
			Map<String, String> repeatTaskItem = new HashMap<String, String>();
			repeatTaskItem.putAll(taskItem);
			repeatTaskItem.put("schedule_id", itemScheduleUid);
			repeatTaskItem.put("start_at", scheduleItem.get("start_at"));
			repeatTaskItem.put("end_at", scheduleItem.get("end_at"));
			repeatTaskItem.put("is_all_day", scheduleItem.get("is_all_day"));
			repeatTaskItem.put("is_repeat", scheduleItem.get("is_repeat"));
			repeatTaskItem.put("subtask_num", subtaskNum + "");
			repeatTaskItem.put("member_num", memberNum + "");

			repeatTaskItem.put("repeat_start",
					scheduleRepeatItem.get("repeat_start"));
			repeatTaskItem.put("repeat_end",
					scheduleRepeatItem.get("repeat_end"));
			repeatTaskItem.put("repeat_count",
					scheduleRepeatItem.get("repeat_count"));
			repeatTaskItem.put("repeat_start_day",
					scheduleRepeatItem.get("repeat_start_day"));
			repeatTaskItem.put("day_interval",
					scheduleRepeatItem.get("day_interval"));
			repeatTaskItem.put("repeat_start_week",
					scheduleRepeatItem.get("repeat_start_week"));
			repeatTaskItem.put("week_interval",
					scheduleRepeatItem.get("week_interval"));
			repeatTaskItem.put("repeat_start_month",
					scheduleRepeatItem.get("repeat_start_month"));
			repeatTaskItem.put("month_interval",
					scheduleRepeatItem.get("month_interval"));
			repeatTaskItem.put("repeat_start_year",
					scheduleRepeatItem.get("repeat_start_year"));
			repeatTaskItem.put("year_interval",
					scheduleRepeatItem.get("year_interval"));
			repeatTaskItem.put("month", scheduleRepeatItem.get("month"));
			repeatTaskItem.put("week", scheduleRepeatItem.get("week"));
			repeatTaskItem.put("weekday", scheduleRepeatItem.get("weekday"));
			repeatTaskItem.put("day", scheduleRepeatItem.get("day"));

			repeatTaskItem.put("role", taskUserItem.get("role"));
			// alert_time is set only when an alert exists. Otherwise the key is absent rather than
			// null.
			if (scheduleAlertItem != null) {
				repeatTaskItem.put("alert_time",
						scheduleAlertItem.get("alert_time"));
			}
			repeatTasks.add(repeatTaskItem);
		}
		// The intermediate lists are emptied before returning. Only repeatTasks leaves the method.
		listScheduleRepeat.clear();
		listTaskUser.clear();
		listTasks.clear();
		listSchedules.clear();
		listAlert.clear();
		listAttachedTask.clear();
		listMembers.clear();
		Log.d("DB", "getRepeatTasksWithAttrInPeriod -2:" + System.currentTimeMillis());
		return repeatTasks;
	}
	
	/**
	 * 获取空间内repeat_start早于结束时间的重复任务及其属性
	 * @param spaceId	空间ID	
	 * @param userId	用户ID
	 * @param startTimeInMs	最小开始时间
	 * @param endTimeInMs	最大结束时间
	 * @return	Map<String, String> :
	 * uid:task_id;name;schedule_id;start_at;end_at
	 * is_all_day;subtask_num;member_num
	 * is_repeat;repeat_start;repeat_end;repeat_count;repeat_start_day;
	 * day_interval;repeat_start_week;week_interval;repeat_start_month;
	 * month_interval;repeat_start_year;year_interval;month;week;weekday;day
	 * alert_time(非必要);role
	 */
	public ArrayList<Map<String, String>> getRepeatTasksWithAttrInPeriod(
			String spaceId, String userId, long startTimeInMs, long endTimeInMs) {
		Log.d("DB", "getRepeatTasksWithAttrInPeriod -1:" + System.currentTimeMillis());
		// Converts the millisecond arguments to seconds with integer division, so 1999 ms becomes
		// 1 s. Only endTimeInSec is used below: the rule filter applies just the start bound,
		// repeat_start below the end, with the value unquoted.
		long startTimeInSec = startTimeInMs / 1000;
		long endTimeInSec = endTimeInMs / 1000;
		ArrayList<Map<String, String>> repeatTasks = new ArrayList<Map<String, String>>();
		String sqlScheduleRepeat = "select * from schedule_repeat where team_id="
				+ quote(spaceId)
				+ " and repeat_start<" + endTimeInSec;
		Cursor curScheduleRepeat = GroupDB.getInstance().rawQuery(
				sqlScheduleRepeat, null);
		ArrayList<Map<String, String>> listScheduleRepeat = BatchData
				.fromCursorToList(curScheduleRepeat);
		if (listScheduleRepeat.size() == 0) {
			return repeatTasks;
		}
		String rawTaskIdInArgs = inArgs(listScheduleRepeat,
				"task_id");
		String sqlTaskUser = "select * from task_user_map where team_id="
				+ quote(spaceId)
				+ " and user_id=" + quote(userId)
				+ " and task_id in "
				+ rawTaskIdInArgs;
		Cursor curTaskUser = GroupDB.getInstance()
				.rawQuery(sqlTaskUser, null);
		ArrayList<Map<String, String>> listTaskUser = BatchData
				.fromCursorToList(curTaskUser);
		if (listTaskUser.size() == 0) {
			return repeatTasks;
		}
		String taskIdsInArgs = inArgs(listTaskUser,
				"task_id");
		String sqlTask = "select * from task where team_id=" + quote(spaceId)
				+ " and uid in "
				+ taskIdsInArgs;
		Cursor curTasks = GroupDB.getInstance().rawQuery(
				sqlTask, null);
		ArrayList<Map<String, String>> listTasks = BatchData
				.fromCursorToList(curTasks);
		if (listTasks.size() == 0) {
			return repeatTasks;
		}
		String sqlSchedule = "select * from schedule where team_id="
				+ quote(spaceId)
				+ " and task_id in "
				+ taskIdsInArgs;
		Cursor curSchedule = GroupDB.getInstance().rawQuery(
				sqlSchedule, null);
		ArrayList<Map<String, String>> listSchedules = BatchData
				.fromCursorToList(curSchedule);
		if (listSchedules.size() == 0) {
			return repeatTasks;
		}
		String scheduleIdsInArgs = inArgs(listSchedules,
				"uid");
		String sqlAlerts = "select * "
                + " from schedule_alert where team_id=" + quote(spaceId)
				+ " and user_id=" + quote(userId)
				+ " and schedule_id in "
				+ scheduleIdsInArgs + " order by updated_at desc";
		Cursor curAlert = GroupDB.getInstance().rawQuery(
				sqlAlerts, null);
		ArrayList<Map<String, String>> listAlert = BatchData
				.fromCursorToList(curAlert);
		Log.d("DB", "getRepeatTasksWithAttrInPeriod -1-2:" + System.currentTimeMillis());

		String sqlAttachedTask = "select * from attached_task where team_id="
				+ quote(spaceId)
				+ " and task_id in " + taskIdsInArgs;
		Cursor curAttachedTask = GroupDB.getInstance().rawQuery(
				sqlAttachedTask, null);
		ArrayList<Map<String, String>> listAttachedTask = BatchData
				.fromCursorToList(curAttachedTask);

		String sqlMember = "select * from task_user_map where team_id="
				+ quote(spaceId)
				+ " and task_id in " + taskIdsInArgs;
		Cursor curMember = GroupDB.getInstance().rawQuery(
				sqlMember, null);
		ArrayList<Map<String, String>> listMembers = BatchData
				.fromCursorToList(curMember);
		Log.d("DB", "getRepeatTasksWithAttrInPeriod -1-3:" + System.currentTimeMillis());

		// Same assembly as getAllRepeatTasksWithAttr. It builds one new map per schedule that has
		// a task, a mapping for this user and a rule, counts members and subtasks, and adds the
		// newest alert when one exists.
		for (Map<String, String> scheduleItem : listSchedules) {
			String itemScheduleUid = scheduleItem.get("uid");

			String itemTaskUid = scheduleItem.get("task_id");

			Map<String, String> taskItem = BatchData.getItemByValue(
					listTasks, "uid", itemTaskUid);
			Map<String, String> taskUserItem = BatchData.getItemByValue(
					listTaskUser, "task_id",
					itemTaskUid);
			Map<String, String> scheduleRepeatItem = BatchData
					.getItemByValue(listScheduleRepeat,
							"schedule_id",
							itemScheduleUid);
			if (taskItem == null || taskUserItem == null
					|| scheduleRepeatItem == null) {
				continue;
			}
			Map<String, String> scheduleAlertItem = BatchData
					.getItemByValue(listAlert,
							"schedule_id",
							itemScheduleUid);
			//成员数
			int memberNum=0;
			for (Map<String, String> memberItem : listMembers) {
				if (memberItem.get("task_id").equals(itemTaskUid)) {
					memberNum++;
				}
			}
			//子任务数
			int subtaskNum=0;
			for (Map<String, String> attachedTaskItem : listAttachedTask) {
				if (attachedTaskItem.get("task_id").equals(itemTaskUid)) {
					subtaskNum++;
				}
			}
			
			Map<String, String> repeatTaskItem = new HashMap<String, String>();
			repeatTaskItem.putAll(taskItem);
			repeatTaskItem.put("schedule_id", itemScheduleUid);
			repeatTaskItem.put("start_at", scheduleItem.get("start_at"));
			repeatTaskItem.put("end_at", scheduleItem.get("end_at"));
			repeatTaskItem.put("is_all_day", scheduleItem.get("is_all_day"));
			repeatTaskItem.put("is_repeat", scheduleItem.get("is_repeat"));
			repeatTaskItem.put("subtask_num", subtaskNum + "");
			repeatTaskItem.put("member_num", memberNum + "");

			repeatTaskItem.put("repeat_start",
					scheduleRepeatItem.get("repeat_start"));
			repeatTaskItem.put("repeat_end",
					scheduleRepeatItem.get("repeat_end"));
			repeatTaskItem.put("repeat_count",
					scheduleRepeatItem.get("repeat_count"));
			repeatTaskItem.put("repeat_start_day",
					scheduleRepeatItem.get("repeat_start_day"));
			repeatTaskItem.put("day_interval",
					scheduleRepeatItem.get("day_interval"));
			repeatTaskItem.put("repeat_start_week",
					scheduleRepeatItem.get("repeat_start_week"));
			repeatTaskItem.put("week_interval",
					scheduleRepeatItem.get("week_interval"));
			repeatTaskItem.put("repeat_start_month",
					scheduleRepeatItem.get("repeat_start_month"));
			repeatTaskItem.put("month_interval",
					scheduleRepeatItem.get("month_interval"));
			repeatTaskItem.put("repeat_start_year",
					scheduleRepeatItem.get("repeat_start_year"));
			repeatTaskItem.put("year_interval",
					scheduleRepeatItem.get("year_interval"));
			repeatTaskItem.put("month", scheduleRepeatItem.get("month"));
			repeatTaskItem.put("week", scheduleRepeatItem.get("week"));
			repeatTaskItem.put("weekday", scheduleRepeatItem.get("weekday"));
			repeatTaskItem.put("day", scheduleRepeatItem.get("day"));

			repeatTaskItem.put("role", taskUserItem.get("role"));
			if (scheduleAlertItem != null) {
				repeatTaskItem.put("alert_time",
						scheduleAlertItem.get("alert_time"));
			}
			repeatTasks.add(repeatTaskItem);
		}
		listScheduleRepeat.clear();
		listTaskUser.clear();
		listTasks.clear();
		listSchedules.clear();
		listAlert.clear();
		listAttachedTask.clear();
		listMembers.clear();
		Log.d("DB", "getRepeatTasksWithAttrInPeriod -2:" + System.currentTimeMillis());
		return repeatTasks;
	}

	/**
	 * 获取时间区间内的日程任务
	 * @param spaceId	空间ID
	 * @param userId	用户id
	 * @param beginTimeInSec 区间开始时间
	 * @param endTimeInSec	区间结束时间
	 * @param isAsync
	 * @return	ArrayList为长度为四的数组.分别对应优先级为1、2、3、4的task
	 */
	public ArrayList<ArrayList> getTaskByTimeInFd(final String spaceId,
			final String userId, final long beginTimeInSec,
			final long endTimeInSec, boolean isAsync) {
		// The synchronous path returns four lists for ranks 1 to 4, each holding this space's
		// non-repeating rows and the unfinished repeating occurrences in the window.
		if (!isAsync) {
			Log.d("DB", "MTask,6-1:" + System.currentTimeMillis());
			// When beginTimeInSec falls on today according to MyData.isTodayInSec, the
			// non-repeating query starts at 0, so overdue items appear in the current day's view.
			// Repeating occurrences still use beginTimeInSec.
			long selectBeginInSec = beginTimeInSec;
			if(MyData.isTodayInSec(beginTimeInSec)){//如为今天，则从0开始查询
				selectBeginInSec = 0;
			}
			ArrayList<ArrayList> result = new ArrayList<ArrayList>();
			//取出未删除的task
			ArrayList<Map<String, String>> taskList = new ArrayList<Map<String, String>>();
			// The user's status-'0' mappings, limited to this space. Every task, schedule and rule
			// query below also filters by team_id.
			String sqlUtIds = "(select task_id from task_user_map where team_id="
					+ quote(spaceId) + " and user_id=" + quote(userId) + " and status='0')";
			String sqlT = "select * from ((select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where team_id="
					+ quote(spaceId)
					+ " and uid in "
					+ sqlUtIds
					+ ") inner join (select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id from schedule where team_id="
					+ quote(spaceId)
					+ " and start_at<'"
					+ endTimeInSec
					+ "' and start_at>='"
					+ selectBeginInSec
					+ "' and is_repeat='0') on uid=task_id)";
			Cursor corTask = GroupDB.getInstance().rawQuery(sqlT,
					null);
			taskList = BatchData.fromCursorToList(corTask);
			Log.d("DB", "MTask,6-2:" + System.currentTimeMillis());

			String DB_COL_SCHEDULE_REPEAT_START = "repeat_start";
			String DB_COL_SCHEDULE_REPEAT_END = "repeat_end";
			String DB_COL_SCHEDULE_REPEAT_COUNT = "repeat_count";
			String DB_COL_SCHEDULE_REPEAT_START_DAY = "repeat_start_day";
			String DB_COL_SCHEDULE_DAY_INTERVAL = "day_interval";// 间隔天数
			String DB_COL_SCHEDULE_REPEAT_START_WEEK = "repeat_start_week";
			String DB_COL_SCHEDULE_WEEK_INTERVAL = "week_interval";// 间隔周数

			String DB_COL_SCHEDULE_REPEAT_START_MONTH = "repeat_start_month";
			String DB_COL_SCHEDULE_MONTH_INTERVAL = "month_interval";// 间隔月数
			String DB_COL_SCHEDULE_REPEAT_START_YEAR = "repeat_start_year";
			String DB_COL_SCHEDULE_YEAR_INTERVAL = "year_interval";// 间隔年数

			String DB_COL_SCHEDULE_MONTH = "month";
			String DB_COL_SCHEDULE_WEEK = "week";
			String DB_COL_SCHEDULE_WEEKDAY = "weekday";
			String DB_COL_SCHEDULE_DAY = "day";
			String DB_TABLE_SCHEDULE_REPEAT = "schedule_repeat";
			String DB_TABLE_SCHEDULE = "schedule";
			String repeatColumns = DB_COL_SCHEDULE_REPEAT_START + ","
					+ DB_COL_SCHEDULE_REPEAT_END + ","
					+ DB_COL_SCHEDULE_REPEAT_COUNT + ","
					+ DB_COL_SCHEDULE_REPEAT_START_DAY + ","
					+ DB_COL_SCHEDULE_DAY_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_WEEK + ","
					+ DB_COL_SCHEDULE_WEEK_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_MONTH + ","
					+ DB_COL_SCHEDULE_MONTH_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_YEAR + ","
					+ DB_COL_SCHEDULE_YEAR_INTERVAL + ","
					+ DB_COL_SCHEDULE_MONTH + "," + DB_COL_SCHEDULE_WEEK + ","
					+ DB_COL_SCHEDULE_WEEKDAY + "," + DB_COL_SCHEDULE_DAY;

			// 重复日程
			String sqlRS = "(select schedule_id,"
					+ repeatColumns
					+ ",end_at,is_all_day,is_repeat,start_at,task_id from ((select schedule_id,"
					+ repeatColumns
					+ " from "
					+ DB_TABLE_SCHEDULE_REPEAT
					+ " where team_id="
					+ quote(spaceId)
					+ " and repeat_start<='"
					+ endTimeInSec
					+ "' and (repeat_end='0' or repeat_end>='"
					+ beginTimeInSec
					+ "')) left join (select uid,end_at,is_all_day,is_repeat,start_at,task_id from "// 关联日程,取重复日程的部分属性
					+ DB_TABLE_SCHEDULE
					+ " where team_id="
					+ quote(spaceId)
					+ " and is_repeat='1') on schedule_id=uid))";
			// The task side of the rule join, limited to this space and the user's status-'0'
			// mappings. The rule side built above keeps rules of this space that overlap the
			// window, including open-ended ones with repeat_end '0'.
			String sqlUT = "(select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where team_id="
				+ quote(spaceId) + " and uid in " + sqlUtIds + ")";
			String sqlRT = "select * from ("// 关联重复task输出的信息
					+ sqlUT + " inner join " + sqlRS + " on uid=task_id)";
			Cursor corRepeatTask = GroupDB.getInstance()
					.rawQuery(sqlRT, null);
			ArrayList<Map<String, String>> repeatTask = BatchData
					.fromCursorToList(corRepeatTask);
			Log.d("DB", "MTask,6-3:" + System.currentTimeMillis());
			//添加role
					String taskRole = "select * from task_user_map where team_id="
							+ quote(spaceId)
							+ " and user_id="
							+ quote(userId)
							+ " and status='0'";
					// The same status-'0' mappings are loaded a second time to copy role and
					// sequence onto each row. A mapping row is removed after it is matched, so
					// later scans are shorter.
					Cursor corTaskRole = GroupDB.getInstance()
							.rawQuery(taskRole, null);
					ArrayList<Map<String, String>> taskRoleList = BatchData
							.fromCursorToList(corTaskRole);
					for (int i = 0; i < taskList.size(); i++) {
						String taskId = taskList.get(i).get("uid");
						for (int j = 0; j < taskRoleList.size(); j++) {
							if (taskRoleList.get(j).get("task_id").equals(taskId)) {
								taskList.get(i).put("role",
										taskRoleList.get(j).get("role"));
								taskList.get(i).put("sequence",
										taskRoleList.get(j).get("sequence"));
								taskRoleList.remove(j);
								break;
							}
						}
					}
					// Role and sequence are set on the repeating rows before expansion, so they
					// are present on the maps passed to RepeatHelper.repeateSchedule.
					for (int i = 0; i < repeatTask.size(); i++) {
						String taskId = repeatTask.get(i).get("uid");
						for (int j = 0; j < taskRoleList.size(); j++) {
							if (taskRoleList.get(j).get("task_id").equals(taskId)) {
								repeatTask.get(i).put("role",
										taskRoleList.get(j).get("role"));
								repeatTask.get(i).put("sequence",
										taskRoleList.get(j).get("sequence"));
								taskRoleList.remove(j);
								break;
							}
						}
					}
			// 添加完成task
			String sqlSC = "select * from schedule_check where team_id="
					+ quote(spaceId)
					+ " and start_at>='"
					+ beginTimeInSec
					+ "' and start_at<='"
					+ endTimeInSec + "' and user_id=" + quote(userId);
			// Loads the user's check rows in this space with start_at in the closed range [begin,
			// end], whatever their status, to filter repeating occurrences.
			Cursor corCheck = GroupDB.getInstance()
					.rawQuery(sqlSC, null);
			ArrayList<Map<String, String>> checkList = BatchData
					.fromCursorToList(corCheck);
			Log.d("DB", "MTask,6-4:" + System.currentTimeMillis());

			for (int i = 0; i < repeatTask.size(); i++) {
				ArrayList<Map<String, String>> sList = RepeatHelper.repeateSchedule(
						repeatTask.get(i), beginTimeInSec, endTimeInSec,false);
				if (sList != null) {
					for (int j = 0; j < sList.size(); j++) {
						// 只加入计划内未完成的重复任务
						RepeatHelper.ifNotCheckedThenInsert(sList.get(j),
								taskList, checkList, userId);
					}
				}
			}
			
			// Sorting by MapComparatorOnSequenceDesc before bucketing keeps that order inside each
			// rank list, because each row is appended in sequence.
			Collections.sort(taskList, new MapComparatorOnSequenceDesc());
			ArrayList<Map<String, String>> r1List = new ArrayList<Map<String, String>>();
			ArrayList<Map<String, String>> r2List = new ArrayList<Map<String, String>>();
			ArrayList<Map<String, String>> r3List = new ArrayList<Map<String, String>>();
			ArrayList<Map<String, String>> r4List = new ArrayList<Map<String, String>>();
			
			// If rank is missing or not a number, the exception is swallowed and rank stays 1, so
			// the row goes to the first list. A rank that parses to a value outside 1 to 4 matches
			// no branch and the row is left out of the result.
			for (int i = 0; i < taskList.size(); i++) {
				int rank = 1;
				try {
					rank = Integer.parseInt(taskList.get(i)
							.get("rank"));
					Long.parseLong(taskList.get(i)
							.get("start_at"));
				} catch (Exception e) {
				}
				if (rank == 1) {
					r1List.add(taskList.get(i));
				} else if (rank == 2) {
					r2List.add(taskList.get(i));
				} else if (rank == 3) {
					r3List.add(taskList.get(i));
				} else if (rank == 4) {
					r4List.add(taskList.get(i));
				}
			}
			
			// The result always holds four lists, in order rank 1, 2, 3, 4, even when some of them
			// are empty.
			result.add(r1List);
			result.add(r2List);
			result.add(r3List);
			result.add(r4List);
			
			Log.d("DB", "MTask,6-5:" + System.currentTimeMillis());
			return result;
		} else {
			// Async variant. The list of lists is delivered through receObjectResult with id 0,
			// not receSelectResult.
			AsyncTask<String, Integer, ArrayList<ArrayList>> asyncTask = new AsyncTask<String, Integer, ArrayList<ArrayList>>() {
				@Override
				protected ArrayList<ArrayList> doInBackground(String... params) {
					String spaceId = params[0];
					String userId = params[1];
					long beginTime = Long.parseLong(params[2]);
					long endTime = Long.parseLong(params[3]);
					return getTaskByTimeInFd(spaceId, userId, beginTime, endTime,false);
				}

				@Override
				protected void onPostExecute(ArrayList<ArrayList> result) {
					super.onPostExecute(result);
					if (dbAsynRecv != null) {
						dbAsynRecv.receObjectResult(result, 0);
					}
				}
			};
			asyncTask.execute(spaceId, userId, beginTimeInSec + "", endTimeInSec + "");
			return null;
		}
	}

	/**
	 * 把指定时间内的未完成日程任务取出来（起到停止时间区间内）
	 * @param spaceId	空间ID	
	 * @param userId	用户id
	 * @param beginTimeInSec 区间开始时间
	 * @param endTimeInSec	区间结束时间
	 * @param isAsync
	 * @return 未完成的日程任务列表,异步时返回null
	 */
	public ArrayList<Map<String, String>> getUnfinishedTaskByTime(
			final String spaceId, final String userId,
			final long beginTimeInSec, final long endTimeInSec,
			boolean isAsync) {
		// The synchronous path takes non-repeating schedules that start in [beginTimeInSec,
		// endTimeInSec). It adds repeating occurrences only after
		// RepeatHelper.ifNotCheckedThenInsert has weighed them against the check rows.
		if (!isAsync) {
			Log.d("DB", "MTask,7-1:" + System.currentTimeMillis());
			long selectBeginInSec = beginTimeInSec;
			// 取出未删除的task
			ArrayList<Map<String, String>> taskList = new ArrayList<Map<String, String>>();
			// Same status-'0' mapping filter and space scoping as getTaskByTimeInFd. Unlike that
			// method, the lower bound is never moved back to 0 here.
			String sqlUtIds = "(select task_id from task_user_map where team_id="
					+ quote(spaceId) + " and user_id=" + quote(userId) + " and status='0')";
			String sqlT = "select * from ((select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where team_id="
					+ quote(spaceId)
					+ " and uid in "
					+ sqlUtIds
					+ ") inner join (select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id from schedule where team_id="
					+ quote(spaceId)
					+ " and start_at<'"
					+ endTimeInSec
					+ "' and start_at>='"
					+ selectBeginInSec
					+ "' and is_repeat='0') on uid=task_id)";
			Cursor corTask = GroupDB.getInstance().rawQuery(sqlT,
					null);
			taskList = BatchData.fromCursorToList(corTask);
			Log.d("DB", "MTask,7-2:" + System.currentTimeMillis());

			String DB_COL_SCHEDULE_REPEAT_START = "repeat_start";
			String DB_COL_SCHEDULE_REPEAT_END = "repeat_end";
			String DB_COL_SCHEDULE_REPEAT_COUNT = "repeat_count";
			String DB_COL_SCHEDULE_REPEAT_START_DAY = "repeat_start_day";
			String DB_COL_SCHEDULE_DAY_INTERVAL = "day_interval";// 间隔天数
			String DB_COL_SCHEDULE_REPEAT_START_WEEK = "repeat_start_week";
			String DB_COL_SCHEDULE_WEEK_INTERVAL = "week_interval";// 间隔周数

			String DB_COL_SCHEDULE_REPEAT_START_MONTH = "repeat_start_month";
			String DB_COL_SCHEDULE_MONTH_INTERVAL = "month_interval";// 间隔月数
			String DB_COL_SCHEDULE_REPEAT_START_YEAR = "repeat_start_year";
			String DB_COL_SCHEDULE_YEAR_INTERVAL = "year_interval";// 间隔年数

			String DB_COL_SCHEDULE_MONTH = "month";
			String DB_COL_SCHEDULE_WEEK = "week";
			String DB_COL_SCHEDULE_WEEKDAY = "weekday";
			String DB_COL_SCHEDULE_DAY = "day";
			String DB_TABLE_SCHEDULE_REPEAT = "schedule_repeat";
			String DB_TABLE_SCHEDULE = "schedule";
			String repeatColumns = DB_COL_SCHEDULE_REPEAT_START + ","
					+ DB_COL_SCHEDULE_REPEAT_END + ","
					+ DB_COL_SCHEDULE_REPEAT_COUNT + ","
					+ DB_COL_SCHEDULE_REPEAT_START_DAY + ","
					+ DB_COL_SCHEDULE_DAY_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_WEEK + ","
					+ DB_COL_SCHEDULE_WEEK_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_MONTH + ","
					+ DB_COL_SCHEDULE_MONTH_INTERVAL + ","
					+ DB_COL_SCHEDULE_REPEAT_START_YEAR + ","
					+ DB_COL_SCHEDULE_YEAR_INTERVAL + ","
					+ DB_COL_SCHEDULE_MONTH + "," + DB_COL_SCHEDULE_WEEK + ","
					+ DB_COL_SCHEDULE_WEEKDAY + "," + DB_COL_SCHEDULE_DAY;

			// 重复日程
			String sqlRS = "(select schedule_id,"
					+ repeatColumns
					+ ",end_at,is_all_day,is_repeat,start_at,task_id from ((select schedule_id,"
					+ repeatColumns
					+ " from "
					+ DB_TABLE_SCHEDULE_REPEAT
					+ " where team_id="
					+ quote(spaceId)
					+ " and repeat_start<='"
					+ endTimeInSec
					+ "' and (repeat_end='0' or repeat_end>='"
					+ beginTimeInSec
					+ "')) left join (select uid,end_at,is_all_day,is_repeat,start_at,task_id from "// 关联日程,取重复日程的部分属性
					+ DB_TABLE_SCHEDULE
					+ " where team_id="
					+ quote(spaceId)
					+ " and is_repeat='1') on schedule_id=uid))";
			// Joins the user's tasks in the space with the rules that overlap the window. A rule
			// with repeat_end '0' counts as open-ended.
			String sqlUT = "(select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where team_id="
				+ quote(spaceId) + " and uid in " + sqlUtIds + ")";
			String sqlRT = "select * from ("// 关联重复task输出的信息
					+ sqlUT + " inner join " + sqlRS + " on uid=task_id)";
			Cursor corRepeatTask = GroupDB.getInstance()
					.rawQuery(sqlRT, null);
			ArrayList<Map<String, String>> repeatTask = BatchData
					.fromCursorToList(corRepeatTask);
			Log.d("DB", "MTask,7-3:" + System.currentTimeMillis());
			// 添加完成task
			String sqlSC = "select * from schedule_check where team_id="
					+ quote(spaceId)
					+ " and start_at>='"
					+ beginTimeInSec
					+ "' and start_at<='"
					+ endTimeInSec + "' and user_id=" + quote(userId);
			// Check rows for the user in this space with start_at in [begin, end], any status.
			Cursor corCheck = GroupDB.getInstance()
					.rawQuery(sqlSC, null);
			ArrayList<Map<String, String>> checkList = BatchData
					.fromCursorToList(corCheck);
			Log.d("DB", "MTask,7-4:" + System.currentTimeMillis());

			for (int i = 0; i < repeatTask.size(); i++) {
				ArrayList<Map<String, String>> sList = RepeatHelper.repeateSchedule(
						repeatTask.get(i), beginTimeInSec, endTimeInSec,false);
				if (sList != null) {
					for (int j = 0; j < sList.size(); j++) {
						// 只加入计划内未完成的重复任务
						RepeatHelper.ifNotCheckedThenInsert(sList.get(j),
								taskList, checkList, userId);
					}
				}
			}
			Log.d("DB", "MTask,7-5:" + System.currentTimeMillis());
			return taskList;
		} else {
			// The background task reruns the synchronous query, and the caller receives null.
			AsyncTask<String, Integer, ArrayList<Map<String, String>>> asyncTask = new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
				@Override
				protected ArrayList<Map<String, String>> doInBackground(
						String... params) {
					String spaceId = params[0];
					String userId = params[1];
					long beginTime = Long.parseLong(params[2]);
					long endTime = Long.parseLong(params[3]);
					return getUnfinishedTaskByTime(spaceId, userId, beginTime,
							endTime, false);
				}

				@Override
				protected void onPostExecute(
						ArrayList<Map<String, String>> result) {
					super.onPostExecute(result);
				}
			};
			asyncTask.execute(new String[] { spaceId, userId,
					beginTimeInSec + "", endTimeInSec + "" });
			return null;
		}
	}
	
	/**
	 * timeline-以基准时间向过去和未来两个方向取项目
	 * 		1.取过去和未来的非重复日程及其属性
	 * 		2.展开重复日程，不足minRowNum时补足
	 * 		3.合并过去和未来的列表并排序
	 * 		4.取第一条开始时间的天0点和最后一条开始时间的第二天0点之间的check情况
	 * 		列表为空时返回只含当天日期项的列表
	 * @param spaceId
	 * @param userId
	 * @param baseTimeInSec
	 * @param maxRowNum
	 * @param minRowNum
	 * @param selectId
	 * @param isAsync
	 * @return
	 */
	public ArrayList<Map<String, String>> selectTasksWithAttrBothWayInTimeline(
			final String spaceId, final String userId,
			final long baseTimeInSec, final int maxRowNum,
			final int minRowNum, final int selectId, boolean isAsync) {
		// Builds the timeline around baseTimeInSec in four steps. First it loads the rules and up
		// to maxRowNum non-repeating rows before and from the base time. It then adds attributes
		// and expands repeating occurrences, topping each side up to minRowNum. Finally it merges
		// and sorts both sides and attaches check state.
		if (!isAsync) {
			Log.d("DB", "MTask,8-1:" + System.currentTimeMillis());
			ArrayList<Map<String, String>> repeatList = getAllRepeatTasksWithAttr(spaceId, userId, selectId,
					false);//取重复task+attr
			ArrayList<Map<String, String>> previousList = selectPreviousTasksWithScheduleNoRepeat(spaceId, userId,
					baseTimeInSec, maxRowNum, minRowNum, selectId,false);
			ArrayList<Map<String, String>> futureList = selectFutureTasksWithScheduleNoRepeat(spaceId, userId, 
					baseTimeInSec, maxRowNum, minRowNum, selectId,false);
			//根据已取出的过去未来各自的uid列表去取对应task attr
			Log.d("DB", "MTask,8-2:" + System.currentTimeMillis());
			// Collects the quoted task ids of both sides into one comma list for a single
			// attribute query. With no rows, the list stays empty.
			String taskIds = "";
			for (int i = 0; i < previousList.size(); i++) {
				taskIds = taskIds + quote(previousList.get(i).get("uid")) + ",";
			}
			for (int i = 0; i < futureList.size(); i++) {
				taskIds = taskIds + quote(futureList.get(i).get("uid")) + ",";
			}
			if (taskIds.length() > 0) {
				taskIds = taskIds.substring(0, taskIds.length() - 1);
			}
			ArrayList<Map<String, String>> attrList = getAttrForTaskByTaskIds(
					spaceId, userId, taskIds);
			// Copies role, subtask_num, member_num and alert_time onto each earlier row from the
			// first attribute row with the same task_id. That attribute row is then removed from
			// attrList, which the future side below also scans.
			for (int i = 0; i < previousList.size(); i++) {
				Map<String, String> taskItem = previousList.get(i);
				String taskId = taskItem.get("uid");
				for (int j = 0; j < attrList.size(); j++) {
					Map<String, String> attrItem = attrList.get(j);
					if (attrItem.get("task_id").equals(taskId)) {
						attrItem.remove("task_id");
						attrList.remove(j);
						taskItem.putAll(attrItem);
						break;
					}
				}
			}
			// When no earlier non-repeating row exists, repeatPreForCertenNum is asked for
			// minRowNum occurrences counting back from baseTimeInSec.
			if (previousList.size() == 0) {
				if (repeatList.size() > 0) {
					ArrayList<Map<String, String>> copyList = RepeatHelper
							.repeatPreForCertenNum(repeatList, baseTimeInSec, minRowNum);
					for (Map<String, String> item : copyList) {
						previousList.add(item);
					}
					copyList.clear();
				}
			} else {
				// 已取日程最早时间
				long minTimeInPre = Long.parseLong(previousList.get(0).get("start_at"));
				// 重复日程展示起始日
				long repeatBeginTimeInSecInPre = MyData.getDayBeginInSecFromSec(minTimeInPre);
				// The earlier list is in ascending order, so its first row is the earliest.
				// Repeating occurrences are expanded from the start of that row's day up to
				// baseTimeInSec, so they cover the same span as the loaded rows.
				if (repeatList.size() > 0) {
					for (int i = 0; i < repeatList.size(); i++) {
						ArrayList<Map<String, String>> copyList = RepeatHelper
								.repeateSchedule(repeatList.get(i),
										repeatBeginTimeInSecInPre, baseTimeInSec, false);
						for (Map<String, String> item : copyList) {
							previousList.add(item);
						}
						copyList.clear();
					}
				}
				// If the earlier side still has fewer than minRowNum rows, the shortfall is
				// requested from before that day's start. For example, minRowNum 10 with 7 rows
				// asks for 3 more.
				if (previousList.size() < minRowNum && repeatList.size() > 0) {
					ArrayList<Map<String, String>> copyList = RepeatHelper
							.repeatPreForCertenNum(repeatList,
									repeatBeginTimeInSecInPre, minRowNum - previousList.size());
					for (Map<String, String> item : copyList) {
						previousList.add(item);
					}
					copyList.clear();
				}
			}
			for (int i = 0; i < futureList.size(); i++) {
				Map<String, String> taskItem = futureList.get(i);
				String taskId = taskItem.get("uid");
				for (int j = 0; j < attrList.size(); j++) {
					Map<String, String> attrItem = attrList.get(j);
					if (attrItem.get("task_id").equals(taskId)) {
						attrItem.remove("task_id");
						attrList.remove(j);
						taskItem.putAll(attrItem);
						break;
					}
				}
			}
			if (futureList.size() == 0) {
				if (repeatList.size() > 0) {
					ArrayList<Map<String, String>> copyList = RepeatHelper
							.repeatFutrueForCertenNum(repeatList, baseTimeInSec, minRowNum);
					for (Map<String, String> item : copyList) {
						futureList.add(item);
					}
					copyList.clear();
				}
			} else {
				// The future list is ascending, so its last row is the latest. Expansion runs from
				// baseTimeInSec to the start of the day after that row, so the whole last day gets
				// its repeating occurrences.
				long maxTimeInFuture = Long.parseLong(futureList.get(futureList.size() - 1)
						.get("start_at"));
				long repeatEndTimeInSecInFutrue = MyData.getNextDayBeginInSecFromSec(maxTimeInFuture);// 多取一天
				if (repeatList.size() > 0) {
					for (int i = 0; i < repeatList.size(); i++) {
						ArrayList<Map<String, String>> copyList = RepeatHelper
								.repeateSchedule(repeatList.get(i), baseTimeInSec,
										repeatEndTimeInSecInFutrue, false);
						for (Map<String, String> item : copyList) {
							futureList.add(item);
						}
						copyList.clear();
					}
				}
				// Tops the future side up to minRowNum with occurrences after that boundary.
				if (futureList.size() < minRowNum && repeatList.size() > 0) {
					ArrayList<Map<String, String>> copyList = RepeatHelper
							.repeatFutrueForCertenNum(repeatList,
									repeatEndTimeInSecInFutrue, minRowNum - futureList.size());
					for (Map<String, String> item : copyList) {
						futureList.add(item);
					}
					copyList.clear();
				}
			}
			// Future rows are appended to previousList, which from here on holds the whole
			// timeline.
			for (Map<String, String> item : futureList) {
				previousList.add(item);
			}	
			futureList.clear();
		
			// With nothing on either side, the result is a single date row for the day that
			// contains baseTimeInSec.
			if (previousList.size() == 0) {
				Map<String, String> m = new HashMap<String, String>();
				m.put("is_date", "1");
				m.put("day_time", MyData.getDayBeginInSecFromSec(baseTimeInSec)+"");
				previousList.add(m);
				return previousList;
			} else {
				// After sorting, the first and last rows give the span of the check query. It runs
				// from the start of the first row's day to the start of the day after the last
				// row, so every shown day's checks are loaded.
				Collections.sort(previousList,
						new MapComparatorTimeAscRankAscAlldayFirst());
				
				long firstScheduleTimeInSec = Long
						.parseLong(previousList.get(0).get("start_at"));
				firstScheduleTimeInSec = MyData
						.getDayBeginInSecFromSec(firstScheduleTimeInSec);
				long lastScheduleTimeInSec = Long
						.parseLong(previousList
								.get(previousList.size() - 1)
								.get("start_at"));
				lastScheduleTimeInSec = MyData.getNextDayBeginInSecFromSec(lastScheduleTimeInSec);
				String sqlC = "select schedule_id,start_at,user_id,status as check_status from schedule_check where team_id="
						+ quote(spaceId) + " and user_id=" + quote(userId)
						+ " and start_at>='" + firstScheduleTimeInSec
						+ "' and start_at<'" + lastScheduleTimeInSec
						+ "' order by start_at desc";
				Cursor corCheck = GroupDB.getInstance()
						.rawQuery(sqlC, null);
				ArrayList<Map<String, String>> checkList = BatchData
						.fromCursorToList(corCheck);
				// This is the only caller that passes baseTimeInSec, rather than 0 or the window
				// start, as the last argument to addCheckAndDateToTask.
				RepeatHelper.addCheckAndDateToTask(previousList, checkList,
						userId,baseTimeInSec);
				checkList.clear();

				Log.d("DB", "MTask,8-3:" + System.currentTimeMillis());
				return previousList;
			}
		} else {
			// Async variant. All six arguments are passed as strings, parsed back in
			// doInBackground, and the result is reported with the parsed selectId.
			AsyncTask<String, Integer, ArrayList<Map<String, String>>> asyncTask = new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
				private int selectId = 0;

				@Override
				protected ArrayList<Map<String, String>> doInBackground(
						String... params) {
					String spaceId = params[0];
					String userId = params[1];
					long baseTimeInSec = Long.parseLong(params[2]);
					int maxRowNum = Integer.parseInt(params[3]);
					int minRowNum = Integer.parseInt(params[4]);
					selectId = Integer.parseInt(params[5]);
					return selectTasksWithAttrBothWayInTimeline(spaceId,
							userId, baseTimeInSec, maxRowNum, minRowNum,
							selectId, false);
				}

				@Override
				protected void onPostExecute(
						ArrayList<Map<String, String>> result) {
					super.onPostExecute(result);
					if (dbAsynRecv != null) {
						dbAsynRecv.receSelectResult(result, selectId);
					}
				}
			};
			asyncTask.execute(new String[] { spaceId, userId,
					baseTimeInSec + "", maxRowNum + "", minRowNum + "",
					selectId + "" });
			return null;
		}
	}

	/**
	 * 查询基准时间之后的task(含展开的重复日程)
	 * @param spaceId
	 * @param userId
	 * @param baseTimeInSec
	 * @param maxRowNum
	 * @param minRowNum
	 * @param selectId
	 * @param isAsync
	 * @return
	 */
	public ArrayList<Map<String, String>> selectTasksWithAttrInFutrue(
			final String spaceId, final String userId,
			final long baseTimeInSec, final int maxRowNum,
			final int minRowNum, final int selectId, boolean isAsync) {
		// The synchronous path returns rows from baseTimeInSec onward: up to maxRowNum
		// non-repeating rows with attributes, expanded repeating occurrences and check state. An
		// empty result stays empty, with no date row.
		if (!isAsync) {
			Log.d("DB", "MTask,9-1:" + System.currentTimeMillis());
			ArrayList<Map<String, String>> repeatList = getAllRepeatTasksWithAttr(spaceId, userId, selectId,
					false);//取重复task+attr
			ArrayList<Map<String, String>> futureList = selectFutureTasksWithScheduleNoRepeat(spaceId, userId, 
					baseTimeInSec, maxRowNum, minRowNum, selectId,false);
			String taskIds = "";
			for (int i = 0; i < futureList.size(); i++) {
				taskIds = taskIds + quote(futureList.get(i).get("uid")) + ",";
			}
			if (taskIds.length() > 0) {
				taskIds = taskIds.substring(0, taskIds.length() - 1);
			}
			ArrayList<Map<String, String>> attrList = getAttrForTaskByTaskIds(
					spaceId, userId, taskIds);
			for (int i = 0; i < futureList.size(); i++) {
				Map<String, String> taskItem = futureList.get(i);
				String taskId = taskItem.get("uid");
				for (int j = 0; j < attrList.size(); j++) {
					Map<String, String> attrItem = attrList.get(j);
					if (attrItem.get("task_id").equals(taskId)) {
						attrItem.remove("task_id");
						attrList.remove(j);
						taskItem.putAll(attrItem);
						break;
					}
				}

			}

			// With no non-repeating future row, minRowNum occurrences are generated forward from
			// baseTimeInSec.
			if (futureList.size() == 0) {
				if (repeatList.size() > 0) {
					ArrayList<Map<String, String>> tempRepeatList = RepeatHelper
							.repeatFutrueForCertenNum(repeatList, baseTimeInSec, minRowNum);
					for (Map<String, String> item : tempRepeatList) {
						futureList.add(item);
					}
					tempRepeatList.clear();
				}
			} else {
				long maxTimeInFuture = Long.parseLong(futureList
						.get(futureList.size() - 1).get("start_at"));
				// Otherwise, occurrences are expanded from baseTimeInSec to the start of the day
				// after the last loaded row, then topped up to minRowNum from that boundary.
				long repeatEndTimeInSec = MyData.getNextDayBeginInSecFromSec(maxTimeInFuture);// 多取一天
				if (repeatList.size() > 0) {
					for (int j = 0; j < repeatList.size(); j++) {
						Map<String, String> item = repeatList.get(j);

						ArrayList<Map<String, String>> tempRepeatList = RepeatHelper
								.repeateSchedule(item, baseTimeInSec, repeatEndTimeInSec,false);
						for (Map<String, String> curRepeatMap : tempRepeatList) {
							futureList.add(curRepeatMap);
						}
						tempRepeatList.clear();
					}

				}
				if (futureList.size() < minRowNum && repeatList.size() > 0) {
					ArrayList<Map<String, String>> tempRepeatList = RepeatHelper
							.repeatFutrueForCertenNum(repeatList, repeatEndTimeInSec,
									minRowNum - futureList.size());
					for (Map<String, String> item : tempRepeatList) {
						futureList.add(item);
					}
					tempRepeatList.clear();
				}
			}
			// The check query covers the days from the first to the last row after sorting, and
			// check data is attached with a base time of 0.
			if (futureList.size() != 0) {
				Collections.sort(futureList,
						new MapComparatorTimeAscRankAscAlldayFirst());
				
				long firstScheduleTimeInSec = Long.parseLong(futureList.get(0)
						.get("start_at"));
				firstScheduleTimeInSec = MyData
						.getDayBeginInSecFromSec(firstScheduleTimeInSec);
				long lastScheduleTimeInSec = Long.parseLong(futureList.get(
						futureList.size() - 1).get("start_at"));
				lastScheduleTimeInSec = MyData
						.getNextDayBeginInSecFromSec(lastScheduleTimeInSec);
				String sqlC = "select schedule_id,start_at,user_id,status as check_status from schedule_check where team_id="
						+ quote(spaceId) + " and user_id=" + quote(userId)
						+ " and start_at>='" + firstScheduleTimeInSec
						+ "' and start_at<'" + lastScheduleTimeInSec
						+ "' order by start_at desc";

				Cursor corCheck = GroupDB.getInstance().rawQuery(
						sqlC, null);
				ArrayList<Map<String, String>> checkList = BatchData
						.fromCursorToList(corCheck);
				RepeatHelper.addCheckAndDateToTask(futureList, checkList,
						userId, 0L);
				checkList.clear();

				Log.d("DB", "MTask,9-2:" + System.currentTimeMillis());
			}
			return futureList;
		} else {
			AsyncTask<String, Integer, ArrayList<Map<String, String>>> asyncTask = new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
				private int selectId = 0;

				@Override
				protected ArrayList<Map<String, String>> doInBackground(
						String... params) {
					String spaceId = params[0];
					String userId = params[1];
					long baseTimeInSec = Long.parseLong(params[2]);
					int maxRowNum = Integer.parseInt(params[3]);
					int minRowNum = Integer.parseInt(params[4]);
					selectId = Integer.parseInt(params[5]);
					return selectTasksWithAttrInFutrue(spaceId, userId,
							baseTimeInSec, maxRowNum, minRowNum, selectId,
							false);
				}

				@Override
				protected void onPostExecute(
						ArrayList<Map<String, String>> result) {
					super.onPostExecute(result);
					if (dbAsynRecv != null) {
						dbAsynRecv.receSelectResult(result, selectId);
					}
				}
			};
			asyncTask.execute(new String[] { spaceId, userId,
					baseTimeInSec + "", maxRowNum + "", minRowNum + "",
					selectId + "" });
			return null;
		}

	}

	/**
	 * 查询基准时间之前的task(含展开的重复日程)
	 * @param spaceId
	 * @param userId
	 * @param baseTimeInSec
	 * @param maxRowNum
	 * @param minRowNum
	 * @param selectId
	 * @param isAsync
	 * @return
	 */
	public ArrayList<Map<String, String>> selectTasksWithAttrInPrevious(
			final String spaceId, final String userId,
			final long baseTimeInSec, final int maxRowNum,
			final int minRowNum, final int selectId, boolean isAsync) {
		// The synchronous path returns rows before baseTimeInSec: up to maxRowNum non-repeating
		// rows with attributes, occurrences expanded back to the earliest loaded day and topped up
		// to minRowNum, plus check state.
		if (!isAsync) {
			Log.d("DB", "MTask,10-1:" + System.currentTimeMillis());
			ArrayList<Map<String, String>> repeatList = getAllRepeatTasksWithAttr(spaceId,  userId, selectId, false);//取重复task+attr
			ArrayList<Map<String, String>> previousList = selectPreviousTasksWithScheduleNoRepeat( spaceId,  userId,
					baseTimeInSec, maxRowNum,  minRowNum, selectId, false);
			String taskIds = "";
			for (int i = 0; i < previousList.size(); i++) {
				taskIds = taskIds + quote(previousList.get(i).get("uid")) + ",";
			}

			if (taskIds.length() > 0) {
				taskIds = taskIds.substring(0, taskIds.length() - 1);
			}
			ArrayList<Map<String, String>> attrList = getAttrForTaskByTaskIds(
					spaceId, userId, taskIds);
			for (int i = 0; i < previousList.size(); i++) {
				Map<String, String> taskItem = previousList.get(i);
				String taskId = taskItem.get("uid");
				for (int j = 0; j < attrList.size(); j++) {
					Map<String, String> attrItem = attrList.get(j);
					if (attrItem.get("task_id").equals(taskId)) {
						attrItem.remove("task_id");
						attrList.remove(j);
						taskItem.putAll(attrItem);
						break;
					}
				}

			}

				// With no earlier non-repeating row, minRowNum occurrences are generated backward
				// from baseTimeInSec.
				if (previousList.size() == 0) {					 
					if (repeatList.size() > 0) {
						ArrayList<Map<String, String>> tempRepeatList=RepeatHelper.repeatPreForCertenNum(repeatList,baseTimeInSec,minRowNum);
						for(Map<String,String> item:tempRepeatList){
							previousList.add(item);
						}
						tempRepeatList.clear();
					}
				} else {
					// 已取日程最早时间
					long minTimeInPre = Long.parseLong(previousList.get(0).get("start_at"));
					// 重复日程展示起始日
					long repeatBeginTimeInSec = MyData.getDayBeginInSecFromSec(minTimeInPre);  			
					// Otherwise, each rule is expanded from the start of the earliest loaded day
					// to baseTimeInSec, then topped up from that day's start.
					if (repeatList.size() > 0) {
						for (int j = 0; j < repeatList.size(); j++) {
							// 把单个重复的数据插入进去
							Map<String, String> item = repeatList.get(j);
							ArrayList<Map<String, String>> tempList = RepeatHelper
									.repeateSchedule(item, repeatBeginTimeInSec,baseTimeInSec,false);
							for(Map<String,String> tempItem:tempList){
								previousList.add(tempItem);
							}
							tempList.clear();
						}
					}
					if (previousList.size() < minRowNum
							&& repeatList.size() > 0) {
						ArrayList<Map<String, String>> tempList=RepeatHelper.repeatPreForCertenNum(repeatList,repeatBeginTimeInSec,minRowNum-previousList.size());
				
						for(Map<String,String> item:tempList){
							previousList.add(item);
						}
						tempList.clear();
					}
				}

			// The rows are sorted ascending, and check rows between the first row's day start and
			// the day after the last row are attached with a base time of 0.
			if (previousList.size() != 0) {
				Collections.sort(previousList,
						new MapComparatorTimeAscRankAscAlldayFirst());
				
				long firstScheduleTimeInSec = Long
						.parseLong(previousList.get(0).get("start_at"));
				firstScheduleTimeInSec = MyData
						.getDayBeginInSecFromSec(firstScheduleTimeInSec);
				long lastScheduleTimeInSec = Long
						.parseLong(previousList.get(previousList.size() - 1)
								.get("start_at"));
				lastScheduleTimeInSec = MyData
						.getNextDayBeginInSecFromSec(lastScheduleTimeInSec);
				String sqlC = "select schedule_id,start_at,user_id,status as check_status from schedule_check where team_id="
						+ quote(spaceId) + " and user_id=" + quote(userId)
						+ " and start_at>='" + firstScheduleTimeInSec
						+ "' and start_at<'" + lastScheduleTimeInSec
						+ "' order by start_at desc";

				Cursor corCheck = GroupDB.getInstance().rawQuery(
						sqlC, null);
				ArrayList<Map<String, String>> checkList = BatchData
						.fromCursorToList(corCheck);
				RepeatHelper.addCheckAndDateToTask(previousList, checkList,
						userId, 0L);
				checkList.clear();

				Log.d("DB", "MTask,10-2:" + System.currentTimeMillis());
			}
			return previousList;

		} else {
			AsyncTask<String, Integer, ArrayList<Map<String, String>>> asyncTask = new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
				private int selectId = 0;

				@Override
				protected ArrayList<Map<String, String>> doInBackground(
						String... params) {
					String spaceId = params[0];
					String userId = params[1];
					long baseTimeInSec = Long.parseLong(params[2]);
					int maxRowNum = Integer.parseInt(params[3]);
					int minRowNum = Integer.parseInt(params[4]);
					selectId = Integer.parseInt(params[5]);
					return selectTasksWithAttrInPrevious(spaceId, userId,
							baseTimeInSec, maxRowNum, minRowNum, selectId,
							false);
				}

				@Override
				protected void onPostExecute(
						ArrayList<Map<String, String>> result) {
					super.onPostExecute(result);
					if (dbAsynRecv != null) {
						dbAsynRecv.receSelectResult(result, selectId);
					}
				}
			};
			asyncTask.execute(new String[] { spaceId, userId,
					baseTimeInSec + "", maxRowNum + "", minRowNum + "",
					selectId + "" });
			return null;
		}

	}
	
	/**
	 * 查询基准时间之前的非重复日程任务,最多maxRowNum条,满maxRowNum条时重新整理
	 * @param spaceId
	 * @param userId
	 * @param baseTimeInSec 基准时间
	 * @param maxRowNum
	 * @param minRowNum
	 * @return 按start_at升序排列的非重复日程任务
	 */
	public ArrayList<Map<String, String>> selectPreviousTasksWithScheduleNoRepeat(
			String spaceId, String userId, long baseTimeInSec, int maxRowNum,
			int minRowNum, int selectId,boolean isAsync) {
		Log.d("DB", "MTask,11-1:" + System.currentTimeMillis());
	
		String sqlUTIds = "(select task_id from task_user_map where team_id="
				+ quote(spaceId) + " and user_id=" + quote(userId) + ")";
		// Takes the latest maxRowNum non-repeating schedules of the user's tasks in the space that
		// start before baseTimeInSec, in descending order. The outer query then reverses them to
		// ascending. The limit applies before the inner join, so tasks missing from the task table
		// can leave fewer rows than the limit.
		String sqlS = "(select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id from schedule where team_id="
				+ quote(spaceId)
				+ " and start_at<'"
				+ baseTimeInSec
				+ "' and is_repeat='0' and task_id in "
				+ sqlUTIds
				+ " order by start_at desc limit '"
				+ maxRowNum
				+ "') as S";
		String sqlT = "(select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where team_id="
				+ quote(spaceId) + " and uid in " + sqlUTIds + ") as T";
		String sqlT_S = "select T.*,schedule_id,end_at,is_all_day,is_repeat,start_at from ("
				+ sqlS
				+ " inner join "
				+ sqlT
				+ " on task_id=uid) order by start_at asc";
		Cursor corResult = GroupDB.getInstance().rawQuery(sqlT_S, null);
		ArrayList<Map<String, String>> resultList = BatchData
				.fromCursorToList(corResult);

		// Exactly maxRowNum rows means the limit may have cut a day in half. reformPreviousList
		// then reshapes the list into whole days.
		if (resultList.size() == maxRowNum) {
			resultList = reformPreviousList(resultList, spaceId, userId,
					baseTimeInSec, minRowNum);
		}
		Log.d("DB", "MTask,11-2:" + System.currentTimeMillis());
		return resultList;
	}

	/**
	 * 查询基准时间及之后的非重复日程任务,最多maxRowNum条,满maxRowNum条时重新整理
	 * @param spaceId
	 * @param userId
	 * @param baseTimeInSec 基准时间
	 * @param maxRowNum
	 * @param minRowNum
	 * @return 按start_at升序排列的非重复日程任务
	 */
	public ArrayList<Map<String, String>> selectFutureTasksWithScheduleNoRepeat(
			String spaceId, String userId, long baseTimeInSec, int maxRowNum,
			int minRowNum, int selectId,boolean isAsync) {
		Log.d("DB", "MTask,12-1:" + System.currentTimeMillis());
		String sqlUTIds = "(select task_id from task_user_map where team_id="
				+ quote(spaceId) + " and user_id=" + quote(userId) + ")";
		// Mirror of the earlier query: the first maxRowNum non-repeating schedules starting at or
		// after baseTimeInSec, returned in ascending order.
		String sqlS = "(select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id from schedule where team_id="
				+ quote(spaceId)
				+ " and start_at>='"
				+ baseTimeInSec
				+ "' and is_repeat='0' and task_id in "
				+ sqlUTIds
				+ " order by start_at asc limit '"
				+ maxRowNum
				+ "') as S";
		String sqlT = "(select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where team_id="
				+ quote(spaceId) + " and uid in " + sqlUTIds + ") as T";
		String sqlT_S = "select T.*,schedule_id,end_at,is_all_day,is_repeat,start_at from ("
				+ sqlS
				+ " inner join "
				+ sqlT
				+ " on task_id=uid) order by start_at asc";
		Cursor corResult = GroupDB.getInstance().rawQuery(sqlT_S, null);
		ArrayList<Map<String, String>> resultList = BatchData
				.fromCursorToList(corResult);

		// A full page triggers reformFutureList so that the last day is either dropped or loaded
		// completely.
		if (resultList.size() == maxRowNum) {
			resultList = reformFutureList(resultList, spaceId, userId,
					baseTimeInSec, minRowNum);
		}
		Log.d("DB", "MTask,12-2:" + System.currentTimeMillis());
		return resultList;
	}

	/**
	 * 重新整理过去的列表项数据(timeline逻辑)
	 * @param list
	 * @param spaceId
	 * @param userId
	 * @param baseTimeInSec
	 * @param minRowNum
	 * @return
	 */
	public ArrayList<Map<String, String>> reformPreviousList(
			ArrayList<Map<String, String>> list, String spaceId, String userId,
			long baseTimeInSec, int minRowNum) {
		// The list is ascending, so its first row is the earliest and is the one the limit may
		// have cut. The check compares that row with the day before baseTimeInSec, as judged by
		// MyData.isSameDayInSec.
		long preDayBeginInSec = MyData.getPreDayBeginInSecFromSec(baseTimeInSec);
		long firstItemTimeInSec = Long.parseLong(list.get(0).get("start_at"));
		long firstItemDayBeginInSec = MyData
				.getDayBeginInSecFromSec(firstItemTimeInSec);
		if (!MyData.isSameDayInSec(preDayBeginInSec, firstItemTimeInSec)) {
			long tempItemTimeInSec = 0;
			// Removes every row on the earliest row's day. For example, rows on days 5, 5 and 7
			// lose both day-5 rows and stop at the day-7 row. The loop also stops if the list runs
			// empty.
			do {
				list.remove(0);
				if (list.size() == 0) {
					break;
				}
				tempItemTimeInSec = Long.parseLong(list.get(0).get("start_at"));
			} while (MyData.isSameDayInSec(firstItemTimeInSec,
					tempItemTimeInSec) && list.size() > 0);
			// If too few rows remain, the whole range from the earliest day's start to
			// baseTimeInSec is reloaded. That brings back the removed day complete, together with
			// everything after it.
			if (list.size() < minRowNum) {
				list = selectTasksWithScheduleNoRepeatByTime(spaceId, userId,
						firstItemDayBeginInSec, baseTimeInSec);
			}
			return list;
		} else {
			// When the earliest row lies on the day before the base, the list is replaced by a
			// full load from that day's start to baseTimeInSec.
			list.clear();
			list = selectTasksWithScheduleNoRepeatByTime(spaceId, userId,
					firstItemDayBeginInSec, baseTimeInSec);
			return list;
		}

	}

	/**
	 * 重新整理未来的列表项数据(timeline逻辑)
	 * @param list
	 * @param spaceId
	 * @param userId
	 * @param baseTimeInSec
	 * @param minRowNum
	 * @return
	 */
	public ArrayList<Map<String, String>> reformFutureList(
			ArrayList<Map<String, String>> list, String spaceId, String userId,
			long baseTimeInSec, int minRowNum) {
		// The future list is ascending, so the last row sits on the day the limit may have cut.
		long lastItemTimeInSec = Long.parseLong(list.get(list.size() - 1).get("start_at"));
		long lastItemDayBeginInSec = MyData
				.getDayBeginInSecFromSec(lastItemTimeInSec);
		if (!MyData.isSameDayInSec(baseTimeInSec, lastItemTimeInSec)) {
			long tempItemTimeInSec = 0;
			// Removes rows from the tail while they share the last row's day, so only whole days
			// remain.
			do {
				list.remove(list.size() - 1);
				if (list.size() == 0) {
					break;
				}
				tempItemTimeInSec = Long.parseLong(list.get(list.size() - 1)
						.get("start_at"));
			} while (MyData.isSameDayInSec(lastItemTimeInSec,
					tempItemTimeInSec) && list.size() > 0);
			// If fewer than minRowNum rows survive, everything from baseTimeInSec up to, but not
			// including, the last day is reloaded.
			if (list.size() < minRowNum) {
				list = selectTasksWithScheduleNoRepeatByTime(spaceId, userId,
						baseTimeInSec, lastItemDayBeginInSec);
			}
			return list;
		} else {
			// When the last row is on the base day, the list is replaced by all rows from
			// baseTimeInSec to the start of the next day.
			list.clear();
			list = selectTasksWithScheduleNoRepeatByTime(spaceId, userId,
					baseTimeInSec, MyData.getNextDayBeginInSecFromSec(lastItemTimeInSec));
			return list;
		}
	}

	/**
	 * 查询指定时间范围的内的日程（无重复）(timeline逻辑)
	 * @param spaceId
	 * @param userId
	 * @param beginTimeInSec
	 * @param endTimeInSec
	 * @return
	 */
	public ArrayList<Map<String, String>> selectTasksWithScheduleNoRepeatByTime(
			String spaceId, String userId, long beginTimeInSec, long endTimeInSec) {
		Log.d("DB", "MTask,13-1:" + System.currentTimeMillis());
		String sqlUTIds = "(select task_id from task_user_map where team_id="
				+ quote(spaceId) + " and user_id=" + quote(userId) + ")";
		// Non-repeating schedules of the user's tasks in the space with start_at in the half-open
		// range [begin, end), with no row limit, returned in ascending order.
		String sqlS = "(select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id from schedule where team_id="
				+ quote(spaceId)
				+ " and start_at>='"
				+ beginTimeInSec
				+ "' and start_at<'"
				+ endTimeInSec
				+ "' and is_repeat='0' and task_id in "
				+ sqlUTIds
				+ ") as S";
		String sqlT = "(select uid,name,position_id,privacy,project_id,rank,team_id,user_id,weight from task where team_id="
				+ quote(spaceId) + " and uid in " + sqlUTIds + ") as T";
		String sqlT_S = "select T.*,schedule_id,end_at,is_all_day,is_repeat,start_at from ("
				+ sqlS
				+ " inner join "
				+ sqlT
				+ " on task_id=uid) order by start_at asc";
		
		Cursor corResult = GroupDB.getInstance().rawQuery(sqlT_S, null);
		ArrayList<Map<String, String>> resultList = BatchData
				.fromCursorToList(corResult);
		Log.d("DB", "MTask,13-2:" + System.currentTimeMillis());
		return resultList;
	}

	/**
	 * 通过任务id列表获取项目属性(role,subtask_num,member_num,alert_time)
	 * @param spaceId
	 * @param userId
	 * @param taskIds
	 * @return
	 */
	public ArrayList<Map<String, String>> getAttrForTaskByTaskIds(
			String spaceId, String userId, String taskIds) {
		Log.d("DB", "MTask,14-1:" + System.currentTimeMillis());
		// taskIds must already be a quoted, comma-separated list, because it is placed inside the
		// parentheses here unchanged. R holds the user's role for each task, so a task the user
		// has no mapping for yields no attribute row.
		String sqlRO = "(select task_id,role from task_user_map where task_id in ("
				+ taskIds
				+ ")"
				+ " and user_id="
				+ quote(userId)
				+ ") as R";
		String sqlSUB = "(select task_id,uid from attached_task where task_id in ("
				+ taskIds + ")" + ") as S";
		// The left join with attached_task followed by count(uid) per task gives subtask_num, and
		// a task with no subtask counts 0 because count skips nulls. The result is then joined
		// with all mappings and counted again as member_num. For example, 2 subtasks and 3 members
		// give subtask_num 2 and member_num 3.
		String sqlRO_SUB = "(select  R.*, count(uid) as subtask_num from ("
				+ sqlRO
				+ " left join "
				+ sqlSUB
				+ " on R.task_id=S.task_id)"
				+ " group by R.task_id"
				+ ") as RS";

		String sqlM = "(select task_id,user_id from task_user_map where task_id in ("
				+ taskIds + ")" + ") as M";
		String sqlRO_SUB_M = "select RS.*, count(user_id) as member_num from ("
				+ sqlRO_SUB + " left join " + sqlM
				+ " on RS.task_id=M.task_id)" + " group by RS.task_id";

		// Alerts of the user for these tasks, newest first, so the first match per task in the
		// loop below is the latest alert.
		String sqlAlert = "select alert_time,task_id from schedule_alert where user_id="
				+ quote(userId)
				+ " and task_id in ("
				+ taskIds + ")" + " order by updated_at desc";
		
		Cursor corTaskAttr = GroupDB.getInstance().rawQuery(sqlRO_SUB_M,
				null);
		Cursor corAlert = GroupDB.getInstance().rawQuery(sqlAlert, null);
		ArrayList<Map<String, String>> taskAttrList = BatchData
				.fromCursorToList(corTaskAttr);
		ArrayList<Map<String, String>> alertInfoList = BatchData
				.fromCursorToList(corAlert);
		// Copies the first matching alert's alert_time onto each attribute row and removes that
		// alert from alertInfoList. Tasks without an alert get no alert_time key.
		for (int i = 0; i < taskAttrList.size(); i++) {
			Map<String, String> taskItem = taskAttrList.get(i);
			for (int j = 0; j < alertInfoList.size(); j++) {
				String taskId = taskItem.get("task_id");
				Map<String, String> alertItem = alertInfoList.get(j);
				if (alertItem.get("task_id").equals(taskId)) {
					alertItem.remove("task_id");
					alertInfoList.remove(alertItem);
					taskItem.putAll(alertItem);
					break;
				}

			}
		}
		alertInfoList.clear();
		Log.d("DB", "MTask,14-2:" + System.currentTimeMillis());
		return taskAttrList;
	}
	
	/**
     * 获取某一时间段内的项目数据(timeline使用，添加check及重复日程用于界面展示)
     */
    public ArrayList<Map<String, String>> getTimelineTasks(String spaceId,
            String userId, long startTimeInSec, long endTimeInSec,
            int finishStatus, boolean isAsync)
    {
        // The synchronous path returns the window [startTimeInSec, endTimeInSec) for the timeline.
        // It loads the user's tasks that have a non-repeating schedule in the window, flags
        // subtasks, the latest alert, role and participants, adds repeating occurrences and
        // attaches check state filtered by finishStatus.
        if (!isAsync) {
            ArrayList<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
            // 周期内的非重复日程的task
            String sqlStIds = "(select task_id from schedule where team_id="
                    + quote(spaceId)
                    + " and is_repeat='0' and start_at>='"
                    + startTimeInSec
                    + "' and start_at<'"
                    + endTimeInSec + "')";
            // 其中用户参与的task
            String sqlRTIds = "(select task_id from task_user_map where user_id="
                    + quote(userId)
                    + " and task_id in " + sqlStIds + ")";
            // 取task部分属性
            String sqlT = "(select name,position_id,privacy,project_id,rank,team_id,uid,user_id,weight from task where uid in "
                    + sqlRTIds + ")";
            // 取日程
            String sqlS = "(select end_at,is_all_day,is_repeat,start_at,task_id,uid as schedule_id from schedule where task_id in "
                    + sqlRTIds + ")";
            // sqlStIds picks tasks in the space with a non-repeating schedule in the window, and
            // sqlRTIds keeps only those the user is mapped to. sqlS then joins all schedules of
            // those tasks, so one task can yield several rows.
            String sqlTS = "select *  from ("
                    + sqlT
                    + " inner join "
                    + sqlS
                    + " on uid=task_id)";
            
            Cursor corTS = GroupDB.getInstance().rawQuery(sqlTS,
                    null);
            
            resultList = BatchData.fromCursorToList(corTS);
            // 取出每个task的成员
            String sqlM = "select task_id,user_id,role from task_user_map where team_id='"
                    + teamId + "' and task_id in " + sqlRTIds;
            // The member, subtask and alert queries scope by the teamId field from init, not by
            // the spaceId argument.
            Cursor corM = GroupDB.getInstance().rawQuery(sqlM, null);
            ArrayList<Map<String, String>> taskMembers = BatchData
                    .fromCursorToList(corM);

            // 子任务
            String sqlSub = "select task_id,uid as subtask_id from attached_task where team_id='"
                    + teamId + "' and task_id in " + sqlRTIds;
            Cursor corSub = GroupDB.getInstance().rawQuery(sqlSub,
                    null);
            ArrayList<Map<String, String>> taskSub = BatchData
                    .fromCursorToList(corSub);
            // 提醒,按更新时间倒序
            String sqlAlert = "select alert_time,schedule_id,task_id from schedule_alert where team_id='"
                    + teamId + "' and user_id=" + quote(userId)
                    + " order by updated_at desc";
            Cursor corAlert = GroupDB.getInstance().rawQuery(
                    sqlAlert, null);
            ArrayList<Map<String, String>> taskAlert = BatchData
                    .fromCursorToList(corAlert);
            for (int i = 0; i < resultList.size(); i++) {
                Map<String, String> taskItem = resultList.get(i);
                String taskId = taskItem.get("uid");
                // subtask_num is set to "1" as a flag on the first matching attached_task row, not
                // as a count. The matched row is then removed from taskSub.
                for (int j = 0; j < taskSub.size(); j++) {
                    if (taskSub.get(j).get("task_id").equals(taskId)) {
                        taskItem.put("subtask_num", "1");
                        taskSub.remove(j);
                        break;
                    }
                }
                for (int k = 0; k < taskAlert.size(); k++) {
                    if (taskAlert.get(k).get("task_id").equals(taskId)) {
                        // 匹配到的第一条就是最新的记录
                        taskItem.put("alert_time",
                                taskAlert.get(k).get("alert_time"));
                        taskAlert.remove(k);
                        break;
                    }
                }
                // 找出用户的role,并标记是否有参与成员
                for (int k1 = 0; k1 < taskMembers.size(); k1++) {
                    // Walks all mapping rows of this task and removes each one with k1-- so the
                    // loop does not skip the next row. The user's own row supplies role.
                    // member_num becomes "2", as a flag, when any mapping has the role
                    // Access.ROLE_BASE_PARTICIPANT.
                    Map<String, String> memberItem = taskMembers.get(k1);
                    if (memberItem.get("task_id")
                            .equals(taskItem.get("uid"))) {
                        String role = memberItem.get("role");
                        if (memberItem.get("user_id").equals(userId)) {
                            taskItem.put("role", role);
                        }
                        if (role.equals(Access.ROLE_BASE_PARTICIPANT + "")) {
                            taskItem.put("member_num", "2");
                        }
                        taskMembers.remove(k1);
                        k1--;
                    }
                }
            }
            taskSub.clear();
            taskAlert.clear();
            taskMembers.clear();
            // getRepeatTasksWithAttrInPeriod expects milliseconds, so both bounds are multiplied
            // by 1000L, and it divides them back. For example, 5 s becomes 5000 ms and then 5 s
            // again.
            ArrayList<Map<String, String>> repeatList = getRepeatTasksWithAttrInPeriod(spaceId,
                    userId, 1000L * startTimeInSec,
                    1000L * endTimeInSec);
            if (repeatList.size() > 0) {
                for (int j = 0; j < repeatList.size(); j++) {
                    // 把单个重复的数据插入进去
                    Map<String, String> item = repeatList.get(j);
                    ArrayList<Map<String, String>> copyList = RepeatHelper.repeateSchedule(
                            item, startTimeInSec, endTimeInSec,false);
                    for (Map<String, String> copyItem : copyList) {
                        resultList.add(copyItem);
                    }
                    copyList.clear();
                }
            }
            repeatList.clear();
            // Non-repeating rows and generated occurrences are sorted together, so the check data
            // below is attached in timeline order.
            Collections.sort(resultList,
                    new MapComparatorTimeAscRankAscAlldayFirst());
            // Check rows for the same half-open window are loaded newest first. The five-argument
            // addCheckAndDateToTask also receives startTimeInSec and finishStatus.
            String sqlC = "select schedule_id,start_at,user_id,status as check_status from schedule_check where team_id="
                    + quote(spaceId) + " and user_id=" + quote(userId)
                    + " and start_at>='" + startTimeInSec
                    + "' and start_at<'" + endTimeInSec
                    + "' order by start_at desc";

            Cursor corCheck = GroupDB.getInstance().rawQuery(
                    sqlC, null);
            ArrayList<Map<String, String>> checkList = BatchData
                    .fromCursorToList(corCheck);
            RepeatHelper.addCheckAndDateToTask(resultList, checkList, userId,
                    startTimeInSec, finishStatus);
            checkList.clear();
            return resultList;
        } else {
            // Async variant. finishStatus is passed as a string and parsed back, and the list is
            // delivered with id 0.
            AsyncTask<String, Integer, ArrayList<Map<String, String>>> asyncTask = new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
                @Override
                protected ArrayList<Map<String, String>> doInBackground(
                        String... params) {
                    String spaceId = params[0];
                    String userId = params[1];
                    long startTime = Long.parseLong(params[2]);
                    long endTime = Long.parseLong(params[3]);
                    int finishStatus = Integer.parseInt(params[4]);
                    return getTimelineTasks(spaceId, userId, startTime,
                            endTime, finishStatus, false);
                }

                @Override
                protected void onPostExecute(
                        ArrayList<Map<String, String>> result) {
                    super.onPostExecute(result);
                    if (dbAsynRecv != null) {
                        dbAsynRecv.receSelectResult(result, 0);
                    }
                }
            };
            asyncTask.execute(new String[] { spaceId, userId,
                    startTimeInSec + "", endTimeInSec + "", finishStatus + "" });
            return null;
        }

    }

	/**
	 * Produces a single-quoted SQL literal through DatabaseUtils.sqlEscapeString, which doubles
	 * embedded quotes, so a'b becomes 'a''b'. String.valueOf turns a null into the text null,
	 * which is then quoted like any other value.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Builds a parenthesised IN list from one key of each row, so two rows with task_id a and b
	 * give ('a','b'). An empty list gives ().
	 */
	private static String inArgs(ArrayList<Map<String, String>> list, String key) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(quote(list.get(i).get(key)));
		}
		return sb.append(")").toString();
	}
}
