package cn.fenvefen.xsqlite.util;

import java.util.Comparator;
import java.util.Map;

/**
 * start_at descending, then rank ascending, then all-day items first. Missing or unreadable
 * values count as 0.
 */
public class MapComparatorTimeDescRankAscAlldayFirst implements Comparator<Map<String, String>> {

	@Override
	public int compare(Map<String, String> lhs, Map<String, String> rhs) {
		int r = -MapComparatorTimeAscRankAscAlldayFirst.compareLong(lhs, rhs, "start_at");
		if (r == 0) {
			r = MapComparatorTimeAscRankAscAlldayFirst.compareLong(lhs, rhs, "rank");
		}
		if (r == 0) {
			r = -MapComparatorTimeAscRankAscAlldayFirst.compareLong(lhs, rhs, "is_all_day");
		}
		return r;
	}
}
