/*
 * Sends one team/user request per space on the helper's own Volley queue when the runnable posted
 * by updateMemberInfo runs; a new call cancels the earlier post, so only the last delay counts.
 * Each successful response is written on an AsyncTask thread by writeMembers inside one database
 * transaction. Failed requests and unreadable responses are dropped, and nothing is retried until
 * updateMemberInfo is called again.
 */
package net.renretix.fdtodolist.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTeamUserMap;
import cn.fenvefen.xsqlite.model.MUser;
import cn.fenvefen.xsqlite.table.TTeamUserMap;
import cn.fenvefen.xsqlite.table.TUser;
import cn.fenvefen.xsqlite.util.BatchData;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.renretix.fdtodolist.common.ApiUrl;

import org.json.JSONObject;

/**
 * Refreshes the members of the user's spaces from team/user, some time after it is asked (asks
 * in between are merged): each member's team_user_map row and user row are written, as the
 * member list screen does, and members no longer in a space are removed from it.
 */
public class MemberInfoHelper {

	private Context mContext;
	private RequestQueue mQueue;
	private Handler handler = new Handler(Looper.getMainLooper());

	public MemberInfoHelper(Context context) {
		mContext = context;
		// The queue belongs to this helper alone; stop() halts it, so requests queued after that
		// are not sent.
		mQueue = Volley.newRequestQueue(context);
	}

	public void stop() {
		mQueue.stop();
	}

	public void updateMemberInfo(int ms) {
		handler.removeCallbacks(updateRunnable);
		handler.postDelayed(updateRunnable, ms);
	}

	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// Sign-in is read when the runnable runs, so a sign-out during the delay cancels the
			// refresh.
			if (!DUserInfo.getInstance().isLogin()) {
				return;
			}
			for (Map<String, String> space : DUserInfo.getInstance().getSpaceList()) {
				// Spaces whose type is "1" are skipped; a space with no type or any other type is
				// requested.
				if (!"1".equals(space.get("type"))) {
					requestMembers(space.get("id"));
				}
			}
		}
	};

	private void requestMembers(final String teamId) {
		Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
		params.put("team_id", teamId);
		new WebUtil(mContext, mQueue).setMethod(Request.Method.GET).setLoader(null).setUrl(ApiUrl.TeamUser)
				.setParams(params).setWebCommListener(new WebUtil.WebCommListener() {
					@Override
					public void onSucess(String response, DialogFragment loader) {
						new AsyncTask<String, Integer, Object>() {
							@Override
							protected Object doInBackground(String... params) {
								try {
									// A response with no data object makes writeMembers throw; the
									// exception is swallowed here and the tables stay as they
									// were.
									writeMembers(teamId, new JSONObject(params[0]).optJSONObject("data"));
								} catch (Exception e) {
								}
								return null;
							}
						}.execute(response);
					}

					@Override
					public boolean onError(String status, String response, DialogFragment loader) {
						return true;
					}
				}).startNetComm();
	}

	private static void writeMembers(String teamId, JSONObject userData) {
		// One model object of each kind is reused for every member, and each pass overwrites its
		// fields from that member's JSON.
		MTeamUserMap mTeamUserMap = new MTeamUserMap(teamId);
		MUser mUser = new MUser();
		ArrayList<String> userIds = new ArrayList<String>();
		GroupDB.getInstance().getRawDb().beginTransaction();
		try {
			Iterator<String> iter = userData.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject jsonItem = userData.optJSONObject(key);
				userIds.add(jsonItem.optString("user_id"));
				BatchData.fromJsonToTargetModel(TTeamUserMap.Table_ID, mTeamUserMap, jsonItem);
				mTeamUserMap.setData("uid", key);
				// A row is matched by user and team rather than by the uid key, so a member
				// already stored under another uid is updated rather than added twice.
				Condition c = new Condition().rawAdd("user_id", jsonItem.opt("user_id")).rawAdd("team_id", teamId);
				if (mTeamUserMap.find(c) != null)
					mTeamUserMap.update(c);
				else
					mTeamUserMap.add();
				BatchData.fromJsonToTargetModel(TUser.Table_ID, mUser, jsonItem);
				mUser.addOrReplace();
			}
			// Deletes this team's rows whose user_id is not among those received: users a and b
			// give "team_id=? and user_id<>? and user_id<>?" with args [teamId, a, b].
			StringBuilder where = new StringBuilder("team_id=?");
			ArrayList<String> args = new ArrayList<String>();
			args.add(teamId);
			for (String userId : userIds) {
				where.append(" and user_id<>?");
				args.add(userId);
			}
			// An empty member list deletes nothing, so this step never empties a space.
			if (!userIds.isEmpty()) {
				GroupDB.getInstance().delete("team_user_map", where.toString(), args.toArray(new String[args.size()]));
			}
			// Reached only when every member was written; an exception ends the transaction
			// without it, which rolls all of its writes back.
			GroupDB.getInstance().getRawDb().setTransactionSuccessful();
		} finally {
			GroupDB.getInstance().getRawDb().endTransaction();
		}
	}
}
