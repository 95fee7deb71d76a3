package net.renretix.fdtodolist.timeline;

import java.util.Map;

/**
 * Told by TimeLineTouchListener's scroll listener when another row comes to the top of a timeline
 * list. itemInfo is that row's map (a date header with "is_date" and "day_time", or a task with
 * "uid" and "start_at"), which the screens keep to find the row again after a reload.
 */
public interface FirstItemTimeChangedListener {
	public void onTimeChange(Map<String, String> itemInfo);
}
