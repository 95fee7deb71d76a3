/*
 * Checks Repeat's mode number and Chinese description for a week-based repeat map, a month-based
 * one and no repeat at all. The maps are built with Repeat's own date helpers, so the week test
 * follows the current week and the month test follows the fixed dates.
 */
package net.renretix.fdtodolist.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepeatTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void describesAWeeklyRepeatByItsDays() {
		// As EzAcTaskRepeat stores "every week on Monday and Wednesday", with no end.
		Map<String, String> repeat = new HashMap<String, String>();
		// Division binds before concatenation: the week's first day in milliseconds is divided by
		// 1000, then turned into a string.
		repeat.put("repeat_start_week", "" + Repeat.getWeekFirstDay(System.currentTimeMillis()) / 1000);
		repeat.put("week_interval", "604800");
		repeat.put("weekday", "0204000");
		repeat.put("repeat_end", "0");
		assertEquals(4, Repeat.getRepeatMode(repeat));
		assertEquals("每周（周一、周三）", Repeat.getRepeatDescribe(repeat, context));

		// Only weekday changes here, so the different text comes from that field alone.
		repeat.put("weekday", "0234560");
		assertEquals("每个工作日", Repeat.getRepeatDescribe(repeat, context));
	}

	@Test
	public void describesAMonthlyRepeatByItsDayAndEnd() {
		Calendar c = Calendar.getInstance();
		// set does not clear milliseconds, so both calendars keep those of the current time.
		c.set(2024, Calendar.MARCH, 15, 9, 0, 0);
		Calendar end = Calendar.getInstance();
		end.set(2024, Calendar.SEPTEMBER, 14, 23, 59, 59);
		Map<String, String> repeat = new HashMap<String, String>();
		repeat.put("repeat_start_year", "" + Repeat.getYear(c.getTimeInMillis()));
		repeat.put("repeat_start_month", "" + Repeat.getRealMonth(c.getTimeInMillis()));
		repeat.put("month_interval", "1");
		repeat.put("day", "" + Repeat.getDayofMonth(c.getTimeInMillis()));
		// The end is 23:59:59 on the end day, in seconds; the description shows only its date.
		repeat.put("repeat_end", "" + end.getTimeInMillis() / 1000);
		assertEquals(2, Repeat.getRepeatMode(repeat));
		assertEquals("每月15日，至2024年9月14日", Repeat.getRepeatDescribe(repeat, context));
		// A null map gives its own text rather than an exception.
		assertEquals("不重复", Repeat.getRepeatDescribe(null, context));
	}
}
