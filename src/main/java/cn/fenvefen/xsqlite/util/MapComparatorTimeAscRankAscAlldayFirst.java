/*
 * Orders row maps by their start_at, rank and is_all_day strings, and lends its parsing helpers to
 * the other comparators.
 */
package cn.fenvefen.xsqlite.util;

import java.util.Comparator;
import java.util.Map;

/**
 * start_at ascending, then rank ascending, then all-day items first. Missing or unreadable
 * values count as 0.
 */
public class MapComparatorTimeAscRankAscAlldayFirst implements Comparator<Map<String, String>> {

	@Override
	public int compare(Map<String, String> lhs, Map<String, String> rhs) {
		int r = compareLong(lhs, rhs, "start_at");
		if (r == 0) {
			r = compareLong(lhs, rhs, "rank");
		}
		if (r == 0) {
			// Negated so is_all_day 1 sorts before 0.
			r = -compareLong(lhs, rhs, "is_all_day");
		}
		return r;
	}

	static long toLong(Map<String, String> item, String key, long dflt) {
		try {
			// A null value or non-numeric text throws here and falls back to dflt.
			return Long.parseLong(item.get(key));
		} catch (Exception e) {
			return dflt;
		}
	}

	static int compareLong(Map<String, String> lhs, Map<String, String> rhs, String key) {
		long l = toLong(lhs, key, 0);
		long r = toLong(rhs, key, 0);
		return l < r ? -1 : (l == r ? 0 : 1);
	}
}
