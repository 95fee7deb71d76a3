/*
 * Reads tag data for one team from the shared GroupDB database and returns rows as lists of string
 * maps. selectTagList counts tasks per tag name and appends tags that have no tasks.
 * selectTaskListInTag assembles every task under one tag with its schedule, subtask count,
 * members, the current user's alert, expanded repeat instances and check status. Both methods take
 * an isAsync flag: when true they rerun themselves with false inside an AsyncTask and hand the
 * list to dbAsynRecv.receSelectResult instead of returning it. The constructors bind the model to
 * the tag table and its TTag metadata.
 */
package cn.fenvefen.xsqlite.model;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TTag;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.BatchData;
import cn.fenvefen.xsqlite.util.MapComparatorTimeAscRankAscAlldayFirst;
import cn.fenvefen.xsqlite.util.MyData;
import cn.fenvefen.xsqlite.util.RepeatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MTag extends BaseModel{
	
	/**
	 * Parses the team id with Long.parseLong, so a non-numeric string throws NumberFormatException
	 * before any setup runs.
	 */
	public MTag(String teamId) {
		this(Long.parseLong(teamId));
	}
	public MTag(long teamId) {
		super();
	
		this.teamId  = teamId;
		// Points the model at the GroupDB singleton and the tag table; baseTable receives the TTag
		// id, the uid field and the four has* flags, each set to 1.
		setDb(GroupDB.getInstance());
		setTableName(TTag.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TTag().init(TTag.Table_Name, TTag.Table_ID,
										TTag.Field_Uid, 
										TTag.hasCreate, TTag.hasUpdate, TTag.hasTeam, TTag.hasUser);
		
	}
	

	/**
	 * Returns every tag name of the team with its task count, sorted by count descending and then
	 * by name; tags with no row in task_tag_map come last with task_num "0", in name order. With
	 * isAsync the method returns null and the list goes to the receiver with id 0.
	 */
	public ArrayList<Map<String, String>> selectTagList(String spaceId, boolean isAsync) {
	
		
		ArrayList<Map<String, String>> result = null;
	
		
		if (isAsync) {
			AsyncTask<String, Integer, ArrayList> dbAsyn = new AsyncTask<String, Integer, ArrayList>() {

				@SuppressWarnings("unchecked")
				@Override
				protected ArrayList doInBackground(String... params) {
					// Reruns the synchronous branch on the background thread; params[0] is the
					// spaceId passed to execute below.
					return selectTagList(params[0],  false);
				}
				@SuppressWarnings("rawtypes")
				@Override
				protected void onPostExecute(ArrayList result) {
					super.onPostExecute(result);
					// Runs on the UI thread; with no receiver set, the result is dropped.
					if(dbAsynRecv != null) {
						dbAsynRecv.receSelectResult(result, 0);
					}
				}
				
			};
			dbAsyn.execute(spaceId);
		} else {
			
			Log.d("DB","MTag,1-1:"+System.currentTimeMillis());
			// Groups mapping rows by tag_name so each tag yields one row, with task_num counting
			// its task_id values.
			String sql = "select * ,count(task_id) as task_num from task_tag_map where team_id=? "
						+" group by tag_name order by task_num desc,tag_name asc";
			Cursor taskTagMapCor = GroupDB.getInstance().rawQuery(sql, new String[]{spaceId});
			
			Cursor tagCor = GroupDB.getInstance().rawQuery("select * from " + TTag.Table_Name + " where " + TTag.Field_TeamId +"=? order by " + TTag.Field_Name +" asc",
					new String[]{spaceId});
			
			result = BatchData.fromCursorToList(taskTagMapCor);
			ArrayList<Map<String, String>> tagList = BatchData.fromCursorToList(tagCor);
			Log.d("DB","MTag,1-2:"+System.currentTimeMillis());
			// Adds tags from the tag table that have no mapping row. Example: counts work=3 and
			// home=1 with tags home, idea and work give work(3), home(1), idea(0). Appended maps
			// hold only tag_name and task_num, while counted rows carry every task_tag_map column.
			if (tagList.size() > 0 ) {
				for (int i = 0; i < tagList.size(); i++) {
					String tagName = tagList.get(i).get(TTag.Field_Name);
					boolean has = false;
					if (result.size() > 0) {
						for (int j = 0; j < result.size(); j++) {
							if (tagName.equals(result.get(j).get("tag_name"))) {
								has = true;break;
							}
						}
					}
					if (!has) {
						Map<String, String> item = new HashMap<String, String>();
						item.put("tag_name", tagList.get(i).get(TTag.Field_Name));
						item.put("task_num", "0");
						result.add(item);
					}
				}
			}
			Log.d("DB","MTag,1-3:"+System.currentTimeMillis());
		}
		return result;
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Builds the task list for one tag: one entry per non-repeating task plus generated instances
	 * of repeating ones, sorted by MapComparatorTimeAscRankAscAlldayFirst. selectId only travels
	 * with the async result so the receiver can tell requests apart; the synchronous branch
	 * ignores it.
	 */
	public ArrayList<Map<String, String>> selectTaskListInTag(String teamId, String userId, String tagName, int selectId,  boolean isAsync) {
		
		if (!isAsync) {
			Log.d("DB","MTag,2-1:"+System.currentTimeMillis());
			ArrayList result = new ArrayList<Map<String,String>>();
			// These queries pass no bind arguments, so every value spliced into the SQL below is
			// escaped first.
			String teamIdSql = escapeSql(teamId);
			String userIdSql = escapeSql(userId);
			String tagNameSql = escapeSql(tagName);
			// Subquery of the ids of tasks tagged with tagName in this team, reused to narrow each
			// later query.
			String sqlTaskIds = "(select task_id from task_tag_map where team_id='"+ teamIdSql +"' and tag_name='"+ tagNameSql+"')";
			
			// The inner join keeps only tasks that have a schedule row; each row carries task
			// columns plus the schedule's id, times and repeat flag.
			String sqlTS = "(select T.*, schedule_id,end_at,is_all_day,is_repeat,start_at"
               +" from (("
               +"select uid,name,position_id,privacy,project_id,rank,team_id,user_id"
               +" from task"
               +" where team_id='"+teamIdSql+"' and uid in "+sqlTaskIds+")as T  inner join "
               +"(select uid as schedule_id,end_at,is_all_day,is_repeat,start_at,task_id"
               +" from schedule"
               +" where team_id='"+teamIdSql+"' and task_id in "+sqlTaskIds+")"
               +" on uid=task_id"
               +")) as TS";
			// The left join keeps tasks with no subtasks, and count(subtask_id) then gives 0 for
			// them; grouping by uid folds the joined rows back to one per task.
			String sqlTSS  = "select TS.*,"
                    +" count(subtask_id) as subtask_num"
                    +" from (" 
                    +sqlTS
                    +" left join "
                    +"(select task_id,uid as subtask_id"
                     +" from attached_task"
                     +" where team_id='"+teamIdSql+"' and task_id in "+sqlTaskIds+")"
                    +" on uid=task_id"
                    +")"
                    +" group by uid";
		
			Cursor corResultList = GroupDB.getInstance().rawQuery(sqlTSS,null);
			ArrayList<Map<String, String>> resultList = BatchData.fromCursorToList(corResultList);
			
			Log.d("DB","MTag,2-2:"+System.currentTimeMillis());
			
			// 获取整个标签下任务的参与者
			String sqlM = "select task_id,user_id,role"
								   +" from task_user_map"
								   +" where team_id='"+teamIdSql+"'"
								   +" and task_id in "+sqlTaskIds;
			
			Cursor corMember = GroupDB.getInstance().rawQuery(sqlM,null);
			ArrayList<Map<String, String>> memberList = BatchData.fromCursorToList(corMember);// 任务对应的参与者
			Log.d("DB","MTag,2-3:"+System.currentTimeMillis());
			
			
			// Newest first, so the first alert matched below for a schedule is the most recently
			// updated one.
			String sqlA = "select alert_time,schedule_id"
                                   +" from schedule_alert"
								   +" where team_id='"+teamIdSql+"'"
								   +" and user_id='"+userIdSql+"'" 
								   +" order by updated_at desc";// 当前用户的提醒设置
			Cursor corAlert = GroupDB.getInstance().rawQuery(sqlA,null);
			ArrayList<Map<String, String>> alertList = BatchData.fromCursorToList(corAlert);
			Log.d("DB","MTag,2-4:"+System.currentTimeMillis());
			ArrayList<Map<String, String>> repeatTask = new ArrayList<Map<String,String>>();
			String repeatTaskIds = "";
			for (int i =0; i < resultList.size(); i++) {
				Map<String, String> taskItem = resultList.get(i);
				// member_num works as a flag rather than a count: "1" by default, "2" once any
				// member of the task has the base participant role.
				taskItem.put("member_num", "1");
				for (int j = 0; j < memberList.size(); j++) {
					Map<String, String> memberItem = memberList.get(j);
				
					// Matched member rows are removed and j stepped back, so later tasks scan a
					// shorter list and no row is skipped.
					if (memberItem.get("task_id").equals(taskItem.get("uid"))) {
						final String role = memberItem.get("role");
						
						// role is set only when the current user is among the members; otherwise
						// the key stays absent.
						if (memberItem.get("user_id").equals(userId)) {
							taskItem.put("role", role);
						}
						if (role.equals(Access.ROLE_BASE_PARTICIPANT+"")) {
							taskItem.put("member_num", "2");
						}
						memberList.remove(j);j--;
					}
				}
				for (int k = 0; k < alertList.size(); k++) {
					// Only the first matching alert is used, then removed from the list.
					if (taskItem.get("schedule_id").equals(alertList.get(k).get("schedule_id"))) {
						taskItem.put("alert_time", alertList.get(k).get("alert_time"));
						alertList.remove(k);
						break;
					}
				}
				// Repeating tasks leave resultList to be expanded later; i-- stops the loop from
				// skipping the element that shifts into slot i. Their schedule ids are gathered as
				// quoted, comma-separated text.
				if (taskItem.get("is_repeat").equals("1")) {
					resultList.remove(i);
					repeatTask.add(taskItem);
					repeatTaskIds += "'"+ escapeSql(taskItem.get("schedule_id")) + "',";
					i--;
				}
			}
			
			memberList.clear();
			alertList.clear();
			// Drops the trailing comma, e.g. "'s1','s2'," becomes "'s1','s2'".
			if (repeatTaskIds.length()>0) {
				repeatTaskIds = repeatTaskIds.substring(0, repeatTaskIds.length()-1);
			}
			
			String repeatColumns = "repeat_start,"
								 + "repeat_end,"
								 + "repeat_count,"
								 + "repeat_start_day,"
								 + "day_interval,"
								 + "repeat_start_week,"
								 + "week_interval,"
								 + "repeat_start_month,"
								 + "month_interval,"
								 + "repeat_start_year,"
								 + "year_interval,"
								 + "month,"
								 + "week,"
								 + "weekday,"
								 + "day";
			
			String sqlRepeat = "select "+repeatColumns  + ","
								       +"schedule_id"
									   +" from schedule_repeat"
									   +" where team_id='"+teamIdSql+"'"
									   +" and schedule_id in ("+repeatTaskIds+")";
			Cursor corRepeat = GroupDB.getInstance().rawQuery(sqlRepeat, null);
			ArrayList<Map<String, String>> repeatList = BatchData.fromCursorToList(corRepeat);
			Log.d("DB","MTag,2-5:"+System.currentTimeMillis());
			
			for (int i = 0; i < repeatTask.size(); i++) {
				Map<String, String> item = repeatTask.get(i);
				for (int j = 0; j <repeatList.size(); j++) {
				
					// schedule_id is taken off the repeat row so putAll adds only the repeat
					// columns; the matched row is then removed to shorten later scans.
					if (repeatList.get(j).get("schedule_id").equals(item.get("schedule_id"))) {
						repeatList.get(j).remove("schedule_id");
						item.putAll(repeatList.get(j));
						repeatList.remove(j);
						break;
					}
				}
			}
			repeatList.clear();
			
			// Instances are generated from time 0 up to the start of the next day as given by
			// MyData.getNextDayBeginInSec; a null result adds nothing.
			long repeatEndInSec = MyData.getNextDayBeginInSec();
			for (int i = 0; i < repeatTask.size(); i++) {
				ArrayList<Map<String, String>> multiTasks = RepeatHelper.repeateSchedule(repeatTask.get(i), 0L, repeatEndInSec, true);
				if (multiTasks != null) {
					for (Map<String, String> item : multiTasks) {
						resultList.add(item);
					}
					multiTasks.clear();
				}
			}
			repeatTask.clear();
			// Sorting runs after the instances are added, so plain tasks and repeat instances
			// interleave in the comparator's order.
			Collections.sort(resultList, new MapComparatorTimeAscRankAscAlldayFirst());
			String sqlC = "select schedule_id,"
                                   +"start_at,"
                                   +"user_id,"
                                   +"status as check_status"
                                   +" from schedule_check"
                                   +" where team_id='"+teamIdSql+"'"
                                   +" and task_id in "+sqlTaskIds
                                   +" order by start_at desc";// 用户对重复任务是否同意任务实例，是否完成某个任务实例
			Cursor corCheck = GroupDB.getInstance().rawQuery(sqlC,null);
			ArrayList<Map<String, String>> checkList = BatchData.fromCursorToList(corCheck);
			// Check rows, latest start first, go to RepeatHelper with the user id to annotate the
			// sorted list.
			RepeatHelper.addCheckAndDateToTask(resultList, checkList, userId, 0L);
			checkList.clear();
			Log.d("DB","MTag,2-6:"+System.currentTimeMillis());
			return resultList;
			
		} else {
			
			// Async branch: arguments travel as strings, so selectId is sent as text and parsed
			// back; a parse failure leaves it 0.
			AsyncTask<String, Integer, ArrayList<Map<String, String>>> dbAsyn = new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
				private  int selectId = 0;

				@Override
				protected ArrayList<Map<String, String>> doInBackground(String... params) {
					try {
						selectId = Integer.parseInt(params[3]);
					} catch (Exception e) {
					}
					return selectTaskListInTag(params[0],  params[1], params[2], selectId, false);
				}
				@Override
				protected void onPostExecute(ArrayList<Map<String, String>> result) {
					super.onPostExecute(result);
					if(dbAsynRecv != null) {
						// The result reaches the receiver with the selectId it was requested
						// under.
						dbAsynRecv.receSelectResult(result, selectId);
					}
				}
				
			};
			dbAsyn.execute(teamId, userId, tagName, selectId+"");
		}
		// Reached only in the async branch; callers get the list through the receiver.
		return null;
		
	}
}
