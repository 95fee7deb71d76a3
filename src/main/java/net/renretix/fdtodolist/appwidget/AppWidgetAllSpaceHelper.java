package net.renretix.fdtodolist.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.util.MyData;

import java.util.ArrayList;
import java.util.Map;

/**
 * What CoreService calls to refresh the home-screen widget (MyAppWidgetProvider_4_4): its rows are
 * today's tasks of every space of the signed-in user, in time order (getTodayTasks, read by
 * ListRemoteViewsService); an update tells the provider that they changed, and it makes each
 * widget's list read them again.
 */
public class AppWidgetAllSpaceHelper {

	public static final String Action_Data_Changed = "net.renretix.fdtodolist.appwidget_data_changed";

	// Tables whose local changes can change today's tasks: team, task, task_user_map, schedule,
	// schedule_check.
	private static final int[] Widget_Tables = { 12, 89, 88, 79, 76 };

	private Context mContext;
	private Handler handler = new Handler(Looper.getMainLooper());
	private long shownDayInSec = -1;

	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			updateAppWidgetData();
		}
	};

	public AppWidgetAllSpaceHelper(Context context) {
		mContext = context;
	}

	public static boolean shouldUpDateByLocalDataChange(int tableId) {
		for (int id : Widget_Tables) {
			if (id == tableId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates after delay milliseconds; calls within the delay make one update.
	 */
	public void updateAppWidgetData(long delay) {
		handler.removeCallbacks(updateRunnable);
		handler.postDelayed(updateRunnable, delay);
	}

	/**
	 * Updates only when the day has changed since the last update.
	 */
	public void updateAppWidgetDataByDayChange() {
		if (shownDayInSec != MyData.getDayBeginInSec()) {
			updateAppWidgetData();
		}
	}

	public void updateAppWidgetData() {
		shownDayInSec = MyData.getDayBeginInSec();
		ComponentName cn = new ComponentName(mContext, MyAppWidgetProvider_4_4.class);
		int[] ids = AppWidgetManager.getInstance(mContext).getAppWidgetIds(cn);
		if (ids == null || ids.length == 0) {
			return;
		}
		Intent intent = new Intent(Action_Data_Changed);
		intent.setClass(mContext, MyAppWidgetProvider_4_4.class);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Today's tasks of all spaces for the signed-in user, in time order (all-day ones first), each
	 * row with the task (uid, name, rank, team_id), its schedule (schedule_id, start_at, end_at,
	 * is_all_day, is_repeat) and check_status ("1" when the user has checked that occurrence).
	 * Empty when nobody is signed in.
	 */
	public static ArrayList<Map<String, String>> getTodayTasks() {
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		DUserInfo info = DUserInfo.getInstance();
		if (!info.isLogin()) {
			return rows;
		}
		String userId = info.getUserIdAsStr();
		long todayInSec = MyData.getDayBeginInSec();
		long tomorrowInSec = MyData.getNextDayBeginInSec();
		ArrayList<Map<String, String>> all = new MTask(info.getCurSpaceId()).getAllSpaceTaskForWidgetByTime(userId,
				todayInSec, tomorrowInSec, 0, false);
		if (all == null) {
			return rows;
		}
		for (Map<String, String> item : all) {
			if ("1".equals(item.get("is_date"))) {
				continue;
			}
			long startAt;
			try {
				startAt = Long.parseLong(item.get("start_at"));
			} catch (Exception e) {
				continue;
			}
			if (startAt >= todayInSec && startAt < tomorrowInSec) {
				item.put("check_status", isChecked(userId, item) ? "1" : "0");
				rows.add(item);
			}
		}
		return rows;
	}

	private static boolean isChecked(String userId, Map<String, String> item) {
		String scheduleId = item.get("schedule_id");
		if (TextUtils.isEmpty(scheduleId)) {
			return false;
		}
		Cursor c;
		if ("1".equals(item.get("is_repeat"))) {
			c = GroupDB.getInstance().rawQuery(
					"select status from schedule_check where schedule_id=? and user_id=? and start_at=?",
					new String[] { scheduleId, userId, item.get("start_at") });
		} else {
			c = GroupDB.getInstance().rawQuery("select status from schedule_check where schedule_id=? and user_id=?",
					new String[] { scheduleId, userId });
		}
		try {
			return c.moveToFirst() && "1".equals(c.getString(0));
		} finally {
			c.close();
		}
	}
}
