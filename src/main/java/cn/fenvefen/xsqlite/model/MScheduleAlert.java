package cn.fenvefen.xsqlite.model;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TScheduleAlert;

import java.util.ArrayList;
import java.util.Map;

/**
 * Model for the users' alerts of schedules.
 */
public class MScheduleAlert extends BaseModel {

	/**
	 * An empty or null teamId becomes team 0, as in MTask.
	 */
	public MScheduleAlert(String teamId) {
		this(TextUtils.isEmpty(teamId) ? 0L : Long.parseLong(teamId));
	}

	public MScheduleAlert(long teamId) {
		super();
		this.teamId = teamId;
		setDb(GroupDB.getInstance());
		setTableName(TScheduleAlert.Table_Name);
		pRecord = GroupDB.getMRecord();
		baseTable = new TScheduleAlert().init(TScheduleAlert.Table_Name, TScheduleAlert.Table_ID,
				TScheduleAlert.Field_Uid,
				TScheduleAlert.hasCreate, TScheduleAlert.hasUpdate,
				TScheduleAlert.hasTeam, TScheduleAlert.hasUser);
	}

	/**
	 * The user's latest alert row of the schedule with its SQLite rowid (the alarm id, see
	 * CWTaskAlertBar), or null. The asynchronous call returns null and passes the row to
	 * receFindResult.
	 */
	public Map<String, String> findAlertWithRowId(String scheduleId, String userId,
			boolean isAsync) {
		if (!isAsync) {
			ArrayList<String> args = new ArrayList<String>();
			args.add(scheduleId);
			args.add(userId);
			ArrayList<Map<String, String>> list = TimelineTaskList.query(
					"select rowid,* from schedule_alert where schedule_id=? and user_id=?"
							+ " order by updated_at desc limit 1", args);
			return list.size() > 0 ? list.get(0) : null;
		}
		new AsyncTask<String, Integer, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(String... params) {
				return findAlertWithRowId(params[0], params[1], false);
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				if (dbAsynRecv != null) {
					dbAsynRecv.receFindResult(result, 0);
				}
			}
		}.execute(scheduleId, userId);
		return null;
	}
}
