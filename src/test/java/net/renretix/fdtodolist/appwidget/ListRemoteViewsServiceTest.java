/*
 * Seeds tasks into the tables of two spaces, builds the widget's RemoteViewsFactory, and renders
 * its rows into a ListView inflated from the widget layout. Taps therefore pass through the
 * layout's PendingIntent template. task writes a task, its one-hour schedule and the user's map
 * row, plus a daily repeat when asked. The test expects only today's occurrences that are not
 * checked, ordered by start time across both spaces. The adapter wraps the factory so each row's
 * RemoteViews is applied as a collection child, which lets its fill-in intents combine with the
 * template on click.
 */
package net.renretix.fdtodolist.appwidget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MSchedule;
import cn.fenvefen.xsqlite.model.MScheduleCheck;
import cn.fenvefen.xsqlite.model.MScheduleRepeat;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.model.MTaskUserMap;
import cn.fenvefen.xsqlite.util.MyData;

import com.zaltedor.ggg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * The widget's rows: today's tasks of two spaces in time order, and the intents a tap on a row
 * and on its check button send to CoreService (as the provider sets the list's template).
 */
@RunWith(RobolectricTestRunner.class)
public class ListRemoteViewsServiceTest {
	private static final String ME = "101";
	/**
	 * Seconds in a day; every time here is in epoch seconds, not milliseconds.
	 */
	private static final long DAY = 86400;

	private static void add(BaseModel m, Object... kv) {
		// kv alternates column names and values, stepping by two.
		for (int i = 0; i < kv.length; i += 2) {
			m.setData((String) kv[i], kv[i + 1]);
		}
		m.add();
	}

	private static void task(String team, String id, long startSec, boolean repeat) {
		// Each id x gets task x, schedule sx and map row mx, which is where the expected schedule
		// ids "sc" and "sa" come from.
		add(new MTask(team), "uid", id, "name", "任务" + id, "team_id", team, "user_id", ME, "rank", 2);
		add(new MSchedule(team), "uid", "s" + id, "task_id", id, "team_id", team, "user_id", ME,
				"start_at", startSec, "end_at", startSec + 3600, "is_all_day", 0, "is_repeat", repeat ? 1 : 0);
		add(new MTaskUserMap(team), "uid", "m" + id, "task_id", id, "team_id", team, "user_id", ME,
				"role", 1, "status", 0, "sequence", 1);
		if (repeat) {
			// The repeat is anchored at midnight of the first start and uses an interval of one
			// day in seconds.
			long day = MyData.getDayBeginInSecFromSec(startSec);
			add(new MScheduleRepeat(team), "uid", "r" + id, "schedule_id", "s" + id, "task_id", id,
					"team_id", team, "repeat_start", day, "repeat_end", "0", "repeat_start_day", day,
					"day_interval", DAY);
		}
	}

	@Test
	public void rowsAreTodaysTasksOfAllSpacesInTimeOrderAndTapsReachCoreService() {
		Application app = RuntimeEnvironment.getApplication();
		new GroupDB(app);
		DUserInfo.getInstance().set(DUserInfo.ID, ME);
		DUserInfo.getInstance().set(DUserInfo.LOGIN_STATUS, 0);
		// Midnight of today in seconds; every start below is an offset from it.
		long today = MyData.getDayBeginInSec();
		task("7", "a", today + 15 * 3600, false);
		task("8", "b", today + 9 * 3600, false);
		// Starts three days ago at 12:00 and repeats daily, so it has an occurrence today at
		// 12:00.
		task("8", "c", today - 3 * DAY + 12 * 3600, true);
		// Yesterday and tomorrow fall outside today, so d and e must not appear.
		task("7", "d", today - DAY + 10 * 3600, false);
		task("7", "e", today + DAY + 8 * 3600, false);
		task("8", "f", today + 11 * 3600, false);
		// f starts today at 11:00, but its check row for that start has status 1, so it is left
		// out: three rows, not four.
		add(new MScheduleCheck("8"), "uid", "cf", "schedule_id", "sf", "task_id", "f", "team_id", "8",
				"user_id", ME, "start_at", today + 11 * 3600, "status", 1, "score", 0, "role", 1);

		final RemoteViewsFactory factory = Robolectric.setupService(ListRemoteViewsService.class)
				.onGetViewFactory(new Intent());
		// onCreate, then onDataSetChanged, is the order the widget host calls them; the rows are
		// loaded by the second call.
		factory.onCreate();
		factory.onDataSetChanged();

		// the list as MyAppWidgetProvider_4_4 sets it up: the template goes to CoreService
		Intent click = new Intent().setClassName(app, "net.renretix.fdtodolist.service.CoreService");
		RemoteViews widget = new RemoteViews(app.getPackageName(), R.layout.ez_app_widget);
		// FLAG_MUTABLE lets each row's fill-in intent add its extras to this template.
		widget.setPendingIntentTemplate(R.id.list, PendingIntent.getService(app, 0, click,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
		ListView list = (ListView) widget.apply(app, new FrameLayout(app)).findViewById(R.id.list);
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return factory.getCount();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return factory.getItemId(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews rv = factory.getViewAt(position);
				// Marks the row as a collection item, so its fill-in intents are wired to the
				// list's template when applied.
				rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return rv.apply(parent.getContext(), parent);
			}
		});
		// Measuring and laying out at 480x1600 makes the list create its rows, so getChildAt
		// returns views.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);

		// Today's order: b at 9:00, c at 12:00 from the repeat, a at 15:00.
		String[] names = { "任务b", "任务c", "任务a" };
		String[] times = { "09:00", "12:00", "15:00" };
		assertEquals(3, factory.getCount());
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.appwidget_item_tv_name)).getText());
			assertEquals(times[i], ((TextView) row.findViewById(R.id.appwidget_item_tv_time)).getText());
		}

		ShadowApplication shadowApp = Shadows.shadowOf(app);
		// Tapping row 1 (task c) sends the template merged with that row's fill-in intent.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent view = shadowApp.getNextStartedService();
		assertEquals("net.renretix.fdtodolist.appwidget_item_view_click", view.getAction());
		assertEquals("net.renretix.fdtodolist.service.CoreService", view.getComponent().getClassName());
		assertEquals("c", view.getStringExtra("uid"));
		assertEquals("8", view.getStringExtra("team_id"));
		assertEquals("sc", view.getStringExtra("schedule_id"));
		// The start is today's occurrence, today + 12*3600, not the schedule's first start three
		// days back.
		assertEquals("" + (today + 12 * 3600), view.getStringExtra("start_at"));

		// The check button on row 2 (task a) sends a different action, naming schedule sa.
		list.getChildAt(2).findViewById(R.id.appwidget_item_iv_check).performClick();
		Intent check = shadowApp.getNextStartedService();
		assertEquals("net.renretix.fdtodolist.appwidget_item_check_click", check.getAction());
		assertEquals("sa", check.getStringExtra("schedule_id"));
		assertEquals("" + (today + 15 * 3600), check.getStringExtra("start_at"));
	}
}
