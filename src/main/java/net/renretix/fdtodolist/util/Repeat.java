package net.renretix.fdtodolist.util;

import android.content.Context;
import android.text.TextUtils;

import com.zaltedor.ggg.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Date parts for the repeat fields, and the repeat mode and text of a schedule_repeat map.
 * <p>
 * Modes: 0 none, 1 daily (day_interval), 2 monthly (month_interval, day), 3 yearly
 * (year_interval, month, day), 4 weekly on the days of weekday, 5 every workday (weekday
 * "0234560"). weekday has seven slots from Sunday to Saturday; slot i holds the digit i+1 when
 * that day is on, else "0". repeat_end is in seconds, 0 for no end.
 */
public class Repeat {

	private static final String WorkDays = "0234560";
	private static final String[] WeekDayNames = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	public static int getYear(long timeInMillis) {
		return calendar(timeInMillis).get(Calendar.YEAR);
	}

	/** The month 1..12 (Calendar's is 0..11). */
	public static int getRealMonth(long timeInMillis) {
		return calendar(timeInMillis).get(Calendar.MONTH) + 1;
	}

	public static int getDayofMonth(long timeInMillis) {
		return calendar(timeInMillis).get(Calendar.DAY_OF_MONTH);
	}

	/** 1 for Sunday to 7 for Saturday, the slot digit that weekday uses. */
	public static int getDayofWeek(long timeInMillis) {
		return calendar(timeInMillis).get(Calendar.DAY_OF_WEEK);
	}

	/** 0:00 of the Sunday that starts the week of this time, in milliseconds. */
	public static long getWeekFirstDay(long timeInMillis) {
		Calendar c = calendar(timeInMillis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		return c.getTimeInMillis();
	}

	/**
	 * The repeat mode of a schedule_repeat map (see the class comment); 0 for null or a map with
	 * no interval set.
	 */
	public static int getRepeatMode(Map<String, String> repeat) {
		if (repeat == null) {
			return 0;
		}
		if (getLong(repeat, "day_interval") > 0) {
			return 1;
		}
		if (getLong(repeat, "week_interval") > 0) {
			if (WorkDays.equals(repeat.get("weekday"))) {
				return 5;
			}
			return 4;
		}
		if (getLong(repeat, "month_interval") > 0) {
			return 2;
		}
		if (getLong(repeat, "year_interval") > 0) {
			return 3;
		}
		return 0;
	}

	/**
	 * The days that are on in a weekday string, from Sunday on, e.g. "0204000" gives "周一、周三".
	 * Empty for null or no day on.
	 */
	public static String getRepeatWeekDays(String weekday) {
		StringBuilder sb = new StringBuilder();
		if (weekday != null) {
			for (int i = 0; i < 7 && i < weekday.length(); i++) {
				if (weekday.charAt(i) != '0') {
					if (sb.length() > 0) {
						sb.append("、");
					}
					sb.append(WeekDayNames[i]);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The rule as the task screens show it, e.g. "每周（周一、周三）" or "每月15日", followed by
	 * the last day when repeat_end is set: "每月15日，至2024年6月30日".
	 */
	public static String getRepeatDescribe(Map<String, String> repeat, Context context) {
		String describe;
		switch (getRepeatMode(repeat)) {
		case 1:
			describe = context.getString(R.string.repeat_describe_day);
			break;
		case 2:
			describe = context.getString(R.string.repeat_describe_month, (int) getLong(repeat, "day"));
			break;
		case 3:
			describe = context.getString(R.string.repeat_describe_year, (int) getLong(repeat, "month"),
					(int) getLong(repeat, "day"));
			break;
		case 4:
			String days = getRepeatWeekDays(repeat.get("weekday"));
			if (TextUtils.isEmpty(days)) {
				describe = context.getString(R.string.repeat_describe_week_any);
			} else {
				describe = context.getString(R.string.repeat_describe_week, days);
			}
			break;
		case 5:
			describe = context.getString(R.string.repeat_describe_workday);
			break;
		default:
			return context.getString(R.string.repeat_describe_none);
		}
		long endInSec = getLong(repeat, "repeat_end");
		if (endInSec > 0) {
			String endDate = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(endInSec * 1000);
			describe = context.getString(R.string.repeat_describe_until, describe, endDate);
		}
		return describe;
	}

	private static Calendar calendar(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		return c;
	}

	private static long getLong(Map<String, String> map, String key) {
		try {
			return Long.parseLong(map.get(key));
		} catch (Exception e) {
			return 0;
		}
	}
}
