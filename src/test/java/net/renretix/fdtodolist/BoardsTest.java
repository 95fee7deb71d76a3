/*
 * Writes tasks straight through the models into space "5" for user "7", reads them back with
 * MTask's timeline and day-board queries, and feeds those rows to the adapters and list views.
 * setUp opens the database, sets the current user and fixes next month as the timeline window;
 * task then writes each task with its schedule, its user link and, when it repeats, a daily repeat
 * row. Swipes are made of synthetic touch events on laid-out lists, and the touch listeners report
 * back through Swipe, whose subclasses copy what the app's fragments do with a dismissed or swiped
 * row.
 */
package net.renretix.fdtodolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MSchedule;
import cn.fenvefen.xsqlite.model.MScheduleCheck;
import cn.fenvefen.xsqlite.model.MScheduleRepeat;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.model.MTaskUserMap;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.MyData;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import net.renretix.fdtodolist.fdlist.AdapterFDSimple;
import net.renretix.fdtodolist.fdlist.FDListTouchListener;
import net.renretix.fdtodolist.fdlist.FDListView;
import net.renretix.fdtodolist.listener.ListSwipeListener;
import net.renretix.fdtodolist.timeline.AdapterTimeline;
import net.renretix.fdtodolist.timeline.TimeLineListView;
import net.renretix.fdtodolist.timeline.TimeLineTouchListener;
import net.renretix.fdtodolist.util.CheckHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The day board and the month timeline on rows that MTask reads from tasks made through the models. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {
	private static final String SPACE = "5";
	private static final String USER = "7";
	private final Context context = RuntimeEnvironment.getApplication();
	/** The first of next month, and the month after. */
	private long month;
	private long nextMonth;

	@Before
	public void setUp() {
		// Each test opens the database on the Robolectric application, so the models below write
		// into it.
		new GroupDB(context);
		DUserInfo.getInstance().set(DUserInfo.ID, USER);
		// From the start of the current month, the first call gives the first of next month and
		// the second the first of the month after.
		month = MyData.getNextMonthBeginInSecFromSec(MyData.getMonthBeginInSec());
		nextMonth = MyData.getNextMonthBeginInSecFromSec(month);
	}

	/**
	 * Ids for the linked rows are made from the task id ("s", "m" and "r" prefixes), and every
	 * schedule lasts 1800 seconds, half an hour.
	 */
	private static void task(String id, String name, int rank, long start, boolean daily) {
		new MTask(SPACE).setData("uid", id).setData("name", name).setData("rank", rank).add();
		new MSchedule(SPACE).setData("uid", "s" + id).setData("task_id", id).setData("start_at", start)
				.setData("end_at", start + 1800).setData("is_all_day", 0).setData("is_repeat", daily ? 1 : 0).add();
		new MTaskUserMap(SPACE).setData("uid", "m" + id).setData("task_id", id).setData("user_id", USER)
				.setData("role", Access.ROLE_BASE_ADMIN).setData("status", 0).add();
		// A daily task repeats every 86400 seconds from the start of its first day, with
		// repeat_end 0.
		if (daily) {
			long day = MyData.getDayBeginInSecFromSec(start);
			new MScheduleRepeat(SPACE).setData("uid", "r" + id).setData("schedule_id", "s" + id).setData("task_id", id)
					.setData("repeat_start", day).setData("repeat_end", 0).setData("repeat_start_day", day)
					.setData("day_interval", 86400).add();
		}
	}

	private ArrayList<Map<String, String>> timeline() {
		return new MTask(SPACE).getTimelineTasks(SPACE, USER, month, nextMonth, -1, false);
	}

	/**
	 * A fixed 480x800 size gives the rows real positions, which the touch events need in order to
	 * hit them.
	 */
	private static void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** A finger put on the list's row at position, moved right by dx and lifted. */
	private static void swipe(ListView list, int position, float dx) {
		// getChildAt counts only visible children, hence the subtraction of the first visible
		// position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = 200, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The finger starts at x 200, moves 20 pixels, then half of dx, then all of dx, and lifts
		// there; for dx 150 that is 200, 220, 275, 350, 350.
		float[] xs = { x, x + 20, x + dx / 2, x + dx, x + dx };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < xs.length; i++) {
			// Events are 10 ms apart and each one is recycled once it has been dispatched.
			MotionEvent ev = MotionEvent.obtain(t, t + 10 * i, actions[i], xs[i], y, 0);
			list.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	@Test
	public void timelineShowsADayHeaderThenItsTasksInOrderWithTheCheckedOneMarked() {
		// The afternoon task is written first, so the order checked below comes from the query
		// rather than from the order of insertion.
		task("t2", "下午开会", 2, month + 14 * 3600, false);
		task("t1", "早上写报告", 1, month + 9 * 3600, false);
		new MScheduleCheck(SPACE).setData("uid", "c1").setData("schedule_id", "st2").setData("task_id", "t2")
				.setData("user_id", USER).setData("start_at", month + 14 * 3600).setData("status", 1).add();

		ArrayList<Map<String, String>> rows = timeline();
		AdapterTimeline adapter = new AdapterTimeline(context, R.layout.ez_at_timeline, rows);
		// Three rows: the header for day 1, then the two tasks of that day.
		assertEquals(3, adapter.getCount());
		View header = adapter.getView(0, null, null);
		assertEquals(View.VISIBLE, header.findViewById(R.id.timeline_tv_day).getVisibility());
		assertEquals("1", ((TextView) header.findViewById(R.id.timeline_tv_day)).getText().toString());
		assertEquals(View.INVISIBLE, header.findViewById(R.id.timeline_tbt).getVisibility());

		View first = adapter.getView(1, null, null);
		// The second row reuses the header view as its convertView, so the adapter has to reset
		// the header's day label and hidden toggle on it.
		View second = adapter.getView(2, header, null);
		assertEquals("早上写报告", ((TextView) first.findViewById(R.id.timeline_tv_task)).getText().toString());
		assertEquals("09:00", ((TextView) first.findViewById(R.id.timeline_tv_time)).getText().toString());
		assertFalse(((ToggleButton) first.findViewById(R.id.timeline_tbt)).isChecked());
		assertEquals("下午开会", ((TextView) second.findViewById(R.id.timeline_tv_task)).getText().toString());
		assertEquals(View.VISIBLE, second.findViewById(R.id.timeline_tbt).getVisibility());
		assertTrue(((ToggleButton) second.findViewById(R.id.timeline_tbt)).isChecked());
	}

	@Test
	public void dayBoardPutsEachTaskOnItsRankAndASwipeOnTheEnlargedBoardChecksIt() {
		long today = MyData.getDayBeginInSec();
		task("a", "每天都要做", 1, today + 60, true);
		task("b", "不重要的事", 4, today + 120, false);
		task("c", "也很紧急", 1, today + 180, false);

		// The day board comes back as four lists, one per rank, so rank 1 fills index 0 and rank 4
		// index 3.
		ArrayList<ArrayList> boards = new MTask(SPACE).getTaskByTimeInFd(SPACE, USER, today, today + 86400, false);
		int[] counts = new int[4];
		for (int i = 0; i < 4; i++) {
			counts[i] = new AdapterFDSimple(context, R.layout.ez_at_fdsimple, 0, 0, boards.get(i)).getCount();
		}
		assertEquals("[2, 0, 0, 1]", Arrays.toString(counts));

		// board 1 enlarged, as FgFDCore sets it: a header row first, swipes to the right take items off
		final ArrayList<Map<String, String>> r1 = new ArrayList<Map<String, String>>(boards.get(0));
		final AdapterFDSimple adapter = new AdapterFDSimple(context, R.layout.ez_at_fdsimple, 0, 0, r1);
		adapter.setBigMode(true);
		FDListView list = new FDListView(context);
		// The header view takes position 0, which is why onDismiss removes position - 1 from r1.
		list.addHeaderView(new TextView(context));
		list.setAdapter(adapter);
		FDListTouchListener touch = new FDListTouchListener(list);
		// With these settings a 40-pixel swipe leaves the row in place and a 150-pixel one
		// dismisses it, as the assertions below show.
		touch.setSwipeDisRule(10, 40, 80);
		touch.setSwipeMode(2);
		touch.setSwipeListener(new Swipe() {
			@Override
			public void onDismiss(int position) {
				Map<String, String> item = r1.remove(position - 1);
				adapter.notifyDataSetChanged();
				item.put("check_status", "1");
				CheckHelper.toggleCheck(SPACE, USER, item, false);
			}
		});
		list.setMytouchListener(touch);
		layout(list);

		// List position 2 is r1's second row, the daily task "a", so that is the row the swipes
		// act on.
		assertEquals("a", r1.get(1).get("uid"));
		swipe(list, 2, 40);
		assertEquals(2, r1.size());
		// After the short swipe the row has slid back to its place.
		assertEquals(0f, list.getChildAt(2).findViewById(R.id.at_fd_level1).getTranslationX(), 0f);
		swipe(list, 2, 150);
		assertEquals(1, r1.size());
		layout(list);
		// After the dismiss only the header and the one remaining row are laid out.
		assertEquals(2, list.getChildCount());
		// Re-reading the board shows only "c" on rank 1, so the check written for "a" keeps it off
		// today's board.
		ArrayList<ArrayList> again = new MTask(SPACE).getTaskByTimeInFd(SPACE, USER, today, today + 86400, false);
		assertEquals(1, again.get(0).size());
		assertEquals("c", ((Map<String, String>) again.get(0).get(0)).get("uid"));
	}

	@Test
	public void aSwipeOnATimelineRowChecksThatOccurrenceAndTheListShowsIt() {
		task("d", "晨跑", 1, month + 7 * 3600, true);
		final ArrayList<Map<String, String>> rows = timeline();
		// header 1st, run 1st, header 2nd, run 2nd, ...
		assertEquals("" + (month + 86400 + 7 * 3600), rows.get(3).get("start_at"));

		final AdapterTimeline adapter = new AdapterTimeline(context, R.layout.ez_at_timeline, rows);
		TimeLineListView list = new TimeLineListView(context);
		list.setAdapter(adapter);
		TimeLineTouchListener touch = new TimeLineTouchListener(list);
		touch.setDis(context);
		// as FgTimelineCore does: the swiped row's check turns over
		touch.setSwipeListener(new Swipe() {
			@Override
			public void onStartAction(float disX, int position) {
				Map<String, String> item = rows.get(position);
				item.put("check_status", "1".equals(item.get("check_status")) ? "0" : "1");
				CheckHelper.toggleCheck(SPACE, USER, item, false);
			}

			@Override
			public void onFinished(float disX) {
				adapter.notifyDataSetChanged();
			}
		});
		list.setMytouchListener(touch);
		layout(list);

		// Position 0 is a header; the assertions below expect a swipe there to leave the first
		// day's run unchecked.
		swipe(list, 0, 150);
		swipe(list, 3, 150);
		layout(list);
		assertFalse(((ToggleButton) list.getChildAt(1).findViewById(R.id.timeline_tbt)).isChecked());
		assertTrue(((ToggleButton) list.getChildAt(3).findViewById(R.id.timeline_tbt)).isChecked());

		// Only the second day's run is checked on the re-read, so a check belongs to one
		// occurrence and not to the whole repeating task.
		ArrayList<Map<String, String>> reread = timeline();
		assertEquals(rows.size(), reread.size());
		assertFalse("1".equals(reread.get(1).get("check_status")));
		assertEquals("1", reread.get(3).get("check_status"));
		assertFalse("1".equals(reread.get(5).get("check_status")));
	}

	/**
	 * Every callback is empty, so each test overrides only the ones the screen it copies reacts
	 * to.
	 */
	private static class Swipe implements ListSwipeListener {
		public void onPrepare(float disX) {
		}

		public void onShowSwipeTip(float disX) {
		}

		public void onSwipeTrigger(float disX) {
			}

		public void onStartAction(float disX, int position) {
		}

		public void onCancel(float disX) {
			}

		public void onFinished(float disX) {
		}

		public void onDismiss(int position) {
		}
	}
}
