/*
 * Shows a full-screen alert for one task, handed in as a SerializableMap extra, and lets the user
 * ignore it, finish it, snooze it or open it. initUI reads the map each time the activity is
 * created or gets a new intent, then showTaskInfo binds the views and the click listeners. The
 * main buttons and the title first ask CoreService to stop the alert and clear the notification,
 * then act. The snooze panel reschedules through AlertHelper, and the two panels swap using
 * expandView's height animation. onDestroy also sends the stop request.
 */
package net.renretix.fdtodolist.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.fdtodolist.service.CoreService;
import net.renretix.fdtodolist.task.EzAcTask;
import net.renretix.fdtodolist.util.AlertHelper;
import net.renretix.fdtodolist.util.CheckHelper;
import net.renretix.fdtodolist.util.SerializableMap;
import net.renretix.fdtodolist.widget.CWSpaceMark;

public class AcAlertSingle extends Activity {

	/**
	 * Extra key under which callers put a SerializableMap of task fields; initUI reads the task
	 * from it.
	 */
	public static final String Key_TaskMapData = "task_data";

	private Context mContext;

	/**
	 * Taken from the task's "team_id" value and passed to CheckHelper when the task is marked
	 * finished.
	 */
	private String spaceId = null;

	private LinearLayout lcMainOp;
	private LinearLayout lcDelayOp;

	/**
	 * Task fields as strings ("rowid", "start_at", "end_at", "rank" and others). It is not cleared
	 * between intents, so an intent without the extra reuses the earlier map.
	 */
	private Map<String, String> taskInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These window flags let the alert appear above the lock screen, turn the display on and
		// dismiss a non-secure keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.ez_ac_alert_single);

		mContext = this;

