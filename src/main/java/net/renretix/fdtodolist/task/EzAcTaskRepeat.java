/*
 * Lets the user pick how a task repeats and when the repetition stops, then returns that choice to
 * the caller as a string map. onCreate reads an optional repeat map and schedule start time from
 * the intent, turns them into a mode code and an end time in milliseconds, and init selects the
 * matching buttons. Each mode change goes through setRepeatMode, which rebuilds the map from
 * scratch and resets the end to a default. The date and weekday dialogs report back through
 * onDateResult and onWeekResult. finishAndPassSetting adds start and end in seconds before the map
 * is sent back.
 */
package net.renretix.fdtodolist.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenvefen.xsqlite.util.MyData;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.util.Repeat;
import net.renretix.fdtodolist.util.SerializableMap;

public class EzAcTaskRepeat extends EzAcTaskPropertyBase implements
		FgDialogDatePicker.DatePickerListener, FgDialogRepeatWeekChooser.WeekChooserListener {

	private Context mContext;

	public static final String Key_RepeatData = "repeat_data";// 选择任务重复时，传入的重复数据
	public static final String Key_ScheduleStartTime = "start_time";

	// 每种重复模式对应的按钮
	private ArrayList<View> repeatModeBts;
	// 每种重复结束模式对应的按钮
	private ArrayList<View> repeatEndBts;

	/**
	 * Mode codes used across the class: 0 no repeat, 1 daily, 2 monthly, 3 yearly, 4 chosen
	 * weekdays, 5 workdays; getDefaultRepeatEnd and the click handlers rely on the same numbering.
	 */
	private int repeatMode;// 重复模式
	/**
	 * Milliseconds while the screen is open, with 0 meaning the repetition never ends; it is only
	 * turned into seconds in finishAndPassSetting.
	 */
	private long repeatEnd;// 重复结束时间

	private long scheduleStartTime;// 任务定时的开始时间

	/**
	 * Seven characters, one per day of the week, with '0' for an unselected day; empty or null
	 * until a weekday choice exists.
	 */
	private String weekRepeatRec = null;// 每周重复选项记录

	private Map<String, String> repeat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ez_ac_taskrepeat);

		mContext = this;
		// Used as the start when the intent carries no start time; all defaults and map fields are
		// derived from this value.
		scheduleStartTime = System.currentTimeMillis();
		repeatEnd = 0;
		repeatMode = 0;

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			if (b.containsKey(Key_RepeatData)) {
				SerializableMap sRepeat = (SerializableMap) b
						.getSerializable(Key_RepeatData);
				repeat = sRepeat.getMap();
			}
			if (b.containsKey(Key_ScheduleStartTime)) {
				scheduleStartTime = b.getLong(Key_ScheduleStartTime);
			}
		}

		// 解析传入的重复数据
		if (repeat == null) {
			repeatMode = 0;
			repeatEnd = 0;
			repeat = new HashMap<String, String>();
		} else {
			repeatMode = Repeat.getRepeatMode(repeat);
			// The incoming map must hold repeat_end as a number string, otherwise parseLong
			// throws; a stored 0 stays 0 and keeps meaning never.
			repeatEnd = Long.parseLong(repeat.get("repeat_end"));
			if (repeatEnd != 0)
				repeatEnd = repeatEnd * 1000;// 秒转为毫秒
			// Read here because the first setRepeatMode call in init clears the map before the
			// week mode could read it.
			weekRepeatRec = repeat.get("weekday");
		}

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟添加统计
		MobclickAgent.onPageStart("TaskAttrRepeat");
		MobclickAgent.onResume(this); // 友盟统计应用启动数据
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskAttrRepeat");
		MobclickAgent.onPause(this); // 友盟统计页面暂停数据
	}

	private void init() {
		// titleBar
		setWinTitle(R.string.ez_task_repeat_wintitle);

		setFootBarLabel(R.string.cancel, R.string.ok);

		// 1，重复模式设置
		repeatModeBts = new ArrayList<View>();
		// The list order does not match the mode codes (workday sits at index 4 but is mode 5);
		// setRepeatMode only compares entries by identity, so the order has no effect.
		repeatModeBts.add(findViewById(R.id.ez_taskrepeat_lbt_mode_none));// 不重复
		repeatModeBts.add(findViewById(R.id.ez_taskrepeat_lbt_mode_day));// 每天
		repeatModeBts.add(findViewById(R.id.ez_taskrepeat_lbt_mode_month));// 每月
		repeatModeBts.add(findViewById(R.id.ez_taskrepeat_lbt_mode_year));// 每年
		repeatModeBts.add(findViewById(R.id.ez_taskrepeat_lbt_mode_workday));// 每个工作日
		repeatModeBts.add(findViewById(R.id.ez_taskrepeat_lbt_mode_week));// 每周中的几天

		for (int i = 0; i < repeatModeBts.size(); i++) {
			repeatModeBts.get(i).setOnClickListener(onRepeatModeBtClick);
		}

		// 2，重复结束
		LinearLayout lbtEndNever = (LinearLayout) findViewById(R.id.ez_taskrepeat_lbt_end_none);// 永不结束
		LinearLayout lbtEndDate = (LinearLayout) findViewById(R.id.ez_taskrepeat_lbt_end_date);// 选择日期

		repeatEndBts = new ArrayList<View>();
		repeatEndBts.add(lbtEndNever);// 永不结束
		repeatEndBts.add(lbtEndDate);// 选择日期

		lbtEndNever.setOnClickListener(onRepeatEndBtClick);
		lbtEndDate.setOnClickListener(onRepeatEndBtClick);

		// Order matters: setRepeatMode needs repeatEndBts built above, and it overwrites repeatEnd
		// with the mode's default, so the parsed end is kept aside and restored by setRepeatEnd.
		long parsedRepeatEnd = repeatEnd;
		setRepeatMode(repeatMode);
		setRepeatEnd(parsedRepeatEnd);
	}

	public void setRepeatMode(int mode) {
		repeatMode = mode;
		// Leaving week mode drops the stored days, so opening the week chooser again starts from
		// the default single day.
		if (repeatMode != 4)
			weekRepeatRec = "";// 清空每周设置

		if (repeat == null) {
			repeat = new HashMap<String, String>();
		}
		// Clearing stops keys of the previous mode from staying behind, e.g. switching from
		// monthly to daily drops month_interval and day.
		repeat.clear();

		Calendar cal = Calendar.getInstance();
		LinearLayout lbt = null;

		TextView tvWeekTip = (TextView) findViewById(R.id.ez_taskrepeat_tv_week_tip);

		switch (mode) {
		// 不设置
		case 0:
			lbt = (LinearLayout) findViewById(R.id.ez_taskrepeat_lbt_mode_none);
			break;

		// 每天
		case 1:
			lbt = (LinearLayout) findViewById(R.id.ez_taskrepeat_lbt_mode_day);
			// 填充repeat
			repeat.put("repeat_start_day", ""
					+ (MyData.getDayBeginInMil(scheduleStartTime) / 1000l));// 保留
			// Interval in seconds: 86400 is one day, and 604800 in the week modes is seven days.
			repeat.put("day_interval", "86400");
			break;

		// 每月
		case 2:
			lbt = (LinearLayout) findViewById(R.id.ez_taskrepeat_lbt_mode_month);
			// 填充repeat
			repeat.put("repeat_start_year", ""
					+ Repeat.getYear(scheduleStartTime));// 保留
			repeat.put("repeat_start_month", ""
					+ Repeat.getRealMonth(scheduleStartTime));// 保留

			repeat.put("month_interval", "1");
			repeat.put("day", ""
					+ Repeat.getDayofMonth(scheduleStartTime));
			break;

		// 每年
		case 3:
			lbt = (LinearLayout) findViewById(R.id.ez_taskrepeat_lbt_mode_year);
			// 填充repeat
			repeat.put("repeat_start_year", ""
					+ Repeat.getYear(scheduleStartTime));// 保留

			repeat.put("year_interval", "1");
			repeat.put("month", ""
					+ Repeat.getRealMonth(scheduleStartTime));
			repeat.put("day", ""
					+ Repeat.getDayofMonth(scheduleStartTime));
			break;

		// 每周
		case 4:
			lbt = (LinearLayout) findViewById(R.id.ez_taskrepeat_lbt_mode_week);
			// 填充repeat
			repeat.put("repeat_start_week", ""
					+ (Repeat.getWeekFirstDay(scheduleStartTime) / 1000l));
			repeat.put("week_interval", "604800");
			repeat.put("weekday", weekRepeatRec);

			tvWeekTip.setText(Repeat.getRepeatWeekDays(weekRepeatRec));

			break;

		// 每周安工作日重复
		case 5:
			lbt = (LinearLayout) findViewById(R.id.ez_taskrepeat_lbt_mode_workday);
			// 填充repeat
			repeat.put("repeat_start_week", ""
					+ (Repeat.getWeekFirstDay(scheduleStartTime) / 1000l));
			repeat.put("week_interval", "604800");

			// Same layout the week chooser uses, where a digit marks a chosen day and '0' an
			// unchosen one; here positions 2 to 6 of 7 are set.
			repeat.put("weekday", "0234560");

			break;

		default:
			break;
		}

		if (lbt != null) {
			lbt.setSelected(true);

			// 将其它未选按钮设置为未选状态
			for (int i = 0; i < repeatModeBts.size(); i++) {
				if (lbt != repeatModeBts.get(i)) {
					repeatModeBts.get(i).setSelected(false);
				}
			}
		}

		// Every mode change resets the end, so an end date picked earlier is replaced by the
		// mode's default; init puts the parsed end back afterwards.
		if (repeatMode == 0) {
			// 如果选择不重复，则设置结束也不可用
			setRepeatEnd(0);
			for (int i = 0; i < repeatEndBts.size(); i++) {
				repeatEndBts.get(i).setEnabled(false);
				repeatEndBts.get(i).setSelected(false);
			}
		} else {
			// 允许结束选项被点击，并设置默认结束时间
			for (int i = 0; i < repeatEndBts.size(); i++) {
				repeatEndBts.get(i).setEnabled(true);
			}

			repeatEnd = getDefaultRepeatEnd();
			setRepeatEnd(repeatEnd);
		}
	}

	private View.OnClickListener onRepeatModeBtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 周选择
			if (v.getId() == R.id.ez_taskrepeat_lbt_mode_week) {
				// 第一次选择，默认选中本周中的某天
				if (weekRepeatRec.length() < 7) {
					int curWeek = Repeat.getDayofWeek(scheduleStartTime);
					for (int i = 0; i < 7; i++) {
						if (i + 1 != curWeek)
							weekRepeatRec += "0";
						else
							weekRepeatRec += curWeek;
					}
				}

				FragmentManager fm = getSupportFragmentManager();
				// The mode is not changed here; it only changes when the dialog answers through
				// onWeekResult.
				FgDialogRepeatWeekChooser.newInstance(weekRepeatRec).show(fm,
						"");
			} else {
				// 将点击的按钮设置为选中状态
				int tempRepeatMode = 0;
				switch (v.getId()) {
				case R.id.ez_taskrepeat_lbt_mode_none:
					tempRepeatMode = 0;
					break;
				case R.id.ez_taskrepeat_lbt_mode_day:
					tempRepeatMode = 1;
					break;
				case R.id.ez_taskrepeat_lbt_mode_workday:
					tempRepeatMode = 5;
					break;
				case R.id.ez_taskrepeat_lbt_mode_month:
					tempRepeatMode = 2;
					break;
				case R.id.ez_taskrepeat_lbt_mode_year:
					tempRepeatMode = 3;
					break;
				default:
					break;
				}

				setRepeatMode(tempRepeatMode);
			}
		}
	};

	private View.OnClickListener onRepeatEndBtClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 永不结束
			if (v.getId() == R.id.ez_taskrepeat_lbt_end_none)
				setRepeatEnd(0);
			// 选择结束日期
			else if (v.getId() == R.id.ez_taskrepeat_lbt_end_date) {
				long tempRepeatEnd;
				// The picker opens on the saved end, or on the mode's default when the end is
				// never; the picked time comes back through onDateResult.
				if (repeatEnd == 0) {
					tempRepeatEnd = getDefaultRepeatEnd();
				} else
					tempRepeatEnd = repeatEnd;

				// 选择结束日期
				FragmentManager fm = getSupportFragmentManager();
				FgDialogDatePicker.newInstance(tempRepeatEnd).show(fm, "");
			}
		}
	};

	/**
	 * 设置重复结束时间并刷新结束选项的显示
	 * 
	 * @param end
	 */
	private void setRepeatEnd(long end) {
		this.repeatEnd = end;

		LinearLayout lbtEndNever = (LinearLayout) findViewById(R.id.ez_taskrepeat_lbt_end_none);// 永不结束
		LinearLayout lbtEndDate = (LinearLayout) findViewById(R.id.ez_taskrepeat_lbt_end_date);// 选择日期

		TextView tvEndDate = (TextView) findViewById(R.id.ez_taskrepeat_tv_enddate);
		TextView tvEndDateTime = (TextView) findViewById(R.id.ez_taskrepeat_endtime);

		// With no repeat both end options are shown unselected, whatever repeatEnd holds.
		if (repeatMode == 0) {
			// 修改永不结束
			lbtEndNever.setSelected(false);

			// 修改日期结束
			lbtEndDate.setSelected(false);
			tvEndDate.setText(R.string.label_repeat_end_notset);
		} else

		{
			if (repeatEnd == 0) {
				// 修改永不结束
				lbtEndNever.setSelected(true);

				// 修改日期结束
				lbtEndDate.setSelected(false);
				tvEndDate.setText(R.string.label_repeat_end_notset);
			} else {
				// 修改永不结束
				lbtEndNever.setSelected(false);
				// 修改日期结束
				lbtEndDate.setSelected(true);

				tvEndDate.setText(DateUtils.formatDateTime(this, repeatEnd,
						DateUtils.FORMAT_ABBREV_MONTH
								| DateUtils.FORMAT_ABBREV_WEEKDAY
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_YEAR
								| DateUtils.FORMAT_SHOW_WEEKDAY));
			}
		}

	}

	/**
	 * Counted from scheduleStartTime, not from now: a monthly task starting 31 Jan ends by default
	 * on 31 Jul, and a daily one gets the last day of February because Calendar clamps the day;
	 * mode 0 or an unknown mode returns the current time.
	 */
	private long getDefaultRepeatEnd() {
		long timeInMills = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(scheduleStartTime);

		// 重复周期
		if (repeatMode == 1) {
			// 默认重复周期为1月
			c.add(Calendar.MONTH, 1);
			timeInMills = c.getTimeInMillis();
		}
		// 周重复
		else if (repeatMode == 4
				|| repeatMode == 5) {
			// 默认重复周期为2个月
			c.add(Calendar.MONTH, 2);
			timeInMills = c.getTimeInMillis();
		}
		// 月重复
		else if (repeatMode == 2) {
			// 默认重复周期为半年
			c.add(Calendar.MONTH, 6);
			timeInMills = c.getTimeInMillis();
		}
		// 年重复
		else if (repeatMode == 3) {
			// 默认重复周期为3年
			c.add(Calendar.YEAR, 3);
			timeInMills = c.getTimeInMillis();
		}

		return timeInMills;
	}

	@Override
	protected void finishAndPassSetting() {
		// 结束并传递结果
		Intent i = new Intent();

		Bundle b = new Bundle();
		// With no repeat the bundle stays empty, so the caller finds no repeat_data key, which
		// onCreate also reads as no repeat.
		if (repeatMode != 0) {
			// 设置repeat
			long repeatStart = MyData.getDayStartInSec(scheduleStartTime);
			repeat.put("repeat_start", "" + repeatStart);

			// 0 is kept as never; any other end becomes the end of that day in seconds, the unit
			// onCreate multiplies back by 1000.
			if (repeatEnd != 0)
				repeatEnd = MyData.getDayEndInSec(repeatEnd);// 结束时间一定要转为一天结束时间
			repeat.put("repeat_end", "" + repeatEnd);

			SerializableMap sRepeat = new SerializableMap();
			sRepeat.setMap(repeat);
			b.putSerializable(Key_RepeatData, sRepeat);
		}
		i.putExtras(b);

		this.setResult(RESULT_OK, i);
		super.finishAndPassSetting();
	}

	@Override
	public void onDateResult(long time) {
		// Only the end changes; the mode and the map keys stay as they are.
		setRepeatEnd(time);
	}

	@Override
	public void onWeekResult(String weekRepeatRec) {
		// An all-zero string means no day was chosen and falls back to no repeat; otherwise
		// setRepeatMode(4) writes the new weekday string into the map and resets the end to the
		// weekly default.
		if (weekRepeatRec.equals("0000000")) {// 未选择，则取消重复
			repeatMode = 0;
		} else {
			repeatMode = 4;
			this.weekRepeatRec = weekRepeatRec;
		}

		setRepeatMode(repeatMode);
	}
}
