package net.renretix.fdtodolist.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.util.BatchData;
import cn.fenvefen.xsqlite.util.MyData;
import cn.fenvefen.xsqlite.util.RepeatHelper;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Reminders through AlarmManager.
 * <p>
 * A task reminder is a schedule_alert row: its alarm has the row's rowid as request code and
 * reaches CoreService as action startalert with the alert's uid. alert_time (seconds) is how long
 * before the start the reminder comes; for an all-day schedule it counts back from 9:00 of the
 * first day; a value over ten days is an absolute time. A repeating schedule gets the alarm of
 * its next occurrence.
 * <p>
 * The system reminders (day plan, day review, week review on Sunday, at the minutes after
 * midnight kept in DUserInfo) reach CoreService as action system_alert with their type. Task
 * alarms are set one section (a day) ahead; a system alarm of type Sys_Section at the end of the
 * section sets the next one.
 */
public class AlertHelper {

	public static final String Action_StartAlert = "net.renretix.fdtodolist.startalert";
	public static final String Action_SystemAlert = "net.renretix.fdtodolist.system_alert";
	public static final String Key_SysAlertType = "type";

	public static final int Sys_Section = 0;
	public static final int Sys_DayPlan = 1;
	public static final int Sys_DayReview = 2;
	public static final int Sys_WeekReview = 3;

	// CoreService, AcAlertSingle and its extra, named as strings.
	private static final String CoreService_Class = "net.renretix.fdtodolist.service.CoreService";
	private static final String AcAlertSingle_Class = "net.renretix.fdtodolist.activity.AcAlertSingle";
	private static final String AcAlertSingle_Key_TaskMapData = "task_data";

	private static final String Channel_Alert = "task_alert";
	private static final long Absolute_Alert_Min = 10L * 24 * 3600;
	private static final long AllDay_Alert_Hour = 9;
	private static final long Section_Millis = 24L * 3600 * 1000;

	private Context mContext;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Ringtone ringtone;
	private Vibrator vibrator;

	public AlertHelper(Context context) {
		mContext = context;
	}

	// ---------------------------------------------------------------- task alarms

	/**
	 * Sets the alarm of one reminder (alert with alert_time, rowid and uid) of a schedule, at the
	 * first reminder time after now; a reminder whose time has passed gets no alarm.
	 */
	public static void checkAndSetAlarm(Context context, Map<String, String> schedule, Map<String, String> repeat,
			Map<String, String> alert) {
		if (schedule == null || alert == null) {
			return;
		}
		int rowId = (int) parse(alert.get("rowid"));
		String alertUid = alert.get("uid");
		long alarmTime = getNextAlarmTime(schedule, repeat, parse(alert.get("alert_time")), System.currentTimeMillis());
		if (alarmTime > 0) {
			setAlarm(context, rowId, alarmTime, alertUid);
		} else {
			cancelAlarm(context, rowId, alertUid);
		}
	}

	/**
	 * Sets (or moves) the alarm with this request code to timeInMillis.
	 */
	public static void setAlarm(Context context, int rowId, long timeInMillis, String alertUid) {
		setExactAlarm(context, timeInMillis, alertIntent(context, rowId, alertUid), false);
	}

