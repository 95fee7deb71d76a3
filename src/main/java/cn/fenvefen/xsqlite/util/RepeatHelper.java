package cn.fenvefen.xsqlite.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Expands repeating schedules into their occurrences and prepares timeline lists.
 *
 * A repeating schedule is its schedule row merged with its schedule_repeat row. The rule is read
 * from whichever interval is set: day_interval (seconds, from repeat_start_day), week_interval
 * (seconds, from repeat_start_week, on the days marked in weekday: slot i holds i+1 for
 * Calendar.DAY_OF_WEEK i+1, else '0'), month_interval (months, from repeat_start_year and
 * repeat_start_month, on day `day`) or year_interval (years, from repeat_start_year, on month
 * `month` and day `day`). Months lacking that day are skipped. Occurrences fall on or after the
 * day of repeat_start, on or before repeat_end (0 = endless), at most repeat_count of them (0 =
 * no limit), each at the schedule's time of day and lasting as long as the schedule. Every
 * occurrence is a copy of the schedule map with start_at and end_at (seconds) set to it.
 */
public class RepeatHelper {

	// a stop for rules that never produce a date in range (e.g. the 31st every 12 months from April)
	private static final int MAX_PERIODS = 20000;
	private static final long DAY_SEC = 86400;
	private static final long WEEK_SEC = 604800;

	private interface Visitor {
		/** Returns false to stop the walk. */
		boolean visit(long startSec);
	}

	/**
	 * The occurrences starting in [beginSec, endSec), in time order; never null. A schedule
	 * without rule fields stands for itself. The flag is accepted as the callers pass it and does
	 * not change the result.
	 */
	public static ArrayList<Map<String, String>> repeateSchedule(final Map<String, String> task, final long beginSec,
			final long endSec, boolean flag) {
		final ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
		walk(task, new Visitor() {
			@Override
			public boolean visit(long startSec) {
				if (startSec >= endSec) {
					return false;
				}
				if (startSec >= beginSec) {
					result.add(occurrence(task, startSec));
				}
				return true;
			}
		});
		return result;
	}

	/**
	 * Up to num occurrences of all the repeats that start before baseSec, the nearest first;
	 * never null.
	 */
	public static ArrayList<Map<String, String>> repeatPreForCertenNum(ArrayList<Map<String, String>> repeatList,
			final long baseSec, final int num) {
		ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (final Map<String, String> task : repeatList) {
			final LinkedList<Long> last = new LinkedList<Long>();
			walk(task, new Visitor() {
				@Override
				public boolean visit(long startSec) {
					if (startSec >= baseSec) {
						return false;
					}
					last.add(startSec);
					if (last.size() > num) {
						last.removeFirst();
					}
					return true;
				}
			});
			for (Long startSec : last) {
				result.add(occurrence(task, startSec));
			}
		}
		Collections.sort(result, new MapComparatorTimeDescRankAscAlldayFirst());
		while (result.size() > num) {
			result.remove(result.size() - 1);
		}
		return result;
	}

	/**
	 * Up to num occurrences of all the repeats that start at or after baseSec, the nearest first;
	 * never null.
	 */
	public static ArrayList<Map<String, String>> repeatFutrueForCertenNum(ArrayList<Map<String, String>> repeatList,
			final long baseSec, final int num) {
		final ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (final Map<String, String> task : repeatList) {
			final int[] found = { 0 };
			walk(task, new Visitor() {
				@Override
				public boolean visit(long startSec) {
					if (startSec >= baseSec) {
						result.add(occurrence(task, startSec));
						found[0]++;
					}
					return found[0] < num;
				}
			});
		}
		Collections.sort(result, new MapComparatorTimeAscRankAscAlldayFirst());
		while (result.size() > num) {
			result.remove(result.size() - 1);
		}
		return result;
	}

