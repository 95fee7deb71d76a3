/*
 * Checks the models' queries on real rows in a new database for each test. The task helper adds a
 * task of ME in team 7 with its schedule and membership, plus a daily repeat row when asked. The
 * check helper marks one occurrence done. starts skips day header rows and maps each task uid to
 * its start_at values. The tests cover the position, project and member timelines, the member,
 * space and project lists, alert lookup by rowid, the day board and month timeline with repeats
 * and checks, and delTask's deletes over every task table.
 */
package cn.fenvefen.xsqlite.model;

import static com.zaltedor.ggg.activity.MainHost.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DbBatchOperator;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.MyData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The models' queries on real rows. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
	private static final String TEAM = "7", ME = "101", OTHER = "102";
	/**
	 * One day in seconds. Every time in this test is in seconds, and a repeat's day_interval of
	 * DAY makes it daily.
	 */
	private static final long DAY = 86400;

	@Before
	public void openDb() {
		new GroupDB(RuntimeEnvironment.getApplication());
	}

	/**
	 * kv holds column and value in turn; the result is what add returns, which the alert test uses
	 * as the row id.
	 */
	private static long add(BaseModel m, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			m.setData((String) kv[i], kv[i + 1]);
		}
		return m.add();
	}

	/** A task of ME with its schedule and membership; a daily repeat from startSec when repeat. */
	private static void task(String id, String project, String position, long startSec,
			boolean repeat) {
		add(new MTask(TEAM), "uid", id, "name", "task " + id, "team_id", TEAM, "user_id", ME,
				"rank", 2, "privacy", 6728, "project_id", project, "position_id", position);
		add(new MSchedule(TEAM), "uid", "s" + id, "task_id", id, "team_id", TEAM, "user_id", ME,
				"start_at", startSec, "end_at", startSec + 3600, "is_all_day", 0,
				"is_repeat", repeat ? 1 : 0);
		add(new MTaskUserMap(TEAM), "uid", "m" + id, "task_id", id, "team_id", TEAM,
				"user_id", ME, "role", Access.ROLE_BASE_ADMIN, "status", 0, "sequence", 1);
		if (repeat) {
			// The repeat starts at the beginning of the start day, and repeat_end "0" leaves it
			// open, so a repeating task occurs every day from startSec onwards.
			long day = MyData.getDayBeginInSecFromSec(startSec);
			add(new MScheduleRepeat(TEAM), "uid", "r" + id, "schedule_id", "s" + id,
					"task_id", id, "team_id", TEAM, "repeat_start", day, "repeat_end", "0",
					"repeat_start_day", day, "day_interval", DAY);
		}
	}

	private static void check(String id, long startSec) {
		// The check uid joins c, the task id and the start time, so each occurrence gets its own
		// row; status 1 marks it done.
		add(new MScheduleCheck(TEAM), "uid", "c" + id + startSec, "schedule_id", "s" + id,
				"task_id", id, "team_id", TEAM, "user_id", ME, "start_at", startSec,
				"status", 1, "score", 0, "role", Access.ROLE_BASE_ADMIN);
	}

	/** Task uid to the start_at values of its rows; asserts the headers are there. */
	private static Map<String, Set<String>> starts(ArrayList<Map<String, String>> list) {
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		int headers = 0;
		for (Map<String, String> row : list) {
			// Rows with is_date 1 are day headers, not tasks; at least one must be present.
			if ("1".equals(row.get("is_date"))) {
				headers++;
				continue;
			}
			if (!result.containsKey(row.get("uid"))) {
				result.put(row.get("uid"), new HashSet<String>());
			}
			result.get(row.get("uid")).add(row.get("start_at"));
		}
		assertTrue("day headers", headers > 0);
		return result;
	}

	@Test
	public void timelinesOfPositionProjectAndMember() {
		// a repeats daily from three days ago, b is a single task yesterday, and c is a single
		// task today in another project and position.
		long today9 = MyData.getDayBeginInSec() + 9 * 3600;
		task("a", "p1", "o1", today9 - 3 * DAY, true);
		task("b", "p1", "o1", today9 - DAY, false);
		task("c", "p2", "o2", today9, false);

		Map<String, Set<String>> pos = starts(new MPosition(TEAM)
				.selectTaskListInPosition(TEAM, ME, "o1", 0, false));
		assertEquals(2, pos.size());
		// Position o1 holds a and b. a's repeat gives it at least three start times, including two
		// days ago; b has its one.
		assertTrue(pos.get("a").size() >= 3);
		assertTrue(pos.get("a").contains("" + (today9 - 2 * DAY)));
		assertEquals(1, pos.get("b").size());

		Map<String, Set<String>> project = starts(new MProject(TEAM)
				.selectTaskListInProject(TEAM, ME, "p2", 0, false));
		assertEquals(1, project.size());
		assertTrue(project.containsKey("c"));

		Map<String, Set<String>> member = starts(new MTaskUserMap(TEAM)
				.selectTaskListInUser(TEAM, ME, 0, false));
		// The member timeline lists all three tasks of ME, with the same occurrences of a as the
		// position view. OTHER has no tasks, so any rows it gets carry no uid.
		assertEquals(pos.get("a"), member.get("a"));
		assertEquals(3, member.size());
		for (Map<String, String> row : new MTaskUserMap(TEAM).selectTaskListInUser(TEAM, OTHER, 0,
				false)) {
			assertNull(row.get("uid"));
		}

		check("b", today9 - DAY);
		Map<String, String> info = new MProject(TEAM).selectTaskListInfoByProject(TEAM, "p1", 0,
				false);
		// Project p1 holds a and b; checking b's single occurrence makes final_check_num 1.
		assertEquals("2", info.get("task_num"));
		assertEquals("1", info.get("final_check_num"));
	}

	@Test
	public void membersProjectsAndSpaces() {
		task("a", "p1", "", MyData.getDayBeginInSec(), false);
		add(new MTaskUserMap(TEAM), "uid", "mo", "task_id", "a", "team_id", TEAM,
				"user_id", OTHER, "role", Access.ROLE_BASE_PARTICIPANT, "status", 0, "sequence", 2);
		MUser user = new MUser();
		user.setData("user_id", OTHER).setData("nickname", "旧名").setData("avatar", "x");
		// addOrReplace on the same user_id replaces the row, so the member lists show the second
		// nickname.
		user.addOrReplace();
		user.setData("user_id", OTHER).setData("nickname", "新名").setData("avatar", "y");
		user.addOrReplace();

		ArrayList<Map<String, String>> members = new MTaskUserMap(TEAM).getFullUserList("a",
				Access.ROLE_BASE_PARTICIPANT, false);
		assertEquals(1, members.size());
		assertEquals(OTHER, members.get(0).get("user_id"));
		assertEquals("新名", members.get(0).get("nickname"));

		add(new MTeam(), "id", TEAM, "name", "团队", "type", 11, "status", 0, "user_id", ME);
		add(new MTeam(), "id", "8", "name", "私人", "type", 1, "status", 0, "user_id", ME);
		for (String team : new String[] { TEAM, "8" }) {
			add(new MTeamUserMap(team), "uid", "tu" + team, "team_id", team, "user_id", ME,
					"role", Access.ROLE_BASE_ADMIN, "status", 0, "sequence", 1);
		}
		add(new MTeamUserMap(TEAM), "uid", "tuo", "team_id", TEAM, "user_id", OTHER,
				"role", Access.ROLE_BASE_MEMBER, "status", 0, "sequence", 2);
		// Only the type 11 team is listed as a public space; ME's type 1 team is left out.
		ArrayList<Map<String, String>> spaces = new MTeam().getAllPublicSpace(ME, false);
		assertEquals(1, spaces.size());
		assertEquals("团队", spaces.get(0).get("name"));
		ArrayList<Map<String, String>> teamMembers = new MTeamUserMap("8").getFullUserList(TEAM,
				false);
		// Team 7 has ME and OTHER; the second entry, with sequence 2, is OTHER with the replaced
		// nickname.
		assertEquals(2, teamMembers.size());
		assertEquals("新名", teamMembers.get(1).get("nickname"));

		long when = MyData.getDayBeginInSec();
		check("a", when);
		ArrayList<Map<String, String>> status = new MScheduleCheck(TEAM)
				.selectTaskUserCheckStatus("a", "sa", 0, when, false);
		// One row per member of a: ME's checked row comes first with its check uid, then OTHER's
		// row, which has no check and so a null uid.
		assertEquals(2, status.size());
		assertEquals("1", status.get(0).get("status"));
		assertEquals("c" + "a" + when, status.get(0).get("uid"));
		assertNull(status.get(1).get("uid"));

		add(new MProject(TEAM), "uid", "p1", "name", "甲", "team_id", TEAM, "user_id", ME,
				"status", 0);
		add(new MProject(TEAM), "uid", "p2", "name", "乙", "team_id", TEAM, "user_id", ME,
				"status", 0);
		add(new MProject(TEAM), "uid", "p3", "name", "丙", "team_id", TEAM, "user_id", ME,
				"status", 1);
		add(new MProjectUserMap(TEAM), "uid", "pu", "project_id", "p2", "team_id", TEAM,
				"user_id", ME, "sequence", 5);
		ArrayList<Map<String, String>> projects = new MProject(TEAM)
				.selectProjectListWithSequence(TEAM, ME, 0, false);
		// p3 has status 1 and is left out; p2, which has a sequence row for ME, comes first.
		assertEquals(2, projects.size());
		assertEquals("p2", projects.get(0).get("uid"));

	}

	@Test
	public void alertRowIdIsTheOneAddReturned() {
		MScheduleAlert alert = new MScheduleAlert(TEAM);
		add(alert, "uid", "x", "schedule_id", "s1", "task_id", "t1", "team_id", TEAM,
				"user_id", OTHER, "alert_time", 0);
		long rowId = add(alert, "uid", "y", "schedule_id", "s1", "task_id", "t1",
				"team_id", TEAM, "user_id", ME, "alert_time", 300);
		// Of the two alerts on s1 only ME's is found, and its rowid is the id that add returned; a
		// schedule with no alert gives null.
		Map<String, String> found = new MScheduleAlert(TEAM).findAlertWithRowId("s1", ME, false);
		assertEquals("" + rowId, found.get("rowid"));
		assertEquals("300", found.get("alert_time"));
		assertNull(new MScheduleAlert(TEAM).findAlertWithRowId("s2", ME, false));
	}

	@Test
	public void boardsOnADayAndAMonth() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// A fixed time keeps the day and month bounds the same on every run.
		c.set(2024, Calendar.MARCH, 10, 10, 0);
		long d10 = c.getTimeInMillis() / 1000;
		// r repeats daily from 10:00 the day before; n is a single task two hours after d10. r's
		// occurrences at d10 and one day later are checked.
		task("r", "", "", d10 - DAY, true);
		task("n", "", "", d10 + 2 * 3600, false);
		check("r", d10);
		check("r", d10 + DAY);

		// The day board leaves the checked occurrence out and keeps the unchecked one.
		MTask mTask = new MTask(TEAM);
		long day = MyData.getDayBeginInSecFromSec(d10);
		// On d10's day the checked r is left out and only n remains; two days on, r's unchecked
		// occurrence shows.
		Set<String> on10 = boardStarts(mTask.getTaskByTimeInFd(TEAM, ME, day, day + DAY, false));
		assertEquals(1, on10.size());
		assertTrue(on10.contains("n" + (d10 + 2 * 3600)));
		Set<String> on12 = boardStarts(mTask.getTaskByTimeInFd(TEAM, ME, day + 2 * DAY,
				day + 3 * DAY, false));
		assertEquals(1, on12.size());
		assertTrue(on12.contains("r" + (d10 + 2 * DAY)));

		// The month's timeline has every occurrence, each with its own check state.
		long month = MyData.getMonthBeginInSecFromSec(d10);
		ArrayList<Map<String, String>> timeline = mTask.getTimelineTasks(TEAM, ME, month,
				MyData.getNextMonthBeginInSecFromSec(month), -1, false);
		Map<String, Set<String>> rows = starts(timeline);
		assertTrue(rows.get("r").contains("" + d10));
		// The month timeline holds r at least from d10 to five days on, and the loop checks that
		// check_status is 1 for exactly the two checked starts.
		assertTrue(rows.get("r").contains("" + (d10 + 5 * DAY)));
		assertEquals(1, rows.get("n").size());
		for (Map<String, String> row : timeline) {
			if ("r".equals(row.get("uid"))) {
				long start = Long.parseLong(row.get("start_at"));
				boolean checked = start == d10 || start == d10 + DAY;
				assertEquals(row.toString(), checked, "1".equals(row.get("check_status")));
			}
		}
	}

	private static Set<String> boardStarts(ArrayList<ArrayList> board) {
		// The board has four lists, and the day's tasks are in the second; each entry is keyed by
		// uid plus start_at.
		assertEquals(4, board.size());
		Set<String> result = new HashSet<String>();
		for (Object row : board.get(1)) {
			Map<?, ?> map = (Map<?, ?>) row;
			result.add("" + map.get("uid") + map.get("start_at"));
		}
		return result;
	}

	@Test
	public void delTaskLeavesNoRowOfTheTask() {
		long when = MyData.getDayBeginInSec();
		for (String id : new String[] { "gone", "kept" }) {
			task(id, "p", "o", when, true);
			check(id, when);
			add(new MScheduleAlert(TEAM), "uid", "al" + id, "schedule_id", "s" + id,
					"task_id", id, "team_id", TEAM, "user_id", ME, "alert_time", 0);
			add(new MTaskTagMap(TEAM), "uid", "tg" + id, "task_id", id, "tag_name", "标签",
					"team_id", TEAM);
			add(new MAttachedTask(TEAM), "uid", "at" + id, "task_id", id, "team_id", TEAM,
					"name", "子任务", "sequence", 1);
			add(new MAttachedTaskCheck(TEAM), "uid", "ac" + id, "task_id", id,
					"child_task_id", "at" + id, "team_id", TEAM, "user_id", ME, "status", 1);
			add(new MAttachedContent(TEAM), "uid", "co" + id, "task_id", id, "team_id", TEAM,
					"user_id", ME, "type", 2, "content", "备注");
		}
		// Each pair names a table and the column that holds the task uid.
		String[][] tables = { { "task", "uid" }, { "schedule", "task_id" },
				{ "schedule_repeat", "task_id" }, { "schedule_alert", "task_id" },
				{ "schedule_check", "task_id" }, { "task_user_map", "task_id" },
				{ "task_tag_map", "task_id" }, { "attached_task", "task_id" },
				{ "attached_task_check", "task_id" }, { "attached_content", "task_id" } };
		// Deleting gone must clear its rows from every table, while kept, built the same way,
		// keeps exactly one row in each.
		new DbBatchOperator().delTask(Long.parseLong(TEAM), "gone", false);
		for (String[] t : tables) {
			assertEquals(t[0], 0, count("select * from " + t[0] + " where " + t[1] + "=?", "gone"));
			assertEquals(t[0], 1, count("select * from " + t[0] + " where " + t[1] + "=?", "kept"));
		}
	}
}
