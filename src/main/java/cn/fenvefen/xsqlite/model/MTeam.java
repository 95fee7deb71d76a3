package cn.fenvefen.xsqlite.model;

import android.os.AsyncTask;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TTeam;

import java.util.ArrayList;
import java.util.Map;

/**
 * Model for the team spaces, keyed by id.
 */
public class MTeam extends BaseModel {

	public MTeam() {
		this(0L);
	}

	public MTeam(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TTeam.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TTeam().init(TTeam.Table_Name, TTeam.Table_ID,
				TTeam.Field_Id,
				TTeam.hasCreate, TTeam.hasUpdate,
				TTeam.hasTeam, TTeam.hasUser);
	}

	/**
	 * The user's team spaces, leaving out the private one (type 1), each as id, name, icon,
	 * status and type, in the order of the user's team_user_map sequence. The asynchronous call
	 * returns null and passes the list to dbAsynRecv.
	 */
	public ArrayList<Map<String, String>> getAllPublicSpace(String userId, boolean isAsync) {
		if (!isAsync) {
			ArrayList<String> args = new ArrayList<String>();
			args.add(userId);
			return TimelineTaskList.query("select T.id as id,T.name as name,T.icon as icon,"
					+ "T.status as status,T.type as type from team as T"
					+ " inner join (select team_id,max(sequence) as sequence from team_user_map"
					+ " where user_id=? group by team_id) as M on M.team_id=T.id"
					+ " where T.type<>1 and T.status<>-1 order by M.sequence asc", args);
		}
		new AsyncTask<String, Integer, ArrayList<Map<String, String>>>() {
			@Override
			protected ArrayList<Map<String, String>> doInBackground(String... params) {
				return getAllPublicSpace(params[0], false);
			}

			@Override
			protected void onPostExecute(ArrayList<Map<String, String>> result) {
				super.onPostExecute(result);
				if (dbAsynRecv != null) {
					dbAsynRecv.receSelectResult(result, 0);
				}
			}
		}.execute(userId);
		return null;
	}
}
