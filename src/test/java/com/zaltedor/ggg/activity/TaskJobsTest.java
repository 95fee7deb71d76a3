/*
 * Drives Main under Robolectric through task work, then checks the outcome in the database through
 * query and in lists, dialogs, alarms, services, widget rows and notifications. Each test signs in
 * through the host rule, starts Main and adds tasks with "+", where follow picks up the started
 * task screen and saveTitled waits for its data, types a title and saves. Screens the task screen
 * starts for a result (time, reminder, weight) are built on their own from the recorded intent,
 * and their result intent is handed back with receiveResult. Much of the app's work is
 * asynchronous, so results are awaited with waitUntil rather than read at once.
 */
package com.zaltedor.ggg.activity;

import static com.zaltedor.ggg.activity.MainHost.click;
import static com.zaltedor.ggg.activity.MainHost.content;
import static com.zaltedor.ggg.activity.MainHost.follow;
import static com.zaltedor.ggg.activity.MainHost.menu;
import static com.zaltedor.ggg.activity.MainHost.parceled;
import static com.zaltedor.ggg.activity.MainHost.query;
import static com.zaltedor.ggg.activity.MainHost.rowView;
import static com.zaltedor.ggg.activity.MainHost.rows;
import static com.zaltedor.ggg.activity.MainHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.util.MyData;

