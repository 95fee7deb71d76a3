/*
 * Orders row maps by sequence, largest first, parsing with the time comparator's shared toLong
 * helper.
 */
package cn.fenvefen.xsqlite.util;

import java.util.Comparator;
import java.util.Map;

/**
 * sequence descending; items without a readable sequence go last.
 */
public class MapComparatorOnSequenceDesc implements Comparator<Map<String, String>> {

	@Override
	public int compare(Map<String, String> lhs, Map<String, String> rhs) {
		long l = MapComparatorTimeAscRankAscAlldayFirst.toLong(lhs, "sequence", Long.MIN_VALUE);
		long r = MapComparatorTimeAscRankAscAlldayFirst.toLong(rhs, "sequence", Long.MIN_VALUE);
		// Compares rather than subtracting, so Long.MIN_VALUE values cannot overflow the sign.
		return l > r ? -1 : (l == r ? 0 : 1);
	}
}
