/*
 * Checks that a new task is written with its schedule, repeat, alert, subtasks, tags and owner row
 * inside one SQLite transaction, or not at all. saveNewTask builds a TaskData from string maps and
 * calls the DbTaskSave raw writers in a fixed order on GroupDB's raw database. The later writers
 * run only when the task and time writes each return a positive count. The test counts rows with
 * SQL to prove a full save, then shows that a failed save leaves the checked tables, record
 * included, as they were.
 */
package net.renretix.fdtodolist.task.data;

import static com.zaltedor.ggg.activity.MainHost.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.util.Access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbTaskSaveTest {

	/**
	 * Team and user ids kept as strings: they go into the maps and DbTaskSave calls, and unquoted
	 * into the assert SQL, so they must stay numeric.
	 */
	static final String Team = "3";
	static final String User = "7";

	/**
	 * Runs before each test, so GroupDB exists before saveNewTask calls GroupDB.getInstance(), and
	 * the current user id equals User.
	 */
	@Before
	public void setUp() {
		new GroupDB(RuntimeEnvironment.getApplication());
		DUserInfo.getInstance().set(DUserInfo.ID, User);
	}

	/**
	 * Builds a map from alternating keys and values: map("a","1","b","2") gives {a=1, b=2}. An odd
	 * count throws ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its
	 * last value.
	 */
	static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Saves with no subtasks and no tags; CheckHelperTest calls it from another package.
	 */
	public static boolean saveNewTaskForTest(String taskId, String scheduleId, long startInSec,
			Map<String, String> repeat) {
		return saveNewTask(taskId, scheduleId, startInSec, repeat, null, null);
	}

	/**
	 * EzAcTask.saveTask's sequence for a new task (repeat may be null), in one transaction; true
	 * when it was committed whole.
	 */
	static boolean saveNewTask(String taskId, String scheduleId, long startInSec, Map<String, String> repeat,
			ArrayList<Map<String, String>> subTasks, ArrayList<Map<String, String>> tags) {
		// end_at is one hour after the start, and is_repeat follows whether a repeat map is given:
		// startInSec 1000 gives start_at "1000" and end_at "4600", and with repeat null, is_repeat
		// "0".
		TaskData data = new TaskData(TkEmOpenMode.New, Access.ROLE_BASE_ADMIN, 11,
				map("uid", taskId, "name", "写周报", "rank", "1", "team_id", Team, "user_id", User),
				map("uid", scheduleId, "start_at", "" + startInSec, "end_at", "" + (startInSec + 3600),
						"is_all_day", "0", "is_repeat", repeat == null ? "0" : "1"), repeat, map("status", "0"));
		SQLiteDatabase db = GroupDB.getInstance().getRawDb();
		boolean result = false;
		db.beginTransaction();
		try {
			// && short-circuits: if rawSaveTask returns 0 or less, neither rawSaveTime nor the
			// writers after it run, and result stays false.
			if (DbTaskSave.rawSaveTask(Team, User, taskId, scheduleId, data, db) > 0
					&& DbTaskSave.rawSaveTime(Team, User, taskId, scheduleId, data, db) > 0) {
				DbTaskSave.rawSaveAlert(Team, User, taskId, scheduleId, 600, data, db);
				DbTaskSave.rawSaveRemark(Team, User, taskId, scheduleId, "", db);
				DbTaskSave.rawSaveSubTask(Team, User, taskId, scheduleId, subTasks, db);
				DbTaskSave.rawSaveTags(Team, User, taskId, scheduleId, tags, db);
				DbTaskSave.rawSaveMember(Team, User, taskId, scheduleId, null, db);
				result = true;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// An exception skips setTransactionSuccessful, so endTransaction rolls back every
			// write of this attempt, which the second half of the test relies on.
			result = false;
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * The generic varargs here are why the test below suppresses unchecked warnings.
	 */
	private static ArrayList<Map<String, String>> list(Map<String, String>... items) {
		ArrayList<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for (Map<String, String> item : items) {
			l.add(item);
		}
		return l;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void savesATaskWholeOrNotAtAll() {
		long start = System.currentTimeMillis() / 1000 + 86400;
		Map<String, String> weekly = map("repeat_start_week", "" + start, "week_interval", "604800", "weekday",
				"1234567", "repeat_start", "" + start, "repeat_end", "0");
		assertTrue(saveNewTask("t1", "s1", start, weekly, list(map("name", "列提纲", "sequence", "1"),
				map("name", "写正文", "sequence", "2")), list(map("name", "工作"))));
		assertEquals(1, count("select * from task"));
		assertEquals(1, count("select * from schedule where task_id='t1' and is_repeat=1"));
		assertEquals(1, count("select * from schedule_repeat where schedule_id='s1' and team_id=" + Team));
		assertEquals(2, count("select * from attached_task where task_id='t1'"));
		assertEquals(1, count("select * from task_tag_map where task_id='t1' and tag_name='工作'"));
		assertEquals(1, count("select * from task_user_map where task_id='t1' and user_id=" + User + " and role="
				+ Access.ROLE_BASE_ADMIN));
		assertEquals(1, count("select * from schedule_alert where schedule_id='s1' and alert_time=600"));
		// The save also writes record rows; the count taken next is the baseline the failed save
		// must not change.
		assertTrue(count("select * from record") > 0);

		// Two subtasks with one uid: the second insert fails, and nothing of the task stays.
		int records = count("select * from record");
		assertFalse(saveNewTask("t2", "s2", start, null, list(map("uid", "x", "name", "a"), map("uid", "x",
				"name", "b")), list(map("name", "生活"))));
		assertEquals(0, count("select * from task where uid='t2'"));
		assertEquals(0, count("select * from schedule where uid='s2'"));
		assertEquals(0, count("select * from task_user_map where task_id='t2'"));
		assertEquals(0, count("select * from attached_task where task_id='t2'"));
		// Equal counts show the rollback took back the record rows of the failed attempt as well.
		assertEquals(records, count("select * from record"));
	}
}
