/*
 * Lets the user choose when a task alert fires and returns the choice as alert_time in seconds.
 * onCreate reads is_all_day, alert_time and start_at from the intent. init then shows one of two
 * option lists, tags each row with its value and calls setAlertTime to highlight the current one.
 * Picking a preset stores it and finishes at once. The custom row opens FgDialogTimePicker, whose
 * onTimeResult callback converts the picked milliseconds to seconds and finishes the same way.
 */
package net.renretix.fdtodolist.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * 提醒时间设置
 */
public class EzAcTaskAlert extends EzAcTaskPropertyBase implements FgDialogTimePicker.TimePickerListener {

	/** 自定义选择 **/
	public static final long AlertMode_Custom = -2L;

	private Context mContext;

	private FgDialogTimePicker timePicker;

	/**
	 * Decides which option list init shows and which list setAlertTime updates.
	 */
	private boolean isAllDay = false;
	/** 提醒的时间，单位秒 **/
	private long alertTimeInSec;
	/** 开始时间，单位ms **/
	private long startTime;

	/**
	 * Option rows for each mode. Each row's tag holds its alert value, and the custom row is added
	 * last, which setAlertTime relies on.
	 */
	private ArrayList<LinearLayout> allDayItems;
	private ArrayList<LinearLayout> notAllDayItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_taskalert);
		// 左侧边缘滑动返回
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mContext = EzAcTaskAlert.this;

		isAllDay = false;
		// -1 is the fallback when the intent has no alert_time; it equals the tag of the fifth
		// all-day row and the seventh timed row, which then show as selected.
		alertTimeInSec = -1;
		// Without start_at, the picker opens at the current time.
		startTime = System.currentTimeMillis();

		// 读取传入的任务参数
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("is_all_day")) {
				int allDay = b.getInt("is_all_day");
				// Only the int 1 means all-day; any other value, or a missing key, leaves the
				// timed list.
				isAllDay = allDay == 1 ? true : false;
			}
			if (b.containsKey("alert_time")) {
				alertTimeInSec = b.getLong("alert_time");
			}
			if (b.containsKey("start_at")) {
				// start_at arrives in seconds and is kept in ms, e.g. 1000 becomes 1000000.
				startTime = b.getLong("start_at") * 1000;
			}
		}

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TaskAttrAlert"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskAttrAlert");
		MobclickAgent.onPause(mContext);
	}

	private void init() {
		allDayItems = new ArrayList<LinearLayout>();
		notAllDayItems = new ArrayList<LinearLayout>();

		setWinTitle(R.string.ez_task_alert_wintitle);

		View allDay = findViewById(R.id.ez_taskalert_sv_allday);
		View notAllDay = findViewById(R.id.ez_taskalert_sv_notallday);

		if (isAllDay) {
			allDay.setVisibility(View.VISIBLE);
			notAllDay.setVisibility(View.GONE);
		} else {
			allDay.setVisibility(View.GONE);
			notAllDay.setVisibility(View.VISIBLE);
		}

		LinearLayout tempLbt;
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_allday_1);
		// The all-day preset tags are in seconds: 0, one day (86400), two days and three days,
		// then -1 and the custom marker.
		tempLbt.setTag(0L);
		allDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_allday_2);
		tempLbt.setTag(86400L);
		allDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_allday_3);
		tempLbt.setTag(2 * 86400L);
		allDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_allday_4);
		tempLbt.setTag(3 * 86400L);
		allDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_allday_5);
		tempLbt.setTag(-1L);
		allDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_allday_6);
		tempLbt.setTag(AlertMode_Custom);
		allDayItems.add(tempLbt);

		// The timed presets are 0, 5, 10, 15, 30 and 60 minutes in seconds (e.g. 5 * 60 = 300),
		// then -1 and the custom marker.
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_notallday_1);
		tempLbt.setTag(0L);
		notAllDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_notallday_2);
		tempLbt.setTag(5 * 60L);
		notAllDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_notallday_3);
		tempLbt.setTag(10 * 60L);
		notAllDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_notallday_4);
		tempLbt.setTag(15 * 60L);
		notAllDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_notallday_5);
		tempLbt.setTag(30 * 60L);
		notAllDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_notallday_6);
		tempLbt.setTag(60 * 60L);
		notAllDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_notallday_7);
		tempLbt.setTag(-1L);
		notAllDayItems.add(tempLbt);
		tempLbt = (LinearLayout) findViewById(R.id.ez_taskalert_lbt_notallday_8);
		tempLbt.setTag(AlertMode_Custom);
		notAllDayItems.add(tempLbt);

		// Each list gets its own listener, though both handle a click in the same way.
		for (int i = 0; i < allDayItems.size(); i++) {
			allDayItems.get(i).setOnClickListener(onAllDayItemClick);
		}
		for (int i = 0; i < notAllDayItems.size(); i++) {
			notAllDayItems.get(i).setOnClickListener(onNotAllDayItemClick);
		}

		// Highlights the row matching the incoming value before any click.
		setAlertTime(alertTimeInSec);
	}

	private View.OnClickListener onNotAllDayItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LinearLayout lbt = (LinearLayout) v;
			// Every row's tag is a boxed Long set in init, so this cast and unboxing hold for each
			// row.
			long tempMode = (Long) lbt.getTag();

			// Any preset, -1 included, is saved and returned at once.
			if (tempMode != AlertMode_Custom) {
				setAlertTime(tempMode);
				finishAndPassSetting();
			} else {
				// An open picker is dismissed first, so a repeated custom click does not leave two
				// pickers showing.
				if (timePicker != null) {
					timePicker.dismiss();
				}
				FragmentManager fm = getSupportFragmentManager();
				// The picker starts at the task's start time in ms.
				timePicker = FgDialogTimePicker.newInstance(startTime);
				timePicker.show(fm, "");
			}
		}
	};

	private View.OnClickListener onAllDayItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LinearLayout lbt = (LinearLayout) v;
			long tempMode = (Long) lbt.getTag();

			if (tempMode != AlertMode_Custom) {
				setAlertTime(tempMode);
				finishAndPassSetting();
			} else {
				if (timePicker != null) {
					timePicker.dismiss();
				}
				FragmentManager fm = getSupportFragmentManager();
				timePicker = FgDialogTimePicker.newInstance(startTime);
				timePicker.show(fm, "");
			}
		}
	};

	/**
	 * 更新视图效果（用Item选中状态显示定时）
	 */
	private void setAlertTime(long timeInSec) {
		alertTimeInSec = timeInSec;

		LinearLayout tempLbt;
		TextView tvCustom;
		if (isAllDay) {
			tempLbt = allDayItems.get(allDayItems.size() - 1);
			tvCustom = (TextView) tempLbt.getChildAt(0);
			// A value above ten days (864000 s) is treated as an absolute time in epoch seconds,
			// not an offset. The custom row then shows it, formatted after multiplying by 1000:
			// 86400 stays a preset, while 2000000 is shown as a date.
			if (alertTimeInSec > 10 * 24 * 3600) {
				String s = DateFormat.format("yyyy-MM-dd  kk:mm", alertTimeInSec * 1000).toString();
				tvCustom.setText(s);
			} else {
				tvCustom.setText(R.string.label_alert_customize);
			}

			for (int i = 0; i < allDayItems.size(); i++) {
				long tempAlertTime = (Long) allDayItems.get(i).getTag();
				// A row is selected when its tag equals the value exactly, or when it is the
				// custom row and the value is an absolute time; e.g. 172800 selects only the third
				// all-day row.
				if (alertTimeInSec == tempAlertTime || (tempAlertTime == AlertMode_Custom && alertTimeInSec > 10 * 24 * 3600)) {
					allDayItems.get(i).setSelected(true);
				} else {
					allDayItems.get(i).setSelected(false);
				}
			}
		} else {
			tempLbt = notAllDayItems.get(notAllDayItems.size() - 1);
			tvCustom = (TextView) tempLbt.getChildAt(0);
			// Same threshold and formatting as in the all-day branch.
			if (alertTimeInSec > 10 * 24 * 3600) {
				String s = DateFormat.format("yyyy-MM-dd  kk:mm", alertTimeInSec * 1000).toString();
				tvCustom.setText(s);
			} else {
				tvCustom.setText(R.string.label_alert_customize);
			}

			for (int i = 0; i < notAllDayItems.size(); i++) {
				long tempAlertTime = (Long) notAllDayItems.get(i).getTag();
				if (tempAlertTime == alertTimeInSec || (tempAlertTime == AlertMode_Custom && alertTimeInSec > 10 * 24 * 3600)) {
					notAllDayItems.get(i).setSelected(true);
				} else {
					notAllDayItems.get(i).setSelected(false);
				}
			}
		}
	}

	@Override
	protected void finishAndPassSetting() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		// Returns the current value even when it was never changed from the input or the -1
		// fallback.
		b.putLong("alert_time", alertTimeInSec);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		super.finishAndPassSetting();
	}

	@Override
	public void onTimeResult(long time) {
		// Dividing by 1000 turns the picker's milliseconds into the seconds that setAlertTime and
		// the result expect; e.g. 1500 ms becomes 1 s, dropping the remainder.
		alertTimeInSec = time / 1000;
		setAlertTime(alertTimeInSec);
		finishAndPassSetting();
	}

}
