package net.renretix.fdtodolist.util;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MRecord;
import cn.fenvefen.xsqlite.model.MScheduleCheck;
import cn.fenvefen.xsqlite.table.TScheduleCheck;
import cn.fenvefen.xsqlite.util.BatchData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks and unchecks a task for a user: one schedule_check row per user and schedule, and for a
 * repeating schedule one per occurrence (its start_at). Every write is journalled for upload and
 * told to the core.
 */
public class CheckHelper {

	public interface CheckFinishedListener {
		public void onCheckFinished();
	}

	public static void toggleCheck(String spaceId, String userId, Map<String, String> item, boolean isAsync) {
		toggleCheck(spaceId, userId, item, isAsync, null);
	}

	/**
	 * Stores item's check_status ("1" done, else not done) as the user's check of the occurrence
	 * the item stands for: schedule_id, start_at and is_repeat, the task as task_id or uid, and
	 * the user's role on the task if the item has it. With isAsync the write runs in the
	 * background; the listener hears when it is done.
	 */
	public static void toggleCheck(final String spaceId, final String userId, Map<String, String> item,
			boolean isAsync, final CheckFinishedListener listener) {
		// A copy, so a list row that changes meanwhile cannot change what is written.
		final Map<String, String> info = new HashMap<String, String>(item);
		if (isAsync) {
			new AsyncTask<Integer, Integer, Boolean>() {
				@Override
				protected Boolean doInBackground(Integer... params) {
					return saveCheck(spaceId, userId, info);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (listener != null) {
						listener.onCheckFinished();
					}
				}
			}.execute(0);
		} else {
			saveCheck(spaceId, userId, info);
			if (listener != null) {
				listener.onCheckFinished();
			}
		}
	}

	/**
	 * Marks the occurrence of the schedule starting at scheduleStartAt (seconds) done for the
	 * signed-in user, as a tap on a widget row's check does.
	 */
	public static void checkByScheduleData(String scheduleId, String scheduleStartAt, boolean isAsync) {
		String userId = DUserInfo.getInstance().getUserIdAsStr();
		ArrayList<Map<String, String>> rows = BatchData.fromCursorToList(GroupDB.getInstance().rawQuery(
				"select S.task_id as task_id,S.team_id as team_id,S.is_repeat as is_repeat,M.role as role"
						+ " from schedule as S left join task_user_map as M on M.task_id=S.task_id and M.user_id=?"
						+ " where S.uid=?", new String[] { userId, scheduleId }));
		if (rows.isEmpty()) {
			Log.d("ICY", "checkByScheduleData: no schedule " + scheduleId);
			return;
		}
		Map<String, String> item = rows.get(0);
		item.put("schedule_id", scheduleId);
		item.put("start_at", scheduleStartAt);
		item.put("check_status", "1");
		toggleCheck(item.get("team_id"), userId, item, isAsync);
	}

	private static boolean saveCheck(String spaceId, String userId, Map<String, String> item) {
		String scheduleId = item.get("schedule_id");
		String startAt = item.get("start_at");
		if (TextUtils.isEmpty(scheduleId)) {
			return false;
		}
		boolean isRepeat = "1".equals(item.get("is_repeat"));
		int status = "1".equals(item.get("check_status")) ? 1 : 0;
		String taskId = item.get("task_id");
		if (TextUtils.isEmpty(taskId)) {
			taskId = item.get("uid");
		}

		MScheduleCheck mCheck = new MScheduleCheck(spaceId);
		mCheck.setSync(true);
		Condition c = new Condition();
		c.rawAdd("schedule_id", scheduleId).rawAdd("user_id", userId);
		if (isRepeat) {
			c.rawAdd("start_at", startAt);
		}
		if (mCheck.find(c) != null) {
			return announce(mCheck.setData("status", status).update(c) > 0, MRecord.EDIT_UPDATE);
		}

		mCheck.setData("schedule_id", scheduleId).setData("user_id", userId);
		// One uid per occurrence of a repeat, one per schedule otherwise.
		String uid = mCheck.getUID(isRepeat ? startAt : "0");
		mCheck.setData("uid", uid).setData("task_id", taskId).setData("team_id", spaceId)
				.setData("start_at", startAt).setData("status", status);
		try {
			mCheck.setData("role", Integer.parseInt(item.get("role")));
		} catch (Exception e) {
		}
		return announce(mCheck.add() > 0, MRecord.EDIT_ADD);
	}

	/** A stored check is told to the core (upload, widget, notification), as a saved task is. */
	private static boolean announce(boolean stored, int editMode) {
		if (stored) {
			Intent i = new Intent("net.renretix.fdtodolist.action_operaterecordchanged");
			i.putExtra("tableid", TScheduleCheck.Table_ID);
			i.putExtra("editmode", editMode);
			LocalBroadcastManager.getInstance(GroupDB.appContext()).sendBroadcast(i);
		}
		return stored;
	}
}
