package cn.fenvefen.xsqlite.model;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TTeamUserMap;

import java.util.ArrayList;
import java.util.Map;

/**
 * Model for the members of team spaces and their roles.
 */
public class MTeamUserMap extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MTeamUserMap(String teamId) {
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MTeamUserMap(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TTeamUserMap.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TTeamUserMap().init(TTeamUserMap.Table_Name, TTeamUserMap.Table_ID,
				TTeamUserMap.Field_Uid,
				TTeamUserMap.hasCreate, TTeamUserMap.hasUpdate,
				TTeamUserMap.hasTeam, TTeamUserMap.hasUser);
	}

	/**
	 * The team's members: their team_user_map rows with the avatar and nickname of the user
	 * table, in sequence order. The team is the argument, not the model's own. The asynchronous
	 * call returns null and passes the list to dbAsynRecv.
	 */
	public ArrayList<Map<String, String>> getFullUserList(String teamId, boolean isAsync) {
		if (!isAsync) {
			ArrayList<String> args = new ArrayList<String>();
			args.add(teamId);
			return TimelineTaskList.query("select M.*,U.avatar as avatar,U.nickname as nickname"
					+ " from team_user_map as M left join user as U on U.user_id=M.user_id"
					+ " where M.team_id=? order by M.sequence asc", args);
		}
		new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
			@Override
			protected ArrayList<Map<String, String>> doInBackground(String... params) {
				return getFullUserList(params[0], false);
			}

			@Override
			protected void onPostExecute(ArrayList<Map<String, String>> result) {
				super.onPostExecute(result);
				if (dbAsynRecv != null) {
					dbAsynRecv.receSelectResult(result, 0);
				}
			}
		}.execute(teamId);
		return null;
	}
}