	/**
	 * Adds occ to taskList unless checkList (schedule_check rows) holds a finished check of this
	 * user for that schedule at that start.
	 */
	public static void ifNotCheckedThenInsert(Map<String, String> occ, ArrayList<Map<String, String>> taskList,
			ArrayList<Map<String, String>> checkList, String userId) {
		for (Map<String, String> check : checkList) {
			if (isCheckOf(check, occ, userId) && "1".equals(checkStatus(check))) {
				return;
			}
		}
		taskList.add(occ);
	}

	public static void addCheckAndDateToTask(ArrayList<Map<String, String>> list, ArrayList<Map<String, String>> checks,
			String userId, long baseSec) {
		addCheckAndDateToTask(list, checks, userId, baseSec, -1);
	}

	/**
	 * In place: sets each task's check_status from its newest check of userId (checks newest
	 * first), keeps the tasks of finishStatus (-1 all, 0 unfinished, 1 finished), and puts a day
	 * header {is_date:"1", day_time:<00:00 in s>} before the first task of each day. The list is
	 * expected in ascending time order. A non-zero startSec also gets the header of its day.
	 */
	public static void addCheckAndDateToTask(ArrayList<Map<String, String>> list, ArrayList<Map<String, String>> checks,
			String userId, long startSec, int finishStatus) {
		ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
		long baseDay = startSec != 0 ? MyData.getDayBeginInSecFromSec(startSec) : Long.MIN_VALUE;
		boolean hasBaseDay = startSec == 0;
		long lastDay = Long.MIN_VALUE;
		for (Map<String, String> item : list) {
			if (item.containsKey("is_date")) {
				continue;
			}
			for (Map<String, String> check : checks) {
				if (isCheckOf(check, item, userId)) {
					item.put("check_status", checkStatus(check));
					break;
				}
			}
			boolean finished = "1".equals(item.get("check_status"));
			if ((finishStatus == 0 && finished) || (finishStatus == 1 && !finished)) {
				continue;
			}
			long start;
			try {
				start = Long.parseLong(item.get("start_at"));
			} catch (Exception e) {
				result.add(item);
				continue;
			}
			long day = MyData.getDayBeginInSecFromSec(start);
			if (!hasBaseDay && day > baseDay) {
				result.add(dayHeader(baseDay));
				hasBaseDay = true;
				lastDay = baseDay;
			}
			if (day != lastDay) {
				result.add(dayHeader(day));
				lastDay = day;
				if (day == baseDay) {
					hasBaseDay = true;
				}
			}
			result.add(item);
		}
		if (!hasBaseDay) {
			result.add(dayHeader(baseDay));
		}
		list.clear();
		list.addAll(result);
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, String> dayHeader(long daySec) {
		Map<String, String> header = new HashMap<String, String>();
		header.put("is_date", "1");
		header.put("day_time", "" + daySec);
		return header;
	}

	private static String checkStatus(Map<String, String> check) {
		return check.containsKey("check_status") ? check.get("check_status") : check.get("status");
	}

	// A check belongs to a task row when schedule and user match and, for a repeat, the start too.
	private static boolean isCheckOf(Map<String, String> check, Map<String, String> item, String userId) {
		String scheduleId = item.get("schedule_id");
		if (scheduleId == null || !scheduleId.equals(check.get("schedule_id"))) {
			return false;
		}
		String checkUser = check.get("user_id");
		if (userId != null && checkUser != null && !userId.equals(checkUser)) {
			return false;
		}
		if ("1".equals(item.get("is_repeat"))) {
			return num(item, "start_at") == num(check, "start_at");
		}
		return true;
	}

	private static Map<String, String> occurrence(Map<String, String> task, long startSec) {
		Map<String, String> copy = new HashMap<String, String>(task);
		copy.put("start_at", "" + startSec);
		long duration = num(task, "end_at") - num(task, "start_at");
		copy.put("end_at", "" + (startSec + Math.max(duration, 0)));
		return copy;
	}

	private static long num(Map<String, String> map, String key) {
		try {
			return Long.parseLong(map.get(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static int count(long interval, long unitSec) {
		if (interval <= 0) {
			return 0;
		}
		return (int) Math.max(1, interval >= unitSec ? interval / unitSec : interval);
	}

	private static Calendar day(long sec) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(MyData.getDayBeginInSecFromSec(sec) * 1000);
		return c;
	}

	/**
	 * Visits the occurrences of task in time order. A task without rule fields is visited once,
	 * at its own start.
	 */
	private static void walk(Map<String, String> task, Visitor visitor) {
		long startAt = num(task, "start_at");
		int days = count(num(task, "day_interval"), DAY_SEC);
		int weeks = count(num(task, "week_interval"), WEEK_SEC);
		int months = (int) num(task, "month_interval");
		int years = (int) num(task, "year_interval");
		if (days <= 0 && weeks <= 0 && months <= 0 && years <= 0) {
			visitor.visit(startAt);
			return;
		}
		String weekday = task.get("weekday");
		if (days <= 0 && weeks > 0 && (weekday == null || weekday.replace("0", "").trim().length() == 0)) {
			return;
		}
		long repeatStart = num(task, "repeat_start");
		long firstDay = MyData.getDayBeginInSecFromSec(repeatStart > 0 ? repeatStart : startAt);
		long repeatEnd = num(task, "repeat_end");
		long repeatCount = num(task, "repeat_count");

		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(startAt * 1000);
		int hour = time.get(Calendar.HOUR_OF_DAY);
		int minute = time.get(Calendar.MINUTE);
		int second = time.get(Calendar.SECOND);

		long anchor;
		if (days > 0) {
			anchor = num(task, "repeat_start_day");
		} else {
			anchor = num(task, "repeat_start_week");
		}
		if (anchor <= 0) {
			anchor = firstDay;
		}
		int startYear = (int) num(task, "repeat_start_year");
		int startMonth = (int) num(task, "repeat_start_month");
		if (startYear <= 0) {
			startYear = day(firstDay).get(Calendar.YEAR);
		}
		if (startMonth <= 0) {
			startMonth = day(firstDay).get(Calendar.MONTH) + 1;
		}
		int dayOfMonth = (int) num(task, "day");
		int month = (int) num(task, "month");

		int found = 0;
		for (int p = 0; p < MAX_PERIODS; p++) {
			ArrayList<Calendar> candidates = new ArrayList<Calendar>();
			if (days > 0) {
				Calendar c = day(anchor);
				c.add(Calendar.DAY_OF_MONTH, p * days);
				candidates.add(c);
			} else if (weeks > 0) {
				for (int i = 0; i < 7; i++) {
					Calendar c = day(anchor);
					c.add(Calendar.DAY_OF_MONTH, p * weeks * 7 + i);
					int slot = c.get(Calendar.DAY_OF_WEEK) - 1;
					if (slot < weekday.length() && weekday.charAt(slot) != '0') {
						candidates.add(c);
					}
				}
			} else if (months > 0) {
				int total = startYear * 12 + (startMonth - 1) + p * months;
				addDate(candidates, total / 12, total % 12, dayOfMonth);
			} else {
				addDate(candidates, startYear + p * years, month - 1, dayOfMonth);
			}
			for (Calendar c : candidates) {
				long daySec = c.getTimeInMillis() / 1000;
				if (daySec < firstDay) {
					continue;
				}
				if ((repeatEnd > 0 && daySec > repeatEnd) || (repeatCount > 0 && found >= repeatCount)) {
					return;
				}
				found++;
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.SECOND, second);
				if (!visitor.visit(c.getTimeInMillis() / 1000)) {
					return;
				}
			}
		}
	}

	// The date at 00:00 when the month has that day.
	private static void addDate(ArrayList<Calendar> candidates, int year, int month0, int dayOfMonth) {
		if (month0 < 0 || month0 > 11 || dayOfMonth < 1) {
			return;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month0, 1, 0, 0, 0);
		if (dayOfMonth > c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return;
		}
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		candidates.add(c);
	}
}
