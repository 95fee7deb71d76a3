package cn.fenvefen.xsqlite.model;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TPosition;

import java.util.ArrayList;
import java.util.Map;

/**
 * Model for a team's map positions.
 */
public class MPosition extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MPosition(String teamId) {
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MPosition(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TPosition.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TPosition().init(TPosition.Table_Name, TPosition.Table_ID,
				TPosition.Field_Uid,
				TPosition.hasCreate, TPosition.hasUpdate,
				TPosition.hasTeam, TPosition.hasUser);
	}

	/**
	 * The position's tasks as a timeline, in the rows and day headers MTag.selectTaskListInTag
	 * gives for a tag. The asynchronous call returns null and passes the list with selectId to
	 * dbAsynRecv.
	 */
	public ArrayList<Map<String, String>> selectTaskListInPosition(String spaceId, String userId,
			String positionId, final int selectId, boolean isAsync) {
		if (!isAsync) {
			return TimelineTaskList.select(spaceId, userId,
					"(select uid from task where team_id=? and position_id=?)",
					new String[] { spaceId, positionId });
		}
		new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
			@Override
			protected ArrayList<Map<String, String>> doInBackground(String... params) {
				return selectTaskListInPosition(params[0], params[1], params[2], selectId, false);
			}

			@Override
			protected void onPostExecute(ArrayList<Map<String, String>> result) {
				super.onPostExecute(result);
				if (dbAsynRecv != null) {
					dbAsynRecv.receSelectResult(result, selectId);
				}
			}
		}.execute(spaceId, userId, positionId);
		return null;
	}
}
