package net.renretix.fdtodolist.appwidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.util.BatchData;
import cn.fenvefen.xsqlite.util.MyData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.renretix.fdtodolist.util.NotiAbstractHelper;

/**
 * The home-screen widget's data: today's unfinished tasks of all the user's spaces, in time order.
 * CoreService asks for a refresh when the data or the day may have changed; the refresh reaches
 * MyAppWidgetProvider_4_4 as action appwidget_data_changed, which makes every widget's list reload
 * its rows from ListRemoteViewsService.
 */
public class AppWidgetAllSpaceHelper {

	public static final String Action_DataChanged = "net.renretix.fdtodolist.appwidget_data_changed";

	// The provider, named as a string as AlertHelper names CoreService.
	private static final String Provider_Class = "net.renretix.fdtodolist.appwidget.MyAppWidgetProvider_4_4";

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

	/** The tables that change today's tasks, as for the abstract notification. */
	public static boolean shouldUpDateByLocalDataChange(int tableId) {
		return NotiAbstractHelper.shouldUpNotiAbstractByLocalDataChange(tableId);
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
		Intent intent = new Intent(Action_DataChanged);
		intent.setComponent(new ComponentName(mContext.getPackageName(), Provider_Class));
		mContext.sendBroadcast(intent);
	}

	/**
	 * Today's tasks of the signed-in user in all spaces, time ascending (MTask's widget query, its
	 * today group), less the ones the user has checked; empty when nobody is signed in.
	 */
	public static ArrayList<Map<String, String>> getTodayTaskList() {
		ArrayList<Map<String, String>> todayList = new ArrayList<Map<String, String>>();
		DUserInfo info = DUserInfo.getInstance();
		if (!info.isLogin()) {
			return todayList;
		}
		String userId = info.getUserIdAsStr();
		long todayInSec = MyData.getDayBeginInSec();
		long tommInSec = MyData.getNextDayBeginInSec();
		ArrayList<Map<String, String>> list = new MTask(info.getCurSpaceId()).getAllSpaceTaskForWidgetByTime(userId,
				todayInSec, tommInSec, 0, false);
		if (list == null) {
			return todayList;
		}
		ArrayList<String> args = new ArrayList<String>();
		args.add(userId);
		StringBuilder marks = new StringBuilder();
		for (Map<String, String> item : list) {
			if ("1".equals(item.get("is_date"))) {
				continue;
			}
			long startAt = Long.parseLong(item.get("start_at"));
			if (startAt >= todayInSec && startAt < tommInSec) {
				todayList.add(item);
				// repeat occurrences come unchecked already; the single schedules are checked here
				if (!"1".equals(item.get("is_repeat"))) {
					marks.append(marks.length() == 0 ? "?" : ",?");
					args.add(item.get("schedule_id"));
				}
			}
		}
		if (marks.length() > 0) {
			Cursor cor = GroupDB.getInstance().rawQuery(
					"select schedule_id from schedule_check where user_id=? and status='1' and schedule_id in (" + marks
							+ ")", args.toArray(new String[args.size()]));
			Set<String> checked = new HashSet<String>();
			for (Map<String, String> check : BatchData.fromCursorToList(cor)) {
				checked.add(check.get("schedule_id"));
			}
			for (int i = todayList.size() - 1; i >= 0; i--) {
				Map<String, String> item = todayList.get(i);
				if (!"1".equals(item.get("is_repeat")) && checked.contains(item.get("schedule_id"))) {
					todayList.remove(i);
				}
			}
		}
		return todayList;
	}
}
