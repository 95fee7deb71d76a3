/*
 * Saves a daily repeating task at 09:00 through DbTaskSaveTest, then checks that marking one
 * occurrence done with CheckHelper.toggleCheck removes only that occurrence from MTask's
 * unfinished list. Unchecking it brings the occurrence back. GroupDB and the user id must be set
 * up before the save.
 */
package net.renretix.fdtodolist.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.util.MyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.task.data.DbTaskSaveTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckHelperTest {

	/**
	 * Unfinished occurrences for team "3" and user "7" over three days from begin; the daily task
	 * gives one a day, so three.
	 */
	private static ArrayList<Map<String, String>> unfinished(long begin) {
		return new MTask("3").getUnfinishedTaskByTime("3", "7", begin, begin + 3 * 86400, false);
	}

	@Test
	public void checkingARepeatingTaskChecksOneOccurrenceOnly() {
		new GroupDB(RuntimeEnvironment.getApplication());
		DUserInfo.getInstance().set(DUserInfo.ID, "7");
		long day = MyData.getDayBeginInSec();
		Map<String, String> daily = new HashMap<String, String>();
		daily.put("repeat_start_day", "" + day);
		daily.put("day_interval", "86400");
		daily.put("repeat_start", "" + day);
		daily.put("repeat_end", "0");
		// The first occurrence is today at 9 × 3600 = 32,400 seconds past the day's start.
		assertTrue(DbTaskSaveTest.saveNewTaskForTest("t1", "s1", day + 9 * 3600, daily));

		ArrayList<Map<String, String>> before = unfinished(day);
		assertEquals(3, before.size());
		// As the timeline's toggle does: the row gets check_status 1 and goes to CheckHelper.
		Map<String, String> first = before.get(0);
		first.put("check_status", "1");
		CheckHelper.toggleCheck("3", "7", first, false);

		ArrayList<Map<String, String>> after = unfinished(day);
		assertEquals(2, after.size());
		// The earliest one left is tomorrow's: day + 86,400 + 32,400.
		assertEquals("" + (day + 86400 + 9 * 3600), after.get(0).get("start_at"));

		first.put("check_status", "0");
		CheckHelper.toggleCheck("3", "7", first, false);
		// With check_status back at 0, a second toggle restores all three occurrences.
		assertEquals(3, unfinished(day).size());
	}
}
