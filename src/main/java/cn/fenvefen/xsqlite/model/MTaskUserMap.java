package cn.fenvefen.xsqlite.model;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TTaskUserMap;

import java.util.ArrayList;
import java.util.Map;

/**
 * Model for the members of tasks and their roles.
 */
public class MTaskUserMap extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MTaskUserMap(String teamId) {
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MTaskUserMap(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TTaskUserMap.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TTaskUserMap().init(TTaskUserMap.Table_Name, TTaskUserMap.Table_ID,
				TTaskUserMap.Field_Uid,
				TTaskUserMap.hasCreate, TTaskUserMap.hasUpdate,
				TTaskUserMap.hasTeam, TTaskUserMap.hasUser);
	}

	/**
	 * The task's members with the given role, each as user_id, avatar and nickname, in sequence
	 * order. The asynchronous call returns null and passes the list to dbAsynRecv.
	 */
	public ArrayList<Map<String, String>> getFullUserList(String taskId, final int role,
			boolean isAsync) {
		if (!isAsync) {
			ArrayList<String> args = new ArrayList<String>();
			args.add(taskId);
			args.add(role + "");
			return TimelineTaskList.query("select M.user_id as user_id,U.avatar as avatar,"
					+ "U.nickname as nickname from task_user_map as M"
					+ " left join user as U on U.user_id=M.user_id"
					+ " where M.task_id=? and M.role=? order by M.sequence asc", args);
		}
		new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
			@Override
			protected ArrayList<Map<String, String>> doInBackground(String... params) {
				return getFullUserList(params[0], role, false);
			}

			@Override
			protected void onPostExecute(ArrayList<Map<String, String>> result) {
				super.onPostExecute(result);
				if (dbAsynRecv != null) {
					dbAsynRecv.receSelectResult(result, 0);
				}
			}
		}.execute(taskId);
		return null;
	}

	/**
	 * The tasks the user takes part in within the space (task_user_map rows with status 0) as a
	 * timeline, in the rows and day headers MTag.selectTaskListInTag gives for a tag, with role
	 * and check_status of that user. The asynchronous call returns null and passes the list with
	 * selectId to dbAsynRecv.
	 */
	public ArrayList<Map<String, String>> selectTaskListInUser(String spaceId, String userId,
			final int selectId, boolean isAsync) {
		if (!isAsync) {
			return TimelineTaskList.select(spaceId, userId,
					"(select task_id from task_user_map where team_id=? and user_id=? and status='0')",
					new String[] { spaceId, userId });
		}
		new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
			@Override
			protected ArrayList<Map<String, String>> doInBackground(String... params) {
				return selectTaskListInUser(params[0], params[1], selectId, false);
			}

			@Override
			protected void onPostExecute(ArrayList<Map<String, String>> result) {
				super.onPostExecute(result);
				if (dbAsynRecv != null) {
					dbAsynRecv.receSelectResult(result, selectId);
				}
			}
		}.execute(spaceId, userId);
		return null;
	}
}