		initUI();

	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("Alert");
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Alert");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ICY", "ac destroyed---------------");
		// Sending the stop request here ends the alert however the screen closes, including the
		// back key or the system destroying the activity.
		stopAlert();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.d("ICY", "on new intent---------------");

		// Without setIntent, initUI's getIntent() would keep returning the intent that first
		// created the activity and would show the old task.
		setIntent(intent);

		initUI();
	}

	@SuppressWarnings("unchecked")
	private void initUI() {
		Log.d("ICY", "a new start:---------");
		Bundle b = getIntent().getExtras();
		SerializableMap sTask = null;

		if (b != null) {
			if (b.containsKey(Key_TaskMapData)) {
				sTask = (SerializableMap) b.getSerializable(Key_TaskMapData);
				taskInfo = sTask.getMap();
			}
		}

		// The activity finishes only when no task map has ever been received.
		if (taskInfo != null) {

			spaceId = taskInfo.get("team_id");

			showTaskInfo(taskInfo);
		} else {
			finish();
		}
	}

	private void showTaskInfo(Map<String, String> taskInfo) {

		long beginTimeInSec = 0, endTimeInSec = 0;
		int isAllDay = 0;
		try {

			// Values are in seconds. If one is missing or malformed, finish() is requested, but
			// the code below still runs, with zero for any value not yet parsed.
			beginTimeInSec = Long.parseLong(taskInfo.get("start_at"));
			endTimeInSec = Long.parseLong(taskInfo.get("end_at"));
			isAllDay = Integer.parseInt(taskInfo.get("is_all_day"));
		} catch (Exception e) {
			finish();
		}

		lcMainOp = (LinearLayout) findViewById(R.id.lc_mainop_board);
		lcDelayOp = (LinearLayout) findViewById(R.id.lc_delayop_board);

		LinearLayout lbtIgnore = (LinearLayout) findViewById(R.id.lbt_alert_ignore);
		LinearLayout lbtDelay = (LinearLayout) findViewById(R.id.lbt_alert_delay);
		LinearLayout lbtFinish = (LinearLayout) findViewById(R.id.lbt_alert_finishe);

		lbtIgnore.setOnClickListener(onMainOpBtClick);
		lbtFinish.setOnClickListener(onMainOpBtClick);
		lbtDelay.setOnClickListener(onMainOpBtClick);

		Button btBack = (Button) findViewById(R.id.bt_back);
		Button btDelay5m = (Button) findViewById(R.id.bt_5m);
		Button btDelay15m = (Button) findViewById(R.id.bt_15m);
		Button btDelay30m = (Button) findViewById(R.id.bt_30m);
		Button btDelay60m = (Button) findViewById(R.id.bt_60m);
		Button btDelay120m = (Button) findViewById(R.id.bt_120m);

		btBack.setOnClickListener(onDelayOpClick);
		btDelay5m.setOnClickListener(onDelayOpClick);
		btDelay15m.setOnClickListener(onDelayOpClick);
		btDelay30m.setOnClickListener(onDelayOpClick);
		btDelay60m.setOnClickListener(onDelayOpClick);
		btDelay120m.setOnClickListener(onDelayOpClick);

		// A missing icon view or a bad icon value is ignored so the rest of the alert still shows.
		try {
			CWSpaceMark spaceMark = (CWSpaceMark) findViewById(R.id.spacemark);
			spaceMark.setSpaceMarkUrl(taskInfo.get("icon"));
		} catch (Exception e) {

		}

		TextView tvTaskTitle = (TextView) findViewById(R.id.tv_tasktitle);
		tvTaskTitle.setText(taskInfo.get("name"));

		// set tasktitle color
		int titleColor = getResources().getColor(R.color.fd_r1_logo);

		// Rank defaults to 1 when it is absent or unparsable. Only 2, 3 and 4 pick their own
		// colour; any other value keeps fd_r1_logo.
		int rank = 1;
		try {
			rank = Integer.parseInt(taskInfo.get("rank"));
		} catch (Exception e) {
		}

		if (rank == 2)
			titleColor = getResources().getColor(R.color.fd_r2_logo);
		else if (rank == 3)
			titleColor = getResources().getColor(R.color.fd_r3_logo);
		else if (rank == 4)
			titleColor = getResources().getColor(R.color.fd_r4_logo);

		tvTaskTitle.setTextColor(titleColor);

		TextView tvTaskTime = (TextView) findViewById(R.id.tv_time);
		// Converts seconds to milliseconds for DateUtils, e.g. start_at 1700000000 becomes
		// 1700000000000.
		tvTaskTime.setText(getTimeSectionDisplay(isAllDay, beginTimeInSec * 1000, endTimeInSec * 1000));

		LinearLayout lbtTaskDetail = (LinearLayout) findViewById(R.id.lbt_taskdetail);
		lbtTaskDetail.setOnClickListener(onTaskTitleClick);
	}

	/**
	 * Routed through CoreService as a start command with the stopalert action. The same request
	 * comes from the button handlers and from onDestroy, so it may arrive more than once.
	 */
	private void stopAlert() {
		Intent i = new Intent();
		i.setAction("net.renretix.fdtodolist.stopalert");
		i.setClass(mContext, CoreService.class);
		startService(i);
	}

	/**
	 * cancel notif showed(if have). if alert by notification, then close it
	 */
	private void cancelNotif() {

		try {
			// The task's rowid also serves as the notification id, cast to int. A missing rowid or
			// a missing notification is ignored.
			long notiId = Long.parseLong(taskInfo.get("rowid"));

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel((int) notiId);
		} catch (Exception e) {

		}
	}

	/*
	 * display of time, if all_day, date range without year; else date and time range without year
	 */
	private String getTimeSectionDisplay(int isAllDay, long beginTimeInMil, long endTimeInMil) {

		String todayLable = getString(R.string.label_today);
		Time beginT = new Time();
		Time endT = new Time();
		Time nowT = new Time();

		beginT.set(beginTimeInMil);
		endT.set(endTimeInMil);
		nowT.setToNow();

		// The year is always omitted. Only isAllDay exactly 1 gives a plain date range; any other
		// value adds clock times.
		int flag = DateUtils.FORMAT_NO_YEAR;
		String result;
		if (isAllDay == 1)
			result = DateUtils.formatDateRange(mContext, beginTimeInMil, endTimeInMil, flag);
		else {
			flag = flag | DateUtils.FORMAT_SHOW_TIME;
			result = DateUtils.formatDateRange(mContext, beginTimeInMil, endTimeInMil, flag);
		}

		return result;
	}

	private View.OnClickListener onMainOpBtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every main button silences the alert and removes the notification first, so opening
			// the snooze panel already stops the ringing.
			stopAlert();
			cancelNotif();

			switch (v.getId()) {
			case R.id.lbt_alert_delay:
				expandView(lcDelayOp);
				lcMainOp.setVisibility(View.GONE);
				break;
			case R.id.lbt_alert_finishe:
				finishTask(taskInfo);
				aniFinishe();
				break;
			case R.id.lbt_alert_ignore:
				aniFinishe();
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener onDelayOpClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.bt_back:
				expandView(lcMainOp);
				lcDelayOp.setVisibility(View.GONE);
				break;
			default:

				// Any button except back is a snooze choice. The new alarm is counted from the
				// current time, not from the task's start.
				long rowId = Long.parseLong(taskInfo.get("rowid"));

				long curTimeInMil = System.currentTimeMillis();
				
				int tipRes = -1;
				long newTime = -1;
				
				if (v.getId() == R.id.bt_5m) {
					// 5 minutes gives 1000 * 60 * 5 = 300000 ms; the 120-minute case below gives
					// 7200000 ms.
					newTime = curTimeInMil + 1000 * 60 * 5;
					tipRes = R.string.tip_alert_delayed_5m;
				} else if (v.getId() == R.id.bt_15m) {
					newTime = curTimeInMil + 1000 * 60 * 15;
					tipRes = R.string.tip_alert_delayed_15m;
				} else if (v.getId() == R.id.bt_30m) {
					newTime = curTimeInMil + 1000 * 60 * 30;
					tipRes = R.string.tip_alert_delayed_30m;
				} else if (v.getId() == R.id.bt_60m) {
					newTime = curTimeInMil + 1000 * 60 * 60;
					tipRes = R.string.tip_alert_delayed_60m;
				} else if (v.getId() == R.id.bt_120m) {
					newTime = curTimeInMil + 1000 * 60 * 60 * 2;
					tipRes = R.string.tip_alert_delayed_120m;
				}
				
				// An unmatched id leaves newTime at -1 and tipRes at -1, so no alarm and no toast
				// are made, but the screen still closes.
				if(newTime > 0)
					AlertHelper.setAlarm(mContext, (int)rowId, newTime, taskInfo.get("alert_id"));
				
				if(tipRes >= 0)
					Toast.makeText(mContext, tipRes, Toast.LENGTH_SHORT).show();
				
				aniFinishe();
				break;
			}
		}
	};

	private View.OnClickListener onTaskTitleClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			stopAlert();
			cancelNotif();

			Intent i = new Intent();
			Bundle b = new Bundle();

			// Only these four raw strings go to EzAcTask; start_at and end_at stay in seconds.
			b.putString("uid", taskInfo.get("uid"));
			b.putString("schedule_id", taskInfo.get("schedule_id"));
			b.putString("start_at", taskInfo.get("start_at"));
			b.putString("end_at", taskInfo.get("end_at"));

			i.putExtras(b);
			i.setClass(mContext, EzAcTask.class);

			startActivity(i);
			overridePendingTransition(R.anim.right_in, R.anim.stay);
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Only the first back press closes with the slide-out animation; held-key repeats go to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			aniFinishe();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private void aniFinishe() {
		finish();
		// The transition override must come right after finish() to replace the default exit
		// animation with the bottom slide.
		overridePendingTransition(R.anim.stay, R.anim.bottom_out);
	}

	private void expandView(final LinearLayout view) {

		// The panel's parent must be a RelativeLayout for this cast. Its height is reset to 0
		// before it becomes visible, so it grows from nothing instead of flashing at full size.
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		lp.height = 0;
		view.requestLayout();

		view.setVisibility(View.VISIBLE);

		// Animates from 0 up to ez_d100 in pixels. Each frame writes the height into the shared
		// params and relayouts.
		ValueAnimator animatorP = ValueAnimator.ofInt(0, mContext.getResources().getDimensionPixelOffset(R.dimen.ez_d100));

		animatorP.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
			}
		});

		animatorP.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator valueAnimator) {
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				view.requestLayout();
			}
		});

		animatorP.start();
	}

	private void finishTask(Map<String, String> item) {

		// This changes the map held in taskInfo itself before it is handed to CheckHelper as
		// checked, together with the space id and the current user id.
		item.put("check_status", "1");

		CheckHelper.toggleCheck(spaceId, DUserInfo.getInstance().getUserIdAsStr(), item, true);

	}

}
