package cn.fenvefen.xsqlite.model;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TScheduleCheck;

import java.util.ArrayList;
import java.util.Map;

/**
 * Model for the users' checks (done marks and scores) of schedules and their occurrences.
 */
public class MScheduleCheck extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MScheduleCheck(String teamId) {
		super();
		this.teamId = TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId);
		setDb(GroupDB.getInstance());
		setTableName(TScheduleCheck.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TScheduleCheck().init(TScheduleCheck.Table_Name, TScheduleCheck.Table_ID,
				TScheduleCheck.Field_Uid,
				TScheduleCheck.hasCreate, TScheduleCheck.hasUpdate,
				TScheduleCheck.hasTeam, TScheduleCheck.hasUser);
	}

	/**
	 * One row per member of the task: user_id, role, avatar and nickname, with uid, status and
	 * score of the member's check of the schedule (of the occurrence at startAtSec when isRepeat
	 * is 1); uid is null and status and score are 0 while the member has no check row. The
	 * asynchronous call returns null and passes the list to dbAsynRecv.
	 */
	public ArrayList<Map<String, String>> selectTaskUserCheckStatus(String taskId,
			String scheduleId, int isRepeat, long startAtSec, boolean isAsync) {
		if (!isAsync) {
			ArrayList<String> args = new ArrayList<String>();
			args.add(taskId);
			args.add(taskId);
			args.add(scheduleId);
			String sqlC = "select uid,user_id,status,score from schedule_check"
					+ " where task_id=? and schedule_id=?";
			if (isRepeat == 1) {
				sqlC += " and start_at=?";
				args.add(startAtSec + "");
			}
			return TimelineTaskList.query("select M.user_id as user_id,M.role as role,"
					+ "C.uid as uid,ifnull(C.status,0) as status,ifnull(C.score,0) as score,"
					+ "U.avatar as avatar,U.nickname as nickname"
					+ " from (select user_id,role,sequence from task_user_map where task_id=?) as M"
					+ " left join (" + sqlC + ") as C on C.user_id=M.user_id"
					+ " left join user as U on U.user_id=M.user_id"
					+ " order by M.sequence asc", args);
		}
		new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
			@Override
			protected ArrayList<Map<String, String>> doInBackground(String... params) {
				return selectTaskUserCheckStatus(params[0], params[1], Integer.parseInt(params[2]),
						Long.parseLong(params[3]), false);
			}

			@Override
			protected void onPostExecute(ArrayList<Map<String, String>> result) {
				super.onPostExecute(result);
				if (dbAsynRecv != null) {
					dbAsynRecv.receSelectResult(result, 0);
				}
			}
		}.execute(taskId, scheduleId, isRepeat + "", startAtSec + "");
		return null;
	}
}
