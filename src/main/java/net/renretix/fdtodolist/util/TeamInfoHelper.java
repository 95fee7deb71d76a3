package net.renretix.fdtodolist.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTeam;
import cn.fenvefen.xsqlite.model.MTeamUserMap;
import cn.fenvefen.xsqlite.table.TTeam;
import cn.fenvefen.xsqlite.util.BatchData;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashSet;
import java.util.Set;

import net.renretix.fdtodolist.common.ApiUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refreshes the user's spaces from team/list: each space and the user's membership are written
 * (by id, and by team and user), a space missing from the list is marked left (status -1) and
 * cleared by TeamClearHelper, then team_data_change_finished is broadcast.
 */
public class TeamInfoHelper {

	private Context mContext;
	private RequestQueue mQueue;

	public TeamInfoHelper(Context context) {
		mContext = context;
		mQueue = Volley.newRequestQueue(context);
	}

	public void stop() {
		mQueue.stop();
	}

	public void updateTeamInfo() {
		if (!DUserInfo.getInstance().isLogin()) {
			return;
		}
		new WebUtil(mContext, mQueue).setMethod(Request.Method.POST).setLoader(null).setUrl(ApiUrl.SpaceList)
				.setParams(UserInfoUtil.getUserBaseAuthorityData()).setWebCommListener(listListener).startNetComm();
	}

	private WebUtil.WebCommListener listListener = new WebUtil.WebCommListener() {
		@Override
		public void onSucess(String response, DialogFragment loader) {
			new AsyncTask<String, Integer, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					try {
						JSONArray teams = new JSONObject(params[0]).optJSONArray("data");
						if (teams == null || teams.length() == 0) {
							return false;
						}
						saveTeams(teams, DUserInfo.getInstance().getUserIdAsStr(), true);
						TeamClearHelper.clearTeam(false);
						return true;
					} catch (Exception e) {
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(
								new Intent("net.renretix.fdtodolist.team_data_change_finished"));
					}
				}
			}.execute(response);
		}

		@Override
		public boolean onError(String status, String response, DialogFragment loader) {
			return true;
		}
	};

	/**
	 * Writes the spaces (team columns plus the user's "role") and the user's membership rows; with
	 * markLeft, the user's other spaces are marked left (status -1).
	 */
	static void saveTeams(JSONArray teams, String userId, boolean markLeft) {
		MTeam mTeam = new MTeam();
		MTeamUserMap mTeamUserMap = new MTeamUserMap(0L);
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < teams.length(); i++) {
			JSONObject jsonTeam = teams.optJSONObject(i);
			String teamId = jsonTeam.optString("id");
			ids.add(teamId);
			BatchData.fromJsonToTargetModel(TTeam.Table_ID, mTeam, jsonTeam, new String[0]);
			Condition c = new Condition().rawAdd("id", teamId);
			if (mTeam.find(c) != null) {
				mTeam.update(c);
			} else {
				mTeam.add();
			}
			mTeamUserMap.setData("status", 0).setData("team_id", teamId).setData("role", jsonTeam.optString("role"))
					.setData("user_id", userId);
			Condition c1 = new Condition().rawAdd("team_id", teamId).rawAdd("user_id", userId);
			if (mTeamUserMap.find(c1) != null) {
				mTeamUserMap.update(c1);
			} else {
				mTeamUserMap.add();
			}
		}
		if (markLeft) {
			Cursor cursor = GroupDB.getInstance().rawQuery("select team_id from team_user_map where user_id=?",
					new String[] { userId });
			try {
				while (cursor.moveToNext()) {
					String teamId = cursor.getString(0);
					if (!ids.contains(teamId)) {
						new MTeam().setData("status", -1).update(new Condition().rawAdd("id", teamId));
					}
				}
			} finally {
				cursor.close();
			}
		}
	}
}
