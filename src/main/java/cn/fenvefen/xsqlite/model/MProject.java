package cn.fenvefen.xsqlite.model;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Model for a team's projects.
 */
public class MProject extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MProject(String teamId) {
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MProject(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TProject.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TProject().init(TProject.Table_Name, TProject.Table_ID,
				TProject.Field_Uid,
				TProject.hasCreate, TProject.hasUpdate,
				TProject.hasTeam, TProject.hasUser);
	}

	/**
	 * The project's tasks as a timeline, in the rows and day headers MTag.selectTaskListInTag
	 * gives for a tag. The asynchronous call returns null and passes the list with selectId to
	 * dbAsynRecv.
	 */
	public ArrayList<Map<String, String>> selectTaskListInProject(String spaceId, String userId,
			String projectId, final int selectId, boolean isAsync) {
		if (!isAsync) {
			return TimelineTaskList.select(spaceId, userId,
					"(select uid from task where team_id=? and project_id=?)",
					new String[] { spaceId, projectId });
		}
		new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
			@Override
			protected ArrayList<Map<String, String>> doInBackground(String... params) {
				return selectTaskListInProject(params[0], params[1], params[2], selectId, false);
			}

			@Override
			protected void onPostExecute(ArrayList<Map<String, String>> result) {
				super.onPostExecute(result);
				if (dbAsynRecv != null) {
					dbAsynRecv.receSelectResult(result, selectId);
				}
			}
		}.execute(spaceId, userId, projectId);
		return null;
	}

	/**
	 * The project's summary: task_num, its tasks, and final_check_num, those of its one-time
	 * tasks that their creator has checked as done (the check others see, as in EzAcTask). The
	 * asynchronous call returns null and passes the map with selectId to receFindResult.
	 */
	public Map<String, String> selectTaskListInfoByProject(String spaceId, String projectId,
			final int selectId, boolean isAsync) {
		if (!isAsync) {
			ArrayList<String> args = new ArrayList<String>();
			args.add(spaceId);
			args.add(projectId);
			ArrayList<Map<String, String>> taskNum = TimelineTaskList.query(
					"select count(uid) as task_num from task where team_id=? and project_id=?", args);
			ArrayList<Map<String, String>> checkNum = TimelineTaskList.query(
					"select count(distinct T.uid) as final_check_num"
							+ " from task as T inner join schedule as S on S.task_id=T.uid"
							+ " inner join schedule_check as C on C.schedule_id=S.uid"
							+ " and C.user_id=T.user_id"
							+ " where T.team_id=? and T.project_id=? and S.is_repeat='0'"
							+ " and C.status='1'", args);
			Map<String, String> result = new HashMap<String, String>();
			result.put("task_num", taskNum.get(0).get("task_num"));
			result.put("final_check_num", checkNum.get(0).get("final_check_num"));
			return result;
		}
		new AsyncTask<String, Integer, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(String... params) {
				return selectTaskListInfoByProject(params[0], params[1], selectId, false);
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				if (dbAsynRecv != null) {
					dbAsynRecv.receFindResult(result, selectId);
				}
			}
		}.execute(spaceId, projectId);
		return null;
	}

	/**
	 * The team's active projects (status 0), each as uid and name, in the order of the user's
	 * project_user_map sequence, highest first; projects without a row for the user follow by
	 * name. The asynchronous call returns null and passes the list with selectId to dbAsynRecv.
	 */
	public ArrayList<Map<String, String>> selectProjectListWithSequence(String teamId,
			String userId, final int selectId, boolean isAsync) {
		if (!isAsync) {
			ArrayList<String> args = new ArrayList<String>();
			args.add(userId);
			args.add(teamId);
			return TimelineTaskList.query("select P.uid as uid,P.name as name from project as P"
					+ " left join (select project_id,max(sequence) as sequence from project_user_map"
					+ " where user_id=? group by project_id) as M on M.project_id=P.uid"
					+ " where P.team_id=? and P.status='0'"
					+ " order by M.sequence desc,P.name asc", args);
		}
		new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
			@Override
			protected ArrayList<Map<String, String>> doInBackground(String... params) {
				return selectProjectListWithSequence(params[0], params[1], selectId, false);
			}

			@Override
			protected void onPostExecute(ArrayList<Map<String, String>> result) {
				super.onPostExecute(result);
				if (dbAsynRecv != null) {
					dbAsynRecv.receSelectResult(result, selectId);
				}
			}
		}.execute(teamId, userId);
		return null;
	}
}
