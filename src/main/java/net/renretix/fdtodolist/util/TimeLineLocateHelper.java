package net.renretix.fdtodolist.util;

import android.widget.ListView;

import java.util.List;
import java.util.Map;

/**
 * Puts a timeline list back at a sensible row after its data is reloaded.
 */
public class TimeLineLocateHelper {

	/**
	 * With curPositionTag set (the row that was first on screen), the list goes back to the row
	 * with the same task and start time, or the same date header. Without it, or when that row is
	 * gone, the list goes to the first row of today: the first date header whose day_time, or task
	 * whose start_at, is at or after dayBeginInSec. A list with nothing from today on shows its
	 * last row.
	 */
	public static void scrollListToTargetIndex(ListView list, List<Map<String, String>> listData,
			long dayBeginInSec, Map<String, String> curPositionTag) {
		if (list == null || listData == null || listData.size() == 0) {
			return;
		}
		int target = -1;
		if (curPositionTag != null) {
			target = indexOfSameRow(listData, curPositionTag);
		}
		if (target < 0) {
			target = indexOfDay(listData, dayBeginInSec);
		}
		// Header views come before the data rows.
		list.setSelection(target + list.getHeaderViewsCount());
	}

	private static int indexOfSameRow(List<Map<String, String>> listData, Map<String, String> tag) {
		boolean isDate = tag.containsKey("is_date");
		for (int i = 0; i < listData.size(); i++) {
			Map<String, String> item = listData.get(i);
			if (isDate) {
				if (item.containsKey("is_date") && same(item.get("day_time"), tag.get("day_time"))) {
					return i;
				}
			} else if (!item.containsKey("is_date") && same(item.get("uid"), tag.get("uid"))
					&& same(item.get("start_at"), tag.get("start_at"))) {
				return i;
			}
		}
		return -1;
	}

	private static int indexOfDay(List<Map<String, String>> listData, long dayBeginInSec) {
		for (int i = 0; i < listData.size(); i++) {
			Map<String, String> item = listData.get(i);
			String time = item.containsKey("is_date") ? item.get("day_time") : item.get("start_at");
			try {
				if (Long.parseLong(time) >= dayBeginInSec) {
					return i;
				}
			} catch (Exception e) {
			}
		}
		return listData.size() - 1;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
