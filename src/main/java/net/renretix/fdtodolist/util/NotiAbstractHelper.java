/*
 * Rebuilds the notification on the calling thread through updateNotiAbstract: it records the day
 * start, removes the notification when signed out or switched off, and otherwise posts today's
 * total and done counts for every space under one fixed id. The delayed form merges bursts of
 * calls through one runnable on the main looper. The day-change form rebuilds only when the day
 * start differs from the one recorded at the last rebuild.
 */
package net.renretix.fdtodolist.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.table.TSchedule;
import cn.fenvefen.xsqlite.table.TScheduleCheck;
import cn.fenvefen.xsqlite.table.TTask;
import cn.fenvefen.xsqlite.table.TTaskUserMap;
import cn.fenvefen.xsqlite.table.TTeam;
import cn.fenvefen.xsqlite.util.MyData;

import com.zaltedor.ggg.R;

import java.util.Map;

/**
 * The standing notification that sums up today's tasks of every space: how many there are and
 * how many are done. It shows while the user is signed in and has it switched on
 * (DUserInfo.SHOW_ABSTRACT_NOTIF).
 */
public class NotiAbstractHelper {

	/**
	 * Every update posts under this id and removeNotiAbstract cancels it, so each update replaces
	 * the previous notification.
	 */
	private static final int Noti_Id = -100;
	private static final String Channel_Abstract = "task_abstract";

	// Tables whose local changes can change today's tasks: team, task, task_user_map, schedule,
	// schedule_check.
	private static final int[] Abstract_Tables = { TTeam.Table_ID, TTask.Table_ID, TTaskUserMap.Table_ID,
			TSchedule.Table_ID, TScheduleCheck.Table_ID };

	private Context mContext;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Day start, in seconds, recorded at the last rebuild; -1 until the first one.
	 */
	private long shownDayInSec = -1;

	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			updateNotiAbstract();
		}
	};

	public NotiAbstractHelper(Context context) {
		mContext = context;
	}

	public static boolean shouldUpNotiAbstractByLocalDataChange(int tableId) {
		// True only for the five table ids in Abstract_Tables.
		for (int id : Abstract_Tables) {
			if (id == tableId) {
				return true;
			}
		}
		return false;
	}

	public static void removeNotiAbstract(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(Noti_Id);
	}

	/**
	 * Updates after delay milliseconds; calls within the delay make one update.
	 */
	public void updateNotiAbstract(long delay) {
		handler.removeCallbacks(updateRunnable);
		handler.postDelayed(updateRunnable, delay);
	}

	/**
	 * Updates only when the day has changed since the last update.
	 */
	public void updateNotiAbstractByDayChange() {
		if (shownDayInSec != MyData.getDayBeginInSec()) {
			updateNotiAbstract();
		}
	}

	public void updateNotiAbstract() {
		DUserInfo info = DUserInfo.getInstance();
		// Recorded before the sign-in check, so a rebuild that only removes the notification also
		// counts for the day.
		shownDayInSec = MyData.getDayBeginInSec();
		if (!info.isLogin() || !info.getAsBoolean(DUserInfo.SHOW_ABSTRACT_NOTIF)) {
			removeNotiAbstract(mContext);
			return;
		}
		MTask mTask = new MTask(info.getCurSpaceId());
		Map<String, String> abs = mTask.getAllSpaceTaskAbstract(info.getUserIdAsStr(), shownDayInSec,
				MyData.getNextDayBeginInSec(), false);
		// parse turns a missing or non-numeric count into 0. For example, task_num 5 and
		// checkedtask 2 give the counts text with 5 and 2, while task_num 0 gives the empty text.
		int taskNum = parse(abs.get("task_num"));
		int checkedNum = parse(abs.get("checkedtask"));
		String text = taskNum > 0 ? mContext.getString(R.string.noti_abstract_text, taskNum, checkedNum)
				: mContext.getString(R.string.noti_abstract_empty);

		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating the channel again with the same id on each update is allowed. Low
			// importance keeps the notification silent.
			nm.createNotificationChannel(new NotificationChannel(Channel_Abstract,
					mContext.getString(R.string.noti_channel_abstract), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(mContext, Channel_Abstract);
		} else {
			builder = new Notification.Builder(mContext);
		}
		Intent i = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		// A package with no launch activity falls back to an empty intent, so the builder still
		// gets a content intent.
		if (i == null) {
			i = new Intent();
		}
		// The context need not be an activity, and starting an activity from a non-activity
		// context requires a new task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(mContext.getString(R.string.noti_abstract_title))
				.setContentText(text).setContentIntent(pi).setOngoing(true);
		nm.notify(Noti_Id, builder.build());
	}

	private static int parse(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
