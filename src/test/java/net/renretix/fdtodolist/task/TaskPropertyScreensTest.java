/*
 * Opens each task property screen with the extras its bar would send, drives it the way a user
 * would, hands the result intent to a freshly initialised bar, and checks the database rows the
 * bar wrote through query. setUp opens the database, sets the current user, runs AsyncTask
 * background work inline and seeds one task and its schedule. The helpers share one pattern: open
 * builds and sets up the screen, click and clickIn press views and then drain the main looper, and
 * result asserts RESULT_OK before returning the screen's intent. Every helper idles the main
 * looper after acting, so answers posted back by the models are in place before the next
 * assertion.
 */
package net.renretix.fdtodolist.task;

import static com.zaltedor.ggg.activity.MainHost.parceled;
import static com.zaltedor.ggg.activity.MainHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.MyData;

import com.zaltedor.ggg.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.renretix.fdtodolist.task.data.ParcelableMember;
import net.renretix.fdtodolist.task.data.ParcelableTag;
import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.propertywidget.CWTaskAlertBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskBaseBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskMemberBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskPositionBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskProjectBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskRemarkBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskSubtaskBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskTagBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskTimeBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskWeightBar;
import net.renretix.fdtodolist.util.Repeat;
import net.renretix.fdtodolist.util.SerializableMap;
import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Each property screen is started with the extras EzAcTask sends for its bar, and its result is
 * handed to the bar as EzAcTask's onActivityResult does; for a stored task (View mode) the bar
 * writes the change to the database at once.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskPropertyScreensTest {

	/**
	 * These ids appear both in the seeded rows and in the maps given to TaskData, and they must
	 * match for a bar's writes to reach the seeded rows.
	 */
	private static final String TEAM = "5";
	private static final String ME = "7";
	private static final String TASK = "t1";
	private static final String SCHEDULE = "s1";
	/** Monday 10 March 2031, 09:00. */
	private long start;

	@Before
	public void setUp() {
		// Created before any call to row, which writes through GroupDB.getInstance().
		new GroupDB(RuntimeEnvironment.getApplication());
		// ME is the current user and also the user_id on the seeded rows, so the stored task
		// counts as the viewer's own.
		DUserInfo.getInstance().set(DUserInfo.ID, ME);
		// the models' background queries run at once; their answers wait on the main looper
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable r) {
				r.run();
			}
		});
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so start is exactly 09:00:00.000 local time
		// and start / 1000 has no remainder.
		c.clear();
		c.set(2031, Calendar.MARCH, 10, 9, 0);
		start = c.getTimeInMillis();
		row("task", "uid", TASK, "team_id", TEAM, "user_id", ME, "name", "写周报", "rank", "2", "weight", "10",
				"project_id", "", "position_id", "");
		// Times are stored in seconds: start_at is 09:00, end_at is one hour later, the schedule
		// is timed rather than all-day, and it does not repeat.
		row("schedule", "uid", SCHEDULE, "task_id", TASK, "team_id", TEAM, "user_id", ME, "start_at", "" + start / 1000,
				"end_at", "" + (start / 1000 + 3600), "is_all_day", "0", "is_repeat", "0");
	}

	// ---------------------------------------------------------------- helpers

	private static void row(String table, String... kv) {
		// kv alternates column and value, so an odd length fails on kv[i + 1]. Every value is
		// stored as a string.
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			cv.put(kv[i], kv[i + 1]);
		}
		// SQLiteDatabase.insert returns -1 on failure instead of throwing, so a bad seed row shows
		// up only in later assertions.
		GroupDB.getInstance().getRawDb().insert(table, null, cv);
	}

	private static Map<String, String> map(String... kv) {
		// If a key appears twice, the later value wins.
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** The stored task as EzAcTask loads it in View mode, its owner looking at it. */
	private TaskData storedTask(int spaceType) {
		// Holds the same values as the rows seeded in setUp, so what the bar shows matches what is
		// stored.
		Map<String, String> task = map("uid", TASK, "team_id", TEAM, "user_id", ME, "name", "写周报", "rank", "2",
				"weight", "10", "project_id", "", "position_id", "");
		Map<String, String> schedule = map("uid", SCHEDULE, "task_id", TASK, "team_id", TEAM, "start_at",
				"" + start / 1000, "end_at", "" + (start / 1000 + 3600), "is_all_day", "0", "is_repeat", "0");
		return new TaskData(TkEmOpenMode.View, Access.ROLE_BASE_ADMIN, spaceType, task, schedule, null,
				map("status", "0"));
	}

	private static <B extends CWTaskBaseBar> B bar(B bar, TaskData data) {
		// init can start model queries whose answers are posted to the main looper, and idling
		// lets them land before the bar is used.
		bar.init(data);
		ShadowLooper.idleMainLooper();
		return bar;
	}

	private static <T extends Activity> T open(Class<T> cls, Bundle b) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		i.putExtras(b);
		// setup() takes the activity through create, start and resume, and the idle that follows
		// runs whatever those steps posted.
		T a = Robolectric.buildActivity(cls, parceled(i)).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The screen closed with RESULT_OK; its result intent. */
	private static Intent result(Activity a) {
		// Fails unless the screen has finished with RESULT_OK. A cancelled screen therefore fails
		// here rather than returning null.
		ShadowActivity s = shadowOf(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		return parceled(s.getResultIntent());
	}

	/** The dialog the screen showed last. */
	private static DialogFragment dialog(FragmentActivity a) {
		ShadowLooper.idleMainLooper();
		// Looks up the fragment added under the empty tag. If none exists, the null passes the
		// cast and fails at its first use.
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("");
	}

	private static void clickIn(DialogFragment f, int id) {
		f.getDialog().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Turns a spinner of a date / time picker as a user does (year 0, month 1, day 2, hour 3). */
	private static void turn(View picker, int spinner, int value) throws Exception {
		// The child index picks the spinner, and each spinner is assumed to be a NumberPicker.
		NumberPicker p = (NumberPicker) ((ViewGroup) picker).getChildAt(spinner);
		// The value is set through the private setValueInternal with true as the notify flag, so
		// listeners hear the change as they would from a user's turn.
		Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		m.setAccessible(true);
		m.invoke(p, value, true);
	}

	/** Taps the list row whose field key is value (rows after the list's header count too). */
	private static void tapRow(Activity a, String key, String value) {
		ListView lv = (ListView) a.findViewById(R.id.list);
		ListAdapter ad = lv.getAdapter();
		// Positions include header rows. Those rows are skipped because their items are not Maps,
		// while the index still counts them for the click.
		for (int i = 0; i < ad.getCount(); i++) {
			Object item = ad.getItem(i);
			if (item instanceof Map && value.equals(((Map<?, ?>) item).get(key))) {
				// A fresh row view is built for the click, and the position doubles as the id.
				lv.performItemClick(ad.getView(i, null, lv), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + value);
	}

	private static Bundle timeExtras(Map<String, String> schedule, int openMode, int spaceType) {
		Bundle b = new Bundle();
		SerializableMap s = new SerializableMap();
		s.setMap(schedule);
		b.putSerializable("schedule_data", s);
		// repeat_data is always sent, even when the map is empty.
		b.putSerializable("repeat_data", new SerializableMap());
		b.putInt("open_mode", openMode);
		b.putInt("space_type", spaceType);
		return b;
	}

	private static Map<String, String> scheduleOf(Intent data) {
		return ((SerializableMap) data.getSerializableExtra("schedule_data")).getMap();
	}

	private static Map<String, String> repeatOf(Intent data) {
		SerializableMap s = (SerializableMap) data.getSerializableExtra("repeat_data");
		// Returns null when the screen sent back no repeat_data.
		return s == null ? null : s.getMap();
	}

	// ---------------------------------------------------------------- time, repeat, alert

	@Test
	public void timeTakesADayAndAnHourThenAllDay() throws Exception {
		TaskData data = storedTask(1);
		CWTaskTimeBar timeBar = bar(new CWTaskTimeBar(RuntimeEnvironment.getApplication()), data);

		// Open mode 1 with space type 1, starting from the schedule the bar loaded.
		EzAcTaskTime a = open(EzAcTaskTime.class, timeExtras(timeBar.getSchedule(), 1, 1));
		View picker = a.findViewById(R.id.timepicker);
		// Day 12 at hour 15 moves the start from Monday 10 March 09:00 to Wednesday 12 March
		// 15:00.
		turn(picker, 2, 12);
		turn(picker, 3, 15);
		click(a, R.id.bt_positive);
		Intent r = result(a);
		timeBar.setSchedule(scheduleOf(r), repeatOf(r));
		// 2 days and 6 hours after start. The end keeps the one-hour length, and the View-mode bar
		// has already written both values to the row.
		long begin = start / 1000 + 2 * 86400 + 6 * 3600;
		assertEquals(begin + "," + (begin + 3600) + ",0",
				query("select start_at||','||end_at||','||is_all_day from schedule where uid=?", SCHEDULE));

		a = open(EzAcTaskTime.class, timeExtras(timeBar.getSchedule(), 1, 1));
		// All-day switched on. The expected bounds come from the MyData helpers applied to the
		// previous begin and end.
		click(a, R.id.ez_tasktime_cb_allday);
		click(a, R.id.bt_positive);
		r = result(a);
		timeBar.setSchedule(scheduleOf(r), repeatOf(r));
		assertEquals(MyData.getAllDayEventStartInSec(begin * 1000) + "," + MyData.getAllDayEventEndInSec((begin + 3600) * 1000)
				+ ",1", query("select start_at||','||end_at||','||is_all_day from schedule where uid=?", SCHEDULE));
	}

	@Test
	public void repeatWeeklyOnTwoDaysUntilADateThenMonthly() throws Exception {
		Map<String, String> schedule = map("start_at", "" + start / 1000, "end_at", "" + (start / 1000 + 3600),
				"is_all_day", "0", "is_repeat", "0");
		// Open mode 0 with space type 11 and an unsaved schedule, so nothing here touches the
		// database.
		EzAcTaskTime time = open(EzAcTaskTime.class, timeExtras(schedule, 0, 11));
		click(time, R.id.ez_tasktime_lc_repeat);
		// The repeat row starts its screen for a result, and the captured intent supplies that
		// screen's extras.
		Intent toRepeat = shadowOf(time).getNextStartedActivityForResult().intent;

		EzAcTaskRepeat a = open(EzAcTaskRepeat.class, toRepeat.getExtras());
		click(a, R.id.ez_taskrepeat_lbt_mode_week);
		DialogFragment week = dialog(a);
		assertTrue(week.getDialog().findViewById(R.id.mon).isSelected()); // the start's weekday
		// Wednesday is added to the preselected Monday.
		clickIn(week, R.id.wed);
		clickIn(week, R.id.bt_positive);
		click(a, R.id.ez_taskrepeat_lbt_end_date);
		DialogFragment date = dialog(a);
		turn(date.getDialog().findViewById(R.id.datePicker), 2, 20); // 20 May, two months on
		clickIn(date, R.id.bt_positive);
		click(a, R.id.bt_positive);

		// Delivers the repeat screen's result back to the time screen, as the framework would.
		shadowOf(time).receiveResult(toRepeat, Activity.RESULT_OK, result(a));
		click(time, R.id.bt_positive);
		Intent r = result(time);
		Map<String, String> repeat = repeatOf(r);
		assertEquals("0204000", repeat.get("weekday"));
		// 604800 = 7 × 86400, one week in seconds.
		assertEquals("604800", repeat.get("week_interval"));
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(start);
		end.set(Calendar.MONTH, Calendar.MAY);
		end.set(Calendar.DAY_OF_MONTH, 20);
		// repeat_end is the end of 20 May, in seconds, in the start's year.
		assertEquals("" + MyData.getDayEndInSec(end.getTimeInMillis()), repeat.get("repeat_end"));

		// A New-mode bar is used to check only the displayed description, since it stores nothing.
		TaskData data = new TaskData(TkEmOpenMode.New, Access.ROLE_BASE_ADMIN, 11, map("team_id", TEAM),
				schedule, null, null);
		CWTaskTimeBar timeBar = bar(new CWTaskTimeBar(RuntimeEnvironment.getApplication()), data);
		timeBar.setSchedule(scheduleOf(r), repeat);
		timeBar.updateDisplay();
		assertEquals(Repeat.getRepeatDescribe(repeat, time),
				((TextView) timeBar.findViewById(R.id.timebar_tv_repeat)).getText().toString());

		// opened again on the stored repeat, its end stays
		Bundle stored = toRepeat.getExtras();
		SerializableMap storedRepeat = new SerializableMap();
		storedRepeat.setMap(repeat);
		// Reopening with the stored repeat under Key_RepeatData checks that the saved end date is
		// not reset.
		stored.putSerializable(EzAcTaskRepeat.Key_RepeatData, storedRepeat);
		a = open(EzAcTaskRepeat.class, stored);
		click(a, R.id.bt_positive);
		assertEquals(repeat.get("repeat_end"), repeatOf(result(a)).get("repeat_end"));

		// The original extras carry no repeat map, so the monthly mode starts from defaults.
		a = open(EzAcTaskRepeat.class, toRepeat.getExtras());
		click(a, R.id.ez_taskrepeat_lbt_mode_month);
		click(a, R.id.bt_positive);
		repeat = repeatOf(result(a));
		assertEquals(2, Repeat.getRepeatMode(repeat));
		assertEquals("1", repeat.get("month_interval"));
		// The monthly day is taken from the start date, 10 March.
		assertEquals("10", repeat.get("day"));
		end.setTimeInMillis(start);
		// When no end date is chosen, the default end is the close of the day six months after the
		// start, 10 September.
		end.add(Calendar.MONTH, 6);
		assertEquals("" + MyData.getDayEndInSec(end.getTimeInMillis()), repeat.get("repeat_end"));
	}

	@Test
	public void alertTakesAPresetThenACustomTime() throws Exception {
		TaskData data = storedTask(11);
		CWTaskAlertBar alertBar = bar(new CWTaskAlertBar(RuntimeEnvironment.getApplication()), data);
		Bundle b = new Bundle();
		// The start is passed in seconds, the unit stored in the schedule.
		b.putLong("start_at", start / 1000);
		b.putInt("is_all_day", 0);
		b.putLong("alert_time", alertBar.getAlertTime());

		EzAcTaskAlert a = open(EzAcTaskAlert.class, b);
		// The preset's value goes straight into schedule_alert for this schedule and user.
		click(a, R.id.ez_taskalert_lbt_notallday_3);
		alertBar.setAlertTime(result(a).getLongExtra("alert_time", 0));
		assertEquals("600", query("select alert_time from schedule_alert where schedule_id=? and user_id=?", SCHEDULE, ME));

		b.putLong("alert_time", alertBar.getAlertTime());
		a = open(EzAcTaskAlert.class, b);
		click(a, R.id.ez_taskalert_lbt_notallday_8);
		DialogFragment picker = dialog(a);
		turn(picker.getDialog().findViewById(R.id.timepicker), 3, 8); // an hour before the start
		clickIn(picker, R.id.bt_positive);
		alertBar.setAlertTime(result(a).getLongExtra("alert_time", 0));
		// Hour spinner 8 against a 09:00 start gives start - 3600 seconds, stored as an absolute
		// time.
		assertEquals("" + (start / 1000 - 3600),
				query("select alert_time from schedule_alert where schedule_id=? and user_id=?", SCHEDULE, ME));
	}

	// ---------------------------------------------------------------- tags, subtasks, members

	private static Bundle tagExtras(CWTaskTagBar tagBar) {
		Bundle b = new Bundle();
		b.putString("team_id", TEAM);
		b.putParcelableArrayList("tags", tagBar.getParcelableTags());
		return b;
	}

	@Test
	public void tagsSaveANewTagAndRefuseASixth() {
		String[] names = { "工作", "家庭", "学习", "旅行", "健康", "阅读" };
		for (String n : names) {
			// Six tags are seeded in the team, one more than the limit checked below.
			row("tag", "uid", "tag-" + n, "team_id", TEAM, "user_id", ME, "name", n);
		}
		CWTaskTagBar tagBar = bar(new CWTaskTagBar(RuntimeEnvironment.getApplication()), storedTask(11));

		EzAcTaskTag a = open(EzAcTaskTag.class, tagExtras(tagBar));
		tapRow(a, "name", "工作");
		ViewGroup tags = (ViewGroup) a.findViewById(R.id.tags);
		((EditText) tags.getChildAt(tags.getChildCount() - 1)).setText("周报"); // typed, not yet a tag
		click(a, R.id.bt_positive);
		ArrayList<Parcelable> got = result(a).getParcelableArrayListExtra("tags");
		tagBar.setTagsWithParcelableData(got);
		// Text typed but not yet turned into a tag becomes a new tag on confirm and is stored once
		// in the team.
		assertEquals("1", query("select count(*) from tag where team_id=? and name='周报'", TEAM));
		// The task maps to both the tapped tag and the typed one.
		assertEquals("周报,工作", query("select tag_name from task_tag_map where task_id=? order by tag_name", TASK));

		// Five tags are preselected, so the next tap would make six. Their shared uid "1" does not
		// affect the count.
		ArrayList<Parcelable> five = new ArrayList<Parcelable>();
		for (int i = 0; i < 5; i++) {
			ParcelableTag t = new ParcelableTag();
			t.setData(map("uid", "1", "name", names[i]));
			five.add(t);
		}
		Bundle b = new Bundle();
		b.putString("team_id", TEAM);
		b.putParcelableArrayList("tags", five);
		a = open(EzAcTaskTag.class, b);
		tapRow(a, "name", "阅读");
		// The toast message reports the limit of 5, and the tapped tag is not added.
		assertEquals(a.getString(R.string.tip_tag_maxnum_reached, 5), ShadowToast.getTextOfLatestToast());
		click(a, R.id.bt_positive);
		assertEquals(5, result(a).getParcelableArrayListExtra("tags").size());
	}

	@Test
	public void subtasksAddTwoAndMoveOne() throws Exception {
		Bundle b = new Bundle();
		b.putString("task_id", TASK);
		b.putString("team_id", TEAM);
		// In View mode each added subtask is written to attached_task at once.
		b.putInt("openmode", TkEmOpenMode.View.getMode());
		b.putParcelableArrayList("subtask", new ArrayList<Parcelable>());
		b.putParcelableArrayList("subtaskcheck", new ArrayList<Parcelable>());
		EzAcTaskSubt a = open(EzAcTaskSubt.class, b);

		com.mobeta.android.dslv.DragSortListView list = (com.mobeta.android.dslv.DragSortListView) a
				.findViewById(R.id.list);
		// The adapter's last position is the footer row that holds the input box and the add
		// button.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		for (String name : new String[] { "买菜", "做饭" }) {
			((EditText) footer.findViewById(R.id.et_content)).setText(name);
			footer.findViewById(R.id.ibt_add).performClick();
		}
		assertEquals("买菜,做饭", query("select name from attached_task where task_id=? order by sequence", TASK));
		// Dragging the second item to the top rewrites sequence, so the stored order follows the
		// list.
		list.moveItem(1, 0);
		assertEquals("做饭,买菜", query("select name from attached_task where task_id=? order by sequence", TASK));

		click(a, R.id.back);
		Intent r = result(a);
		// A New-mode bar checks only that the result lists keep the new order.
		CWTaskSubtaskBar subtaskBar = bar(new CWTaskSubtaskBar(RuntimeEnvironment.getApplication()),
				new TaskData(TkEmOpenMode.New, Access.ROLE_BASE_ADMIN, 11, map("team_id", TEAM), null, null, null));
		subtaskBar.setSubTasksWithParcelableData(r.<Parcelable> getParcelableArrayListExtra("subtask"));
		subtaskBar.setSubTaskChecksWithParcelableData(r.<Parcelable> getParcelableArrayListExtra("subtaskcheck"));
		assertEquals("做饭", subtaskBar.getSubTasks().get(0).get("name"));
		assertEquals("买菜", subtaskBar.getSubTasks().get(1).get("name"));
	}

	@Test
	public void membersChooseTwo() {
		String[][] users = { { ME, "我" }, { "8", "小王" }, { "9", "小李" }, { "10", "小张" } };
		for (String[] u : users) {
			row("user", "user_id", u[0], "nickname", u[1]);
			// Every user, the owner included, is a member of the team.
			row("team_user_map", "uid", "m" + u[0], "team_id", TEAM, "user_id", u[0], "role", "56", "sequence", u[0]);
		}
		CWTaskMemberBar memberBar = bar(new CWTaskMemberBar(RuntimeEnvironment.getApplication()), storedTask(11));
		Bundle b = new Bundle();
		b.putString("team_id", TEAM);
		b.putParcelableArrayList("members", memberBar.getParcelableMembers());
		b.putString("owner", ME);

		EzAcTaskMemberset a = open(EzAcTaskMemberset.class, b);
		assertEquals(3, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount()); // the owner is left out
		tapRow(a, "user_id", "8");
		tapRow(a, "user_id", "9");
		click(a, R.id.bt_positive);
		ArrayList<Parcelable> got = result(a).getParcelableArrayListExtra("members");
		// The order of the result follows the taps: user 8 comes first.
		assertEquals("小王", ((ParcelableMember) got.get(0)).getData().get("nickname"));
		memberBar.setMembersWithParcelableData(got);
		// Members chosen here are stored with the participant role.
		assertEquals("8:" + Access.ROLE_BASE_PARTICIPANT + ",9:" + Access.ROLE_BASE_PARTICIPANT,
				query("select user_id||':'||role from task_user_map where task_id=? order by user_id", TASK));
	}

	// ---------------------------------------------------------------- weight, remark, project, position

	@Test
	public void weightStepsUpAndDown() {
		CWTaskWeightBar weightBar = bar(new CWTaskWeightBar(RuntimeEnvironment.getApplication()), storedTask(11));
		Bundle b = new Bundle();
		// The stored weight is 10.
		b.putInt("weight", weightBar.getTaskWeight());
		EzAcTaskWeight a = open(EzAcTaskWeight.class, b);
		click(a, R.id.ibt_addweight);
		click(a, R.id.ibt_addweight);
		click(a, R.id.ibt_minusweight);
		// Two steps up and one down is a net single step: stored 10 becomes 15, which the screen
		// shows as 1.5.
		assertEquals("1.5", ((TextView) a.findViewById(R.id.tv_taskweight)).getText().toString());
		click(a, R.id.bt_positive);
		weightBar.setTaskWeight(result(a).getIntExtra("weight", 0));
		assertEquals("15", query("select weight from task where uid=?", TASK));
	}

	@Test
	public void remarkEmptiedIsDeleted() {
		// Type 2 is the type this remark screen is opened with.
		row("attached_content", "uid", "r1", "task_id", TASK, "team_id", TEAM, "user_id", ME, "type", "2", "content",
				"带上电脑");
		CWTaskRemarkBar remarkBar = bar(new CWTaskRemarkBar(RuntimeEnvironment.getApplication()), storedTask(11));
		Bundle b = new Bundle();
		b.putString("uid", remarkBar.getRemark().get("uid"));
		b.putString("content", remarkBar.getRemark().get("content"));
		b.putInt("type", 2);

		EzAcTaskRemarkReview a = open(EzAcTaskRemarkReview.class, b);
		assertEquals("带上电脑", ((TextView) a.findViewById(R.id.tv_content)).getText().toString());
		((EditText) a.findViewById(R.id.tv_content)).setText("  ");
		click(a, R.id.bt_positive);
		Intent r = result(a);
		remarkBar.setRemarkData(map("uid", r.getStringExtra("uid"), "content", r.getStringExtra("content")));
		remarkBar.updateDisplay();
		// An emptied remark deletes its row, and the bar hides itself.
		assertEquals("0", query("select count(*) from attached_content where task_id=?", TASK));
		assertEquals(View.GONE, remarkBar.getVisibility());

		// a remark written again is stored anew
		remarkBar.setRemarkData(map("uid", remarkBar.getRemark().get("uid"), "content", "带上充电器"));
		assertEquals("带上充电器", query("select content from attached_content where task_id=?", TASK));
	}

	@Test
	public void projectAndPositionChosenFromTheLists() {
		row("project", "uid", "p1", "team_id", TEAM, "user_id", ME, "name", "年终总结", "status", "0");
		row("project", "uid", "p2", "team_id", TEAM, "user_id", ME, "name", "新品发布", "status", "0");
		row("position", "uid", "l1", "team_id", TEAM, "user_id", ME, "name", "公司");
		TaskData data = storedTask(11);
		data.setTaskAttr("project_id", null); // as synced from the service with none
		data.setTaskAttr("position_id", null);
		CWTaskProjectBar projectBar = bar(new CWTaskProjectBar(RuntimeEnvironment.getApplication()), data);
		CWTaskPositionBar positionBar = bar(new CWTaskPositionBar(RuntimeEnvironment.getApplication()), data);

		Bundle b = new Bundle();
		b.putString("team_id", TEAM);
		EzAcTaskProject p = open(EzAcTaskProject.class, b);
		tapRow(p, "name", "新品发布");
		Intent r = result(p);
		// The result extras carry the chosen project's uid and name, which the bar writes to the
		// task row.
		projectBar.setProjectData(map("uid", r.getStringExtra("selprojectid"), "name", r.getStringExtra("selprojectname")));

		EzAcTaskPosition l = open(EzAcTaskPosition.class, b);
		tapRow(l, "name", "公司");
		r = result(l);
		positionBar.setPositionData(map("uid", r.getStringExtra("positionid"), "name", r.getStringExtra("positionname")));
		// Both columns started null and now hold the chosen ids.
		assertEquals("p2,l1", query("select project_id||','||position_id from task where uid=?", TASK));

		// the header's clear row returns no project
		p = open(EzAcTaskProject.class, b);
		ListView lv = (ListView) p.findViewById(R.id.list);
		// Position 0 is the header, whose clear control ends the screen with no project id.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.clear).performClick();
		assertNull(result(p).getStringExtra("selprojectid"));
	}

	// ---------------------------------------------------------------- member status and rating

	@Test
	public void memberStatusAndRateWriteTheScoreOnlyWhereACheckRowKeepsIt() {
		row("user", "user_id", "8", "nickname", "小王");
		row("user", "user_id", "9", "nickname", "小李");
		// Both users are on the task, and only user 8 has a schedule_check row for this schedule.
		row("task_user_map", "uid", "u8", "task_id", TASK, "team_id", TEAM, "user_id", "8", "role", "448", "sequence", "1");
		row("task_user_map", "uid", "u9", "task_id", TASK, "team_id", TEAM, "user_id", "9", "role", "448", "sequence", "2");
		row("schedule_check", "uid", "c8", "schedule_id", SCHEDULE, "task_id", TASK, "team_id", TEAM, "user_id", "8",
				"status", "1");
		TaskData data = storedTask(11);
		Bundle b = new Bundle();
		b.putString("team_id", data.getSpaceId());
		b.putString("task_id", data.getTaskAttrAsStr("uid"));
		b.putInt("rank", data.getRank());
		b.putInt("role", data.getRole());
		b.putString("schedule_id", data.getScheduleAttrAsStr("uid"));
		b.putInt("is_repeat", data.getScheduleAttrAsInt("is_repeat"));
		b.putLong("start_at", data.getScheduleAttrAsLong("start_at"));

		EzAcTaskMemberstatus a = open(EzAcTaskMemberstatus.class, b);
		ListView lv = (ListView) a.findViewById(R.id.list);
		// One row per task member, in sequence order.
		assertEquals(2, lv.getAdapter().getCount());
		View row8 = lv.getAdapter().getView(0, null, lv);
		// Status 1 on user 8's check row is shown with the done label.
		assertEquals(a.getString(R.string.label_member_check_done),
				((TextView) row8.findViewById(R.id.label)).getText().toString());
		row8.findViewById(R.id.rater).performClick();
		DialogFragment rate = dialog(a);
		// The score_b choice stores 80 on the existing check row.
		rate.getView().findViewById(R.id.score_b).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("80", query("select score from schedule_check where uid='c8'"));
		// 小李 has no check row to keep a score on: no rater is offered
		assertFalse(lv.getAdapter().getView(1, null, lv).findViewById(R.id.rater).isClickable());
	}
}