	/** An exact alarm, also in idle mode when asked; an inexact one where exact ones are refused. */
	private static void setExactAlarm(Context context, long timeInMillis, PendingIntent pi, boolean whileIdle) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			if (whileIdle && Build.VERSION.SDK_INT >= 23) {
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
			} else {
				am.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
			}
		} catch (SecurityException e) {
			// no exact alarms allowed: an inexact one is better than none
			am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
		}
	}

	public static void cancelAlarm(Context context, int rowId, String alertUid) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alertIntent(context, rowId, alertUid));
	}

	private static PendingIntent alertIntent(Context context, int rowId, String alertUid) {
		Intent i = new Intent(Action_StartAlert);
		i.setClassName(context, CoreService_Class);
		i.putExtra("uid", alertUid);
		return PendingIntent.getService(context, rowId, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The first reminder time after nowInMillis, or -1. Occurrences of a repeat are taken from
	 * RepeatHelper; a reminder more than ten days long is absolute and fires once.
	 */
	static long getNextAlarmTime(Map<String, String> schedule, Map<String, String> repeat, long alertTime,
			long nowInMillis) {
		if (alertTime > Absolute_Alert_Min) {
			return alertTime * 1000 > nowInMillis ? alertTime * 1000 : -1;
		}
		boolean isAllDay = "1".equals(schedule.get("is_all_day"));
		if (repeat == null || !"1".equals(schedule.get("is_repeat"))) {
			long time = getAlarmTime(parse(schedule.get("start_at")), isAllDay, alertTime);
			return time > nowInMillis ? time : -1;
		}
		Map<String, String> rule = new HashMap<String, String>(repeat);
		rule.putAll(schedule);
		long nowInSec = nowInMillis / 1000;
		// Starts up to four days ahead of now may still have their reminder to come (three days
		// before 9:00 at most); then a month, then two years.
		long[] bounds = { nowInSec - 4 * 86400, nowInSec + 31 * 86400, nowInSec + 731 * 86400 };
		for (int b = 0; b < bounds.length - 1; b++) {
			for (Map<String, String> occ : RepeatHelper.repeateSchedule(rule, bounds[b], bounds[b + 1], false)) {
				long time = getAlarmTime(parse(occ.get("start_at")), isAllDay, alertTime);
				if (time > nowInMillis) {
					return time;
				}
			}
		}
		return -1;
	}

	private static long getAlarmTime(long startInSec, boolean isAllDay, long alertTime) {
		if (isAllDay) {
			return (MyData.getDayBeginInSecFromSec(startInSec) + AllDay_Alert_Hour * 3600 - alertTime) * 1000;
		}
		return (startInSec - alertTime) * 1000;
	}

	/**
	 * Sets the task alarms of the signed-in user that fall in the next section, and the alarm
	 * that sets the section after it. Runs after delay milliseconds.
	 */
	public void arrangeNextSectionAlarm(long delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				arrangeTaskAlarms(mContext);
			}
		}, delay);
	}

	/**
	 * The system reminders and the task alarms, after delay milliseconds.
	 */
	public void arrangeSysAndTaskAlert(long delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				arrangeSysAlert(mContext);
				arrangeTaskAlarms(mContext);
			}
		}, delay);
	}

	private static void arrangeTaskAlarms(Context context) {
		String userId = DUserInfo.getInstance().getUserIdAsStr();
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		long now = System.currentTimeMillis();
		ArrayList<Map<String, String>> alerts = BatchData.fromCursorToList(GroupDB.getInstance().rawQuery(
				"select A.rowid as rowid,A.uid as uid,A.alert_time as alert_time,A.schedule_id as schedule_id"
						+ " from schedule_alert as A where A.user_id=?", new String[] { userId }));
		for (Map<String, String> alert : alerts) {
			Map<String, String> schedule = findRow("select * from schedule where uid=?", alert.get("schedule_id"));
			if (schedule == null) {
				continue;
			}
			Map<String, String> repeat = null;
			if ("1".equals(schedule.get("is_repeat"))) {
				repeat = findRow("select * from schedule_repeat where schedule_id=?", alert.get("schedule_id"));
			}
			long time = getNextAlarmTime(schedule, repeat, parse(alert.get("alert_time")), now);
			if (time > 0 && time <= now + Section_Millis) {
				setAlarm(context, (int) parse(alert.get("rowid")), time, alert.get("uid"));
			}
		}
		setSysAlarm(context, Sys_Section, now + Section_Millis);
	}

	private static Map<String, String> findRow(String sql, String arg) {
		ArrayList<Map<String, String>> rows = BatchData.fromCursorToList(GroupDB.getInstance().rawQuery(sql,
				new String[] { arg }));
		return rows.isEmpty() ? null : rows.get(0);
	}

	// ---------------------------------------------------------------- system reminders

	/**
	 * Sets the day plan, day review and week review alarms from DUserInfo; a reminder that is
	 * off has its alarm cancelled.
	 */
	public static void arrangeSysAlert(Context context) {
		DUserInfo info = DUserInfo.getInstance();
		long now = System.currentTimeMillis();
		arrangeOneSysAlert(context, Sys_DayPlan, info.getDayPlanTime() >= 0, nextDayTime(info.getDayPlanTime(), now));
		arrangeOneSysAlert(context, Sys_DayReview, info.getDayReviewTime() >= 0,
				nextDayTime(info.getDayReviewTime(), now));
		arrangeOneSysAlert(context, Sys_WeekReview, info.getWeekReviewTime() >= 0,
				nextSundayTime(info.getWeekReviewTime(), now));
	}

	private static void arrangeOneSysAlert(Context context, int type, boolean isOn, long time) {
		if (isOn) {
			setSysAlarm(context, type, time);
		} else {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sysAlertIntent(context, type));
		}
	}

	private static void setSysAlarm(Context context, int type, long timeInMillis) {
		setExactAlarm(context, timeInMillis, sysAlertIntent(context, type), true);
	}

	private static PendingIntent sysAlertIntent(Context context, int type) {
		Intent i = new Intent(Action_SystemAlert);
		i.setClassName(context, CoreService_Class);
		i.putExtra(Key_SysAlertType, type);
		return PendingIntent.getService(context, type, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// The next time at this many minutes after midnight.
	private static long nextDayTime(long minutes, long now) {
		long time = MyData.getDayBeginInMil(now) + minutes * 60 * 1000;
		if (time <= now) {
			time = MyData.getNextDay0C(now) + minutes * 60 * 1000;
		}
		return time;
	}

	private static long nextSundayTime(long minutes, long now) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Repeat.getWeekFirstDay(now) + minutes * 60 * 1000);
		if (c.getTimeInMillis() <= now) {
			c.add(Calendar.DAY_OF_MONTH, 7);
		}
		return c.getTimeInMillis();
	}

	/**
	 * A system alarm went off: the section alarm sets the next section; a reminder shows the
	 * tasks of the day (or week) in a notification and is set again for its next time.
	 */
	public void processSystemAlert(Intent intent) {
		int type = intent.getIntExtra(Key_SysAlertType, -1);
		if (type == Sys_Section) {
			arrangeTaskAlarms(mContext);
			return;
		}
		if (type != Sys_DayPlan && type != Sys_DayReview && type != Sys_WeekReview) {
			return;
		}
		long begin = MyData.getDayBeginInSec();
		long end = MyData.getNextDayBeginInSec();
		int titleRes = type == Sys_DayPlan ? R.string.sys_alert_dayplan : R.string.sys_alert_dayreview;
		if (type == Sys_WeekReview) {
			begin = Repeat.getWeekFirstDay(System.currentTimeMillis()) / 1000;
			end = begin + 7 * 86400;
			titleRes = R.string.sys_alert_weekreview;
		}
		MTask mTask = new MTask(DUserInfo.getInstance().getCurSpaceId());
		Map<String, String> abs = mTask.getAllSpaceTaskAbstract(DUserInfo.getInstance().getUserIdAsStr(), begin, end,
				false);
		String text = mContext.getString(R.string.sys_alert_abstract, (int) parse(abs.get("task_num")),
				(int) parse(abs.get("checkedtask")));
		notify(mContext, -type, mContext.getString(titleRes), text, launchIntent(mContext, type));
		arrangeSysAlert(mContext);
	}

	// ---------------------------------------------------------------- a task reminder goes off

	/**
	 * The alarm of the reminder with this uid went off: shows the task (notification with the
	 * reminder's rowid as id, and the alert screen), rings and vibrates as set, and sets the
	 * alarm of the next occurrence of a repeat.
	 */
	public void prepareAlert(String alertUid) {
		ArrayList<Map<String, String>> rows = BatchData.fromCursorToList(GroupDB.getInstance().rawQuery(
				"select A.rowid as rowid,A.uid as alert_id,A.alert_time as alert_time,S.uid as schedule_id,"
						+ "S.start_at as start_at,S.end_at as end_at,S.is_all_day as is_all_day,S.is_repeat as is_repeat,"
						+ "T.uid as uid,T.name as name,T.rank as rank,T.team_id as team_id,M.icon as icon"
						+ " from schedule_alert as A inner join schedule as S on S.uid=A.schedule_id"
						+ " inner join task as T on T.uid=S.task_id left join team as M on M.id=T.team_id"
						+ " where A.uid=?", new String[] { alertUid }));
		if (rows.isEmpty()) {
			return;
		}
		Map<String, String> taskInfo = rows.get(0);
		if ("1".equals(taskInfo.get("is_repeat"))) {
			Map<String, String> repeat = findRow("select * from schedule_repeat where schedule_id=?",
					taskInfo.get("schedule_id"));
			if (repeat != null) {
				// The occurrence that is due: the last one whose reminder time has come.
				long now = System.currentTimeMillis();
				long alertTime = parse(taskInfo.get("alert_time"));
				boolean isAllDay = "1".equals(taskInfo.get("is_all_day"));
				Map<String, String> rule = new HashMap<String, String>(repeat);
				rule.putAll(taskInfo);
				Map<String, String> due = null;
				for (Map<String, String> occ : RepeatHelper.repeateSchedule(rule, now / 1000 - 86400,
						now / 1000 + 4 * 86400, false)) {
					if (getAlarmTime(parse(occ.get("start_at")), isAllDay, alertTime) > now + 60 * 1000) {
						break;
					}
					due = occ;
				}
				if (due != null) {
					taskInfo.put("start_at", due.get("start_at"));
					taskInfo.put("end_at", due.get("end_at"));
				}
				Map<String, String> alert = new HashMap<String, String>();
				alert.put("rowid", taskInfo.get("rowid"));
				alert.put("uid", alertUid);
				alert.put("alert_time", taskInfo.get("alert_time"));
				checkAndSetAlarm(mContext, taskInfo, repeat, alert);
			}
		}

		SerializableMap sTask = new SerializableMap();
		sTask.setMap(taskInfo);
		Intent i = new Intent();
		i.setClassName(mContext, AcAlertSingle_Class);
		i.putExtra(AcAlertSingle_Key_TaskMapData, sTask);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pi = PendingIntent.getActivity(mContext, (int) parse(taskInfo.get("rowid")), i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String time = DateUtils.formatDateRange(mContext, parse(taskInfo.get("start_at")) * 1000,
				parse(taskInfo.get("end_at")) * 1000, DateUtils.FORMAT_NO_YEAR
						| ("1".equals(taskInfo.get("is_all_day")) ? 0 : DateUtils.FORMAT_SHOW_TIME));
		notify(mContext, (int) parse(taskInfo.get("rowid")), taskInfo.get("name"), time, pi);
		try {
			mContext.startActivity(i);
		} catch (Exception e) {
			Log.e("ICY", "AlertHelper start alert screen error:" + e.toString());
		}
		startRing();
	}

	private void startRing() {
		stopAlert();
		DUserInfo info = DUserInfo.getInstance();
		if (info.getAsBoolean(DUserInfo.ALERT_RING)) {
			try {
				Uri uri = TextUtils.isEmpty(info.getAlertRingPath())
						? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
						: Uri.parse(info.getAlertRingPath());
				ringtone = RingtoneManager.getRingtone(mContext, uri);
				if (ringtone != null) {
					ringtone.play();
				}
			} catch (Exception e) {
				Log.e("ICY", "AlertHelper ring error:" + e.toString());
			}
		}
		if (info.getAsBoolean(DUserInfo.ALERT_VIBRATE)) {
			try {
				vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(new long[] { 0, 800, 400, 800, 400, 800 }, -1);
			} catch (Exception e) {
				Log.e("ICY", "AlertHelper vibrate error:" + e.toString());
			}
		}
	}

	/**
	 * Silences the ring and the vibration of the reminder going on.
	 */
	public void stopAlert() {
		if (ringtone != null) {
			try {
				ringtone.stop();
			} catch (Exception e) {
			}
			ringtone = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}

	// ---------------------------------------------------------------- notifications

	private static PendingIntent launchIntent(Context context, int requestCode) {
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (i == null) {
			i = new Intent();
		}
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, requestCode, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@SuppressWarnings("deprecation")
	private static void notify(Context context, int id, String title, String text, PendingIntent pi) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(Channel_Alert,
					context.getString(R.string.noti_channel_alert), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, Channel_Alert);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
				.setContentIntent(pi).setAutoCancel(true).setWhen(System.currentTimeMillis());
		nm.notify(id, builder.build());
	}

	private static long parse(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
