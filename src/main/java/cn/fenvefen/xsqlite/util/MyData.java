/*
 * Derives calendar boundaries with java.util.Calendar in the default zone. dayBegin truncates to
 * midnight and underlies monthBegin and addDays; public methods scale seconds to milliseconds,
 * call one of these, and divide by 1000 when seconds are wanted. Methods without an argument read
 * the current clock.
 */
package cn.fenvefen.xsqlite.util;

import java.util.Calendar;

/**
 * Day and month bounds in the device's time zone, in seconds (…InSec) or milliseconds (…InMil,
 * …0C).
 */
public class MyData {

	private static final int DEFAULT_START_HOUR = 9;

	private static Calendar dayBegin(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		// Clearing every field below the day makes two instants of one day give the same value,
		// which the same-day and same-month checks compare.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static Calendar monthBegin(long ms) {
		Calendar c = dayBegin(ms);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c;
	}

	private static Calendar addDays(long ms, int days) {
		Calendar c = dayBegin(ms);
		// Adds calendar days from midnight, so month and year ends roll over and a daylight-saving
		// day keeps its real length.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	public static long getDayBeginInMil() {
		return getDayBeginInMil(System.currentTimeMillis());
	}

	public static long getDayBeginInMil(long ms) {
		return dayBegin(ms).getTimeInMillis();
	}

	public static long getDayBeginInSec() {
		return getDayBeginInMil() / 1000;
	}

	public static long getDayBeginInSecFromSec(long s) {
		// Seconds are scaled to milliseconds for Calendar, then the midnight is scaled back.
		return getDayBeginInMil(s * 1000) / 1000;
	}

	public static long getDayStartInSec(long ms) {
		return getDayBeginInMil(ms) / 1000;
	}

	public static long getNextDay0C() {
		return getNextDay0C(System.currentTimeMillis());
	}

	public static long getNextDay0C(long ms) {
		return addDays(ms, 1).getTimeInMillis();
	}

	public static long getNextDayBeginInSec() {
		return getNextDay0C() / 1000;
	}

	public static long getNextDayBeginInSecFromSec(long s) {
		return getNextDay0C(s * 1000) / 1000;
	}

	public static long getPreDayBeginInSecFromSec(long s) {
		return addDays(s * 1000, -1).getTimeInMillis() / 1000;
	}

	/**
	 * The last second of the day (23:59:59).
	 */
	public static long getDayEndInSec() {
		return getDayEndInSec(System.currentTimeMillis());
	}

	public static long getDayEndInSec(long ms) {
		// One second before the next midnight: a day beginning at 0 s ends at 86400 - 1 = 86399 s,
		// an hour more or less across a clock change.
		return getNextDay0C(ms) / 1000 - 1;
	}

	public static long getDayEndInSecFormSec(long s) {
		return getDayEndInSec(s * 1000);
	}

	public static boolean isSameDayInSec(long s1, long s2) {
		return getDayBeginInSecFromSec(s1) == getDayBeginInSecFromSec(s2);
	}

	public static boolean isTodayInSec(long s) {
		return isSameDayInSec(s, System.currentTimeMillis() / 1000);
	}

	public static boolean isToday(long ms) {
		return getDayBeginInMil(ms) == getDayBeginInMil();
	}

	public static boolean isSameMonth(long ms1, long ms2) {
		return monthBegin(ms1).getTimeInMillis() == monthBegin(ms2).getTimeInMillis();
	}

	public static long getMonthBeginInSec() {
		return getMonthBeginInSecFromSec(System.currentTimeMillis() / 1000);
	}

	public static long getMonthBeginInSecFromSec(long s) {
		return monthBegin(s * 1000).getTimeInMillis() / 1000;
	}

	public static long getNextMonthBeginInSecFromSec(long s) {
		Calendar c = monthBegin(s * 1000);
		// Moving from day 1 avoids month-end clamping: 1 January plus one month is 1 February, and
		// December rolls into the next year.
		c.add(Calendar.MONTH, 1);
		return c.getTimeInMillis() / 1000;
	}

	public static long getPreMonthBeginInSecFromSec(long s) {
		Calendar c = monthBegin(s * 1000);
		c.add(Calendar.MONTH, -1);
		return c.getTimeInMillis() / 1000;
	}

	/**
	 * An all-day event is stored from 00:00 of its first day to 23:59:59 of its last day.
	 */
	public static long getAllDayEventStartInSec(long ms) {
		return getDayStartInSec(ms);
	}

	public static long getAllDayEventEndInSec(long ms) {
		return getDayEndInSec(ms);
	}

	/**
	 * A new task starts at the next full hour and lasts one hour: [start, end] in seconds.
	 */
	public static long[] getDefaultScheduleStartAndEnd() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Truncated to the hour before adding one, so 14:00:30 and 14:59 both give 15:00, and
		// after 23:00 it carries into the next day.
		c.add(Calendar.HOUR_OF_DAY, 1);
		long start = c.getTimeInMillis() / 1000;
		return new long[] { start, start + 60 * 60 };
	}

	/**
	 * 9:00 of that day.
	 */
	public static long getDefaultScheduleStartInSecFromSec(long s) {
		Calendar c = dayBegin(s * 1000);
		// Set after dayBegin's truncation, so the result is 9:00:00 sharp.
		c.set(Calendar.HOUR_OF_DAY, DEFAULT_START_HOUR);
		return c.getTimeInMillis() / 1000;
	}
}