import com.zaltedor.ggg.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.renretix.fdtodolist.activity.AcAlertSingle;
import net.renretix.fdtodolist.appwidget.AppWidgetAllSpaceHelper;
import net.renretix.fdtodolist.appwidget.ListRemoteViewsService;
import net.renretix.fdtodolist.fdlist.FgTaskFD;
import net.renretix.fdtodolist.service.CoreService;
import net.renretix.fdtodolist.task.EzAcTask;
import net.renretix.fdtodolist.task.EzAcTaskAlert;
import net.renretix.fdtodolist.task.EzAcTaskTime;
import net.renretix.fdtodolist.task.EzAcTaskWeight;
import net.renretix.fdtodolist.task.data.TkEmProperty;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Tasks from Main: added on the day board, opened and changed, checked on the timeline. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

	/**
	 * As a JUnit rule field, the host is created anew for each test method, and the app, server
	 * and api calls used below all go through it.
	 */
	@Rule
	public final MainHost host = new MainHost();

	/** The task screen once its data has loaded (the wait view gone). */
	static EzAcTask loaded(final EzAcTask task) throws Exception {
		// The task screen hides its emptyview once its data is in; until then its fields and bars
		// are not ready to be used.
		waitUntil("the task's data", () -> task.findViewById(R.id.emptyview).getVisibility() == View.GONE);
		return task;
	}

	/** Types a title in the task screen and saves it; waits until the screen has closed. */
	static void saveTitled(final EzAcTask task, String title) throws Exception {
		// The title is typed only after loading, so the field being written belongs to a screen
		// whose data has already arrived.
		loaded(task);
		((TextView) task.findViewById(R.id.ez_cw_tasktitle_et)).setText(title);
		click(task.getWindow().getDecorView(), R.id.ok);
		// A successful save closes the task screen, so isFinishing is the sign that the OK tap
		// went through.
		waitUntil("the save", () -> task.isFinishing());
	}

	/** A task added with "+" on the day board shown (the user back on the board); its uid. */
	static String addOnBoard(MainHost host, Main main, final String title) throws Exception {
		// "+" belongs to the fragment Main currently shows as its content; follow then takes the
		// task screen Main started.
		click(content(main).getView(), R.id.add);
		saveTitled(follow(main, EzAcTask.class), title);
		host.backToMain();
		// The uid is looked up by name, so each title must be unique within a test; with a
		// repeated title, whichever row the query returns comes back.
		return query("select uid from task where name=?", title);
	}

	/**
	 * Gives a task 12:00 to 13:00 of today, for the tests of today's lists: a task added on
	 * today's board starts at the next full hour, which after 23:00 is the next day.
	 */
	static void atNoonToday(String uid) {
		// Only the hour, minute and second are reset; the milliseconds left over from now are
		// dropped by the division by 1000, so start is exactly 12:00:00 of today in seconds.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		long start = noon.getTimeInMillis() / 1000;
		// The schedule row is changed straight in the database, and end_at is start plus 3600, so
		// the task runs from 12:00 to 13:00.
		GroupDB.getInstance().getRawDb().execSQL("update schedule set start_at=?, end_at=? where task_id=?",
				new Object[] { start, start + 60 * 60, uid });
	}

	/**
	 * Adds a task from the day board, finds it on board 1, opens it again to see its start time,
	 * then flips all-day in the time screen and waits for the change to reach the database.
	 */
	@Test
	public void aTaskAddedOnTheBoardShowsOnItsRankAndOpenedAgainShowsItsTimeWhichChangedIsSaved() throws Exception {
		host.signedIn("li@example.com");
		final Main main = host.startMain();
		click(content(main).getView(), R.id.add);
		saveTitled(follow(main, EzAcTask.class), "写周报");
		host.backToMain();
		// The board shows the day the app put the task on: the next one when the next full hour is past midnight.
		if (!MyData.isTodayInSec(Long.parseLong(query("select start_at from schedule")))) {
			((FgTaskFD) content(main)).changeFdCoreByPull(-1);
			// After the board moves to the other day, settle lets Main catch up before board 1's
			// rows are read.
			MainHost.settle(main);
		}

		final ListView rank1 = (ListView) main.findViewById(R.id.fdcore_list1);
		// Board 1 shows this task only when the task screen saved it with rank 1, which the name
		// check below then confirms.
		waitUntil("the task on board 1", () -> rows(rank1).size() == 1);
		final Map<?, ?> row = rows(rank1).get(0);
		assertEquals("写周报", row.get("name"));

		click(rowView(rank1, "name", "写周报"), R.id.at_fd_level1); // enlarges board 1
		click(rowView(rank1, "name", "写周报"), R.id.at_fd_level1); // opens the task
		EzAcTask task = loaded(follow(main, EzAcTask.class));
		// The big begin-time label must carry some text; its exact value depends on the hour the
		// test runs.
		String shown = ((TextView) task.findViewById(R.id.timebar_tv_begin_big)).getText().toString();
		assertTrue(shown, shown.length() > 0);

		final String uid = (String) row.get("uid");
		// The old is_all_day value is kept so the wait below sees a change whichever value the
		// task started with.
		final String allDay = query("select is_all_day from schedule where task_id=?", uid);
		click(task.findViewById(R.id.timebar), R.id.timebar);
		// The timebar tap starts EzAcTaskTime for a result; Robolectric only records it, so the
		// screen is built from a parceled copy of that intent.
		Intent toTime = shadowOf(task).getNextStartedActivityForResult().intent;
		EzAcTaskTime time = Robolectric.buildActivity(EzAcTaskTime.class, parceled(toTime)).setup().get();
		click(time.getWindow().getDecorView(), R.id.ez_tasktime_cb_allday);
		click(time.getWindow().getDecorView(), R.id.bt_positive);
		// Handing the time screen's result back to the task screen is what triggers the save that
		// the wait then looks for.
		shadowOf(task).receiveResult(toTime, Activity.RESULT_OK, parceled(shadowOf(time).getResultIntent()));
		waitUntil("the saved time", () -> !allDay.equals(query("select is_all_day from schedule where task_id=?", uid)));
	}

	/**
	 * Taps the middle of the empty board 3 to enlarge it, then checks that "+" on the enlarged
	 * board gives the new task rank 3.
	 */
	@Test
	public void aTapOnAnEmptyBoardEnlargesItAndPlusAddsATaskOfItsRank() throws Exception {
		host.signedIn("li@example.com");
		Main main = host.startMain();
		View board = main.findViewById(R.id.fdcore_listboard_3);
		assertTrue(board.getWidth() > 0);
		// Down and up at the same point 50 ms apart make a tap without movement, which the board
		// takes as a click rather than a swipe.
		long t = SystemClock.uptimeMillis();
		float x = board.getWidth() / 2f, y = board.getHeight() / 2f; // inside its list, on no row
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Running the main looper lets the posted handling of the tap finish before the display
		// mode is read.
		ShadowLooper.idleMainLooper();
		assertEquals(3, ((FgTaskFD) content(main)).getDisplayMode()); // the enlarged rank

		click(content(main).getView(), R.id.add);
		saveTitled(follow(main, EzAcTask.class), "整理书架");
		assertEquals("3", query("select rank from task where name=?", "整理书架"));
	}

	@Test
	public void aTaskCheckedOnTheTimelineShowsChecked() throws Exception {
		host.signedIn("li@example.com");
		final Main main = host.startMain();
		click(menu(main, R.id.lbt_timeline).getView(), R.id.add);
		saveTitled(follow(main, EzAcTask.class), "买牛奶");
		host.backToMain();

		final ListView timeline = (ListView) main.findViewById(R.id.fg_timeline_list);
		waitUntil("the task on the timeline", () -> rows(timeline).toString().contains("买牛奶"));
		click(rowView(timeline, "name", "买牛奶"), R.id.timeline_tbt);
		// The query has no where clause, which works because this test makes only one check.
		waitUntil("the check", () -> "1".equals(query("select status from schedule_check")));

		// Returning to Main again lets the timeline reload, so the checked toggle comes from the
		// saved data rather than from the tap alone.
		host.backToMain();
		waitUntil("the row checked", () -> ((ToggleButton) rowView(timeline, "name", "买牛奶")
				.findViewById(R.id.timeline_tbt)).isChecked());
	}

	@Test
	public void aReminderAtItsTimeOpensTheAlarmScreenWhoseFinishChecksTheTask() throws Exception {
		host.signedIn("li@example.com");
		Main main = host.startMain();
		click(content(main).getView(), R.id.add);
		EzAcTask task = loaded(follow(main, EzAcTask.class));
		// The reminder bar opens EzAcTaskAlert for a result, handled the same way as the time
		// screen above.
		click(task.getWindow().getDecorView(), R.id.alertbar);
		Intent toAlert = shadowOf(task).getNextStartedActivityForResult().intent;
		EzAcTaskAlert alert = Robolectric.buildActivity(EzAcTaskAlert.class, parceled(toAlert)).setup().get();
		// at the start: a new task starts at the next full hour, so that reminder is always ahead
		click(alert.getWindow().getDecorView(), R.id.ez_taskalert_lbt_notallday_1);
		shadowOf(task).receiveResult(toAlert, Activity.RESULT_OK, parceled(shadowOf(alert).getResultIntent()));
		saveTitled(task, "开会");
		final String uid = query("select uid from task where name=?", "开会");

		// The alarm AlertHelper set goes off: its intent reaches CoreService, which opens the alarm screen.
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// Robolectric never fires alarms itself, so the one the save scheduled is taken from the
		// shadow and its PendingIntent's saved intent is started as a service by hand.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		host.app.startService(shadowOf(alarm.operation).getSavedIntent());
		// Started services run only when the host runs them; after that the activity the service
		// started can be read from the application's shadow.
		host.runStartedServices();
		Intent toAlarm = shadowOf(host.app).getNextStartedActivity();
		assertEquals(AcAlertSingle.class.getName(), toAlarm.getComponent().getClassName());
		AcAlertSingle screen = Robolectric.buildActivity(AcAlertSingle.class, parceled(toAlarm)).setup().get();
		assertTrue(MainHost.texts(screen.getWindow().getDecorView()).contains("开会"));

		// Finishing on the alarm screen is expected to write a check row with status 1 for this
		// task.
		click(screen.getWindow().getDecorView(), R.id.lbt_alert_finishe);
		waitUntil("the check", () -> "1".equals(query("select status from schedule_check where task_id=?", uid)));
	}

	/** Main showing the given space: its mark tapped in the drawer, then the entry's screen. */
	static Fragment inSpace(Main main, String team, int entryId) throws Exception {
		MainHost.bar(main, team);
		return menu(main, entryId);
	}

	@Test
	public void aTeamTaskOffersWeightReminderAndDeleteAndItsCommentCountRefreshesOnReturn() throws Exception {
		host.signedIn("li@example.com");
		String team = host.teamSpace("读书会");
		// The space made by teamSpace is expected to be stored with type "11".
		assertEquals("11", query("select type from team where id=?", team));
		Main main = host.startMain();
		click(inSpace(main, team, R.id.lbt_timeline).getView(), R.id.add);
		saveTitled(follow(main, EzAcTask.class), "读第三章");
		host.backToMain();
		final ListView timeline = (ListView) main.findViewById(R.id.fg_timeline_list);
		waitUntil("the task on the timeline", () -> rows(timeline).toString().contains("读第三章"));
		click(rowView(timeline, "name", "读第三章"), R.id.level1);
		// open returns the controller and not just the activity, so the test can pause and resume
		// the screen later on.
		ActivityController<EzAcTask> controller = MainHost.open(main, EzAcTask.class);
		final EzAcTask task = loaded(controller.get());
		final String uid = query("select uid from task where name=?", "读第三章");
		View screen = task.getWindow().getDecorView();

		screen.findViewWithTag(TkEmProperty.WeightBar).performClick();
		Intent toWeight = shadowOf(task).getNextStartedActivityForResult().intent;
		Activity weight = Robolectric.buildActivity(EzAcTaskWeight.class, parceled(toWeight)).setup().get();
		// One tap on the add button, then OK, is expected to leave the task with weight 5.
		click(weight.getWindow().getDecorView(), R.id.ibt_addweight);
		click(weight.getWindow().getDecorView(), R.id.bt_positive);
		shadowOf(task).receiveResult(toWeight, Activity.RESULT_OK, parceled(shadowOf(weight).getResultIntent()));
		assertEquals("5", query("select weight from task where uid=?", uid));

		screen.findViewWithTag(TkEmProperty.AlertBar).performClick();
		Intent toAlert = shadowOf(task).getNextStartedActivityForResult().intent;
		Activity alert = Robolectric.buildActivity(EzAcTaskAlert.class, parceled(toAlert)).setup().get();
		click(alert.getWindow().getDecorView(), R.id.ez_taskalert_lbt_notallday_1);
		shadowOf(task).receiveResult(toAlert, Activity.RESULT_OK, parceled(shadowOf(alert).getResultIntent()));
		assertEquals("1", query("select count(*) from schedule_alert where task_id=?", uid));

		final TextView comments = (TextView) screen.findViewById(R.id.commentsbar).findViewById(R.id.label);
		waitUntil("no comments", () -> "评论（0）".equals(comments.getText().toString()));
		// The comment is made directly on the service, outside the screen, so only a reload can
		// bring the new count.
		host.api("comment/create", "task_id", uid, "team_id", team, "comment", "周五前读完", "comment_id", "0");
		// Pausing and resuming stands in for the return from the comments screen, which is when
		// the count is read again.
		controller.pause().resume(); // back from the comments screen
		waitUntil("one comment", () -> "评论（1）".equals(comments.getText().toString()));

		// The delete asks for confirmation in a dialog fragment added with an empty tag; its
		// bt_negative button is the one that goes ahead with the delete.
		click(screen, R.id.statusbar_ibt_del);
		((DialogFragment) task.getSupportFragmentManager().findFragmentByTag("")).getDialog()
				.findViewById(R.id.bt_negative).performClick();
		waitUntil("the delete", () -> task.isFinishing());
		// Once the screen has closed, the task's row must be gone from the task table.
		assertEquals("0", query("select count(*) from task where uid=?", uid));
	}

	@Test
	public void aNewTaskMovedToATeamSpaceShowsThatSpacesBars() throws Exception {
		host.signedIn("li@example.com");
		String team = host.teamSpace("读书会");
		Main main = host.startMain();
		click(content(main).getView(), R.id.add);
		EzAcTask task = loaded(follow(main, EzAcTask.class));
		View screen = task.getWindow().getDecorView();
		assertEquals(View.GONE, screen.findViewById(R.id.memberbar).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.ibt_weight).getVisibility());

		click(screen, R.id.statusbar_rlcbt_space);
		DialogFragment chooser = (DialogFragment) task.getSupportFragmentManager().findFragmentByTag("");
		// clickRow picks the chooser's row whose "id" value is the team's id.
		MainHost.clickRow((ListView) chooser.getDialog().findViewById(R.id.list), "id", team);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.memberbar).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ibt_weight).getVisibility());
		saveTitled(task, "读第三章");
		assertEquals(team, query("select team_id from task where name=?", "读第三章"));
	}

	/**
	 * Looks for the field from the object's own class up through its superclasses, so the first
	 * class that declares the name wins; if none does, NoSuchFieldException is thrown.
	 */
	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The fill-in intent a widget row sets on one of its views (what a tap there sends). */
	private static Intent fillInIntent(RemoteViews row, int viewId) throws Exception {
		// The row's actions are read through their private fields by name, so a framework that
		// names them differently makes this throw instead of returning an intent.
		for (Object action : (List<?>) field(row, "mActions")) {
			if (action.getClass().getSimpleName().equals("SetOnClickResponse")
					&& ((Integer) field(action, "mViewId")) == viewId) {
				// The intent a tap sends is stored two levels down, inside the click action's
				// response object.
				return (Intent) field(field(action, "mResponse"), "mFillIntent");
			}
		}
		// An AssertionError is thrown when the row sets no click response for that view.
		throw new AssertionError("no fill-in intent on " + viewId);
	}

	@Test
	public void theWidgetsFactoryGivesTodaysRowsAndARowsCheckChecksItsTask() throws Exception {
		host.signedIn("li@example.com");
		final String team = host.teamSpace("读书会");
		DUserInfo.getInstance().set(DUserInfo.SHOW_ABSTRACT_NOTIF, 1); // as the system settings' switch sets it
		Main main = host.startMain();
		final String task = addOnBoard(host, main, "买牛奶");
		inSpace(main, team, R.id.lbt_fd);
		final String teamTask = addOnBoard(host, main, "读第三章");
		// Both tasks are moved to noon today, so they count as today's rows whatever hour the test
		// runs.
		atNoonToday(task);
		atNoonToday(teamTask);

		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ListRemoteViewsService.class).create()
				.get().onGetViewFactory(new Intent());
		// The factory loads its rows in onDataSetChanged; its count of 2 covers both the personal
		// and the team space.
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount());
		FrameLayout parent = new FrameLayout(host.app);
		String shown = "";
		RemoteViews teamRow = null;
		for (int i = 0; i < factory.getCount(); i++) {
			// Each row is applied into a real view so its texts can be read, and the team task's
			// row is kept for its fill-in intent.
			List<String> texts = MainHost.texts(factory.getViewAt(i).apply(host.app, parent));
			shown += texts;
			if (texts.contains("读第三章")) {
				teamRow = factory.getViewAt(i);
			}
		}
		assertTrue(shown, shown.contains("买牛奶") && teamRow != null);

		// The core's work after the saves is done: the tasks are on the service.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// The server only has the team task once the core has uploaded it, so waiting here keeps
		// the later check from racing the upload.
		waitUntil("the task on the service", () -> host.server.getRow(Long.parseLong(team), 89, teamTask) != null);
		// Broadcasts sent up to now are cleared, so the assertion below sees only what follows the
		// check.
		shadowOf(host.app).clearBroadcastIntents();

		// A tap on the row's check: the provider's template (CoreService) filled in by the row.
		Intent check = new Intent(host.app, CoreService.class);
		// With flags 0, fillIn keeps the component already set to CoreService and takes from the
		// row's intent the parts not set here, extras included, as a real widget tap would.
		check.fillIn(fillInIntent(teamRow, R.id.appwidget_item_iv_check), 0);
		host.app.startService(check);
		host.runStartedServices();
		waitUntil("the check", () -> "1".equals(query("select status from schedule_check where task_id=?", teamTask)));

		// The core hears of the check: it uploads it, refreshes the widget and the notification.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// The check row's uid is what the service stores the check under, so it is read before
		// waiting for the upload.
		final String checkUid = query("select uid from schedule_check where task_id=?", teamTask);
		waitUntil("the check on the service", () -> host.server.getRow(Long.parseLong(team), 76, checkUid) != null);
		assertTrue(shadowOf(host.app).getBroadcastIntents().toString()
				.contains(AppWidgetAllSpaceHelper.Action_DataChanged));
		// The notification's text counts today's tasks and the done ones: two tasks and one check
		// give "今天共2项任务，已完成1项".
		Notification abstractNoti = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("今天共2项任务，已完成1项", shadowOf(abstractNoti).getContentText().toString());
	}
}
