/*
 * Checks how RepeatHelper turns a repeating schedule into dated copies inside a time window, for
 * daily, weekly, monthly and yearly rules, and how MyData computes day and month bounds. Each test
 * builds a rule map with repeat() and reads back the start_at of each copy through starts().
 * Setting repeat_end on the same map after the first assertion checks that the rule's own end
 * drops copies the window still covers. All times are whole seconds in the default time zone,
 * built by sec().
 */
package cn.fenvefen.xsqlite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RepeatHelperTest {

	/**
	 * Turns a local date and hour into epoch seconds. clear() drops the current time's minutes,
	 * seconds and milliseconds, and the month is shifted to Calendar's zero-based count, so
	 * sec(2024, 1, 29, 10) is 29 January 2024 at 10:00:00.
	 */
	private static long sec(int y, int m, int d, int h) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, 0, 0);
		return c.getTimeInMillis() / 1000;
	}

	// a schedule on Mon 2024-01-29 10:00-11:00 with the given rule fields
	private static Map<String, String> repeat(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("schedule_id", "s1");
		m.put("is_repeat", "1");
		m.put("start_at", "" + sec(2024, 1, 29, 10));
		m.put("end_at", "" + sec(2024, 1, 29, 11));
		m.put("repeat_start", "" + sec(2024, 1, 29, 0));
		m.put("repeat_end", "0");
		// Pairs are applied after the defaults, so a key given here replaces its default, as the
		// monthly and yearly tests do with start_at. An odd number of arguments makes kv[i + 1]
		// run past the end.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private static List<Long> starts(List<Map<String, String>> list) {
		List<Long> r = new ArrayList<Long>();
		for (Map<String, String> m : list) {
			r.add(Long.parseLong(m.get("start_at")));
		}
		return r;
	}

	private static List<Long> expand(Map<String, String> rule, long begin, long end) {
		return starts(RepeatHelper.repeateSchedule(rule, begin, end, false));
	}

	@Test
	public void dailyAcrossAMonthEndWithAndWithoutEnd() {
		Map<String, String> daily = repeat("repeat_start_day", "" + sec(2024, 1, 29, 0), "day_interval", "86400");
		// The window opens on 30 January, so the first day, 29 January, is left out, and 3
		// February at 10:00 lies past the window's end. Each copy also moves end_at by the same
		// number of days, as the check on the third copy shows.
		List<Map<String, String>> occ = RepeatHelper.repeateSchedule(daily, sec(2024, 1, 30, 0), sec(2024, 2, 3, 0), false);
		assertEquals(Arrays.asList(sec(2024, 1, 30, 10), sec(2024, 1, 31, 10), sec(2024, 2, 1, 10), sec(2024, 2, 2, 10)),
				starts(occ));
		assertEquals("" + sec(2024, 2, 1, 11), occ.get(2).get("end_at"));
		// A repeat_end one second before 1 February midnight drops the copies for 1 and 2
		// February, although the window still covers them.
		daily.put("repeat_end", "" + (sec(2024, 2, 1, 0) - 1));
		assertEquals(Arrays.asList(sec(2024, 1, 30, 10), sec(2024, 1, 31, 10)), expand(daily, sec(2024, 1, 30, 0), sec(2024, 2, 3, 0)));
	}

	@Test
	public void weeklyOnMarkedDays() {
		// slot 1 = Monday, slot 3 = Wednesday
		Map<String, String> weekly = repeat("repeat_start_week", "" + sec(2024, 1, 28, 0), "week_interval", "604800", "weekday", "0204000");
		// repeat_start_week is the Sunday before the schedule, and 604800 is seven days of 86400
		// seconds. A two-week window from 29 January therefore yields Monday and Wednesday of both
		// weeks.
		assertEquals(Arrays.asList(sec(2024, 1, 29, 10), sec(2024, 1, 31, 10), sec(2024, 2, 5, 10), sec(2024, 2, 7, 10)),
				expand(weekly, sec(2024, 1, 29, 0), sec(2024, 2, 12, 0)));
		weekly.put("repeat_end", "" + (sec(2024, 2, 2, 0) - 1));
		assertEquals(Arrays.asList(sec(2024, 1, 29, 10), sec(2024, 1, 31, 10)), expand(weekly, sec(2024, 1, 29, 0), sec(2024, 2, 12, 0)));
	}

	@Test
	public void monthlySkipsMonthsWithoutTheDay() {
		// Day 31 every month: February 2024 has 29 days and April has 30, so only 31 January and
		// 31 March fall between January and May. A repeat_end of 1 March removes March.
		Map<String, String> monthly = repeat("start_at", "" + sec(2024, 1, 31, 10), "end_at", "" + sec(2024, 1, 31, 11),
				"repeat_start", "" + sec(2024, 1, 31, 0), "repeat_start_year", "2024", "repeat_start_month", "1",
				"month_interval", "1", "day", "31");
		assertEquals(Arrays.asList(sec(2024, 1, 31, 10), sec(2024, 3, 31, 10)), expand(monthly, sec(2024, 1, 1, 0), sec(2024, 5, 1, 0)));
		monthly.put("repeat_end", "" + sec(2024, 3, 1, 0));
		assertEquals(Arrays.asList(sec(2024, 1, 31, 10)), expand(monthly, sec(2024, 1, 1, 0), sec(2024, 5, 1, 0)));
	}

	@Test
	public void yearlyOnLeapDay() {
		// A 29 February rule with a one-year step can land only in leap years, so 2024 and 2028
		// are the two copies up to 2029. Cutting off at 2026 leaves 2024 alone.
		Map<String, String> yearly = repeat("start_at", "" + sec(2024, 2, 29, 10), "end_at", "" + sec(2024, 2, 29, 11),
				"repeat_start", "" + sec(2024, 2, 29, 0), "repeat_start_year", "2024", "year_interval", "1", "month", "2", "day", "29");
		assertEquals(Arrays.asList(sec(2024, 2, 29, 10), sec(2028, 2, 29, 10)), expand(yearly, sec(2024, 1, 1, 0), sec(2029, 1, 1, 0)));
		yearly.put("repeat_end", "" + sec(2026, 1, 1, 0));
		assertEquals(Arrays.asList(sec(2024, 2, 29, 10)), expand(yearly, sec(2024, 1, 1, 0), sec(2029, 1, 1, 0)));
	}

	@Test
	public void occurrencesBeforeAndAfterAPoint() {
		ArrayList<Map<String, String>> rules = new ArrayList<Map<String, String>>();
		rules.add(repeat("repeat_start_day", "" + sec(2024, 1, 29, 0), "day_interval", "86400"));
		long base = sec(2024, 2, 1, 10);
		// Counting back from 1 February 10:00 skips the copy at that exact start and lists the
		// nearest copy first. Counting forward includes it.
		assertEquals(Arrays.asList(sec(2024, 1, 31, 10), sec(2024, 1, 30, 10)), starts(RepeatHelper.repeatPreForCertenNum(rules, base, 2)));
		assertEquals(Arrays.asList(sec(2024, 2, 1, 10), sec(2024, 2, 2, 10)), starts(RepeatHelper.repeatFutrueForCertenNum(rules, base, 2)));
		// a repeat flagged schedule without its rule row stands for itself
		Map<String, String> bare = new HashMap<String, String>();
		bare.put("start_at", "" + base);
		// The map holds only start_at. With true as the last argument and a window reaching one
		// second past base, the call must return exactly one entry.
		assertEquals(1, RepeatHelper.repeateSchedule(bare, 0L, base + 1, true).size());
	}

	@Test
	public void checksAndDayHeaders() {
		Map<String, String> daily = repeat("repeat_start_day", "" + sec(2024, 1, 29, 0), "day_interval", "86400");
		// The window from 30 January to 1 February midnight holds two copies, 30 and 31 January at
		// 10:00. Only the second has a matching check by user 7.
		ArrayList<Map<String, String>> list = RepeatHelper.repeateSchedule(daily, sec(2024, 1, 30, 0), sec(2024, 2, 1, 0), false);
		Map<String, String> check = new HashMap<String, String>();
		check.put("schedule_id", "s1");
		check.put("start_at", "" + sec(2024, 1, 31, 10));
		check.put("user_id", "7");
		check.put("check_status", "1");
		ArrayList<Map<String, String>> checks = new ArrayList<Map<String, String>>(Arrays.asList(check));

		ArrayList<Map<String, String>> unfinished = new ArrayList<Map<String, String>>();
		// A copy with no check by this user lands in unfinished, which leaves only the 30 January
		// copy there.
		for (Map<String, String> occ : list) {
			RepeatHelper.ifNotCheckedThenInsert(occ, unfinished, checks, "7");
		}
		assertEquals(Arrays.asList(sec(2024, 1, 30, 10)), starts(unfinished));

		// The two copies become four entries. A day header whose day_time is that day's midnight
		// goes before each copy, and the checked copy gains check_status.
		RepeatHelper.addCheckAndDateToTask(list, checks, "7", 0L);
		assertEquals(4, list.size());
		assertEquals("" + sec(2024, 1, 30, 0), list.get(0).get("day_time"));
		assertFalse(list.get(1).containsKey("check_status"));
		assertEquals("" + sec(2024, 1, 31, 0), list.get(2).get("day_time"));
		assertEquals("1", list.get(3).get("check_status"));
	}

	@Test
	public void myDataDayAndMonthBounds() {
		// This is 15:00 plus 1234 milliseconds on 31 January, so every bound must drop the extra
		// milliseconds. The previous-month bound crosses back into December 2023.
		long ms = sec(2024, 1, 31, 15) * 1000 + 1234;
		assertEquals(sec(2024, 1, 31, 0) * 1000, MyData.getDayBeginInMil(ms));
		assertEquals(sec(2024, 2, 1, 0) * 1000, MyData.getNextDay0C(ms));
		assertEquals(sec(2024, 2, 1, 0) - 1, MyData.getDayEndInSec(ms));
		assertEquals(sec(2024, 1, 30, 0), MyData.getPreDayBeginInSecFromSec(ms / 1000));
		assertEquals(sec(2024, 1, 1, 0), MyData.getMonthBeginInSecFromSec(ms / 1000));
		assertEquals(sec(2024, 2, 1, 0), MyData.getNextMonthBeginInSecFromSec(ms / 1000));
		assertEquals(sec(2023, 12, 1, 0), MyData.getPreMonthBeginInSecFromSec(ms / 1000));
	}
}
