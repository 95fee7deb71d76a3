/*
 * Drives the task comments screen against the service calls of the MainHost rule, which also signs
 * a user in and supplies waitUntil. Twelve comments are seeded for task t1 before the screen
 * opens. The test then checks that the first page shows ten comments, newest first, that an upward
 * drag at the bottom appends the two older ones, and that sending a comment puts it at the top and
 * empties the input box.
 */
package net.renretix.fdtodolist.task;

import static com.zaltedor.ggg.activity.MainHost.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.MainHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * EzAcTaskComments, started as the comments bar starts it, against the web service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskCommentsTest {

	@Rule
	public final MainHost host = new MainHost();
	private String team;

	@Before
	public void setUp() throws Exception {
		host.signedIn("zhou@mail.example");
		// The private space id serves as team_id both for the seeded comments and for the screen's
		// extras, so the screen queries the same comments.
		team = DUserInfo.getInstance().getPrivateSpaceId();
	}

	private static String comment(ListAdapter comments, int i) {
		// Items of the wrapped adapter are JSONObjects, and optString yields "" for a missing key.
		return ((JSONObject) comments.getItem(i)).optString("comment");
	}

	@Test
	public void listSendAndAnOlderPageOnPull() throws Exception {
		for (int i = 1; i <= 12; i++) {
			host.api("comment/create", "task_id", "t1", "team_id", team, "comment", "第" + i + "条", "comment_id", "0");
		}
		Intent intent = new Intent(host.app, EzAcTaskComments.class);
		intent.putExtra("taskid", "t1");
		intent.putExtra("teamid", team);
		Activity a = Robolectric.buildActivity(EzAcTaskComments.class, intent).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.list);
		final ListView lv = ptr.getRefreshableView();
		// The list's adapter is a HeaderViewListAdapter because of its footer, so counts and
		// indexes are taken from the wrapped one.
		final ListAdapter comments = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// Ten of twelve, newest first: index 0 holds 第12条 and index 9 holds 第3条.
		waitUntil("first page", () -> comments.getCount() == 10);
		assertEquals("第12条", comment(comments, 0));
		assertEquals("第3条", comment(comments, 9));

		// pull up at the end of the list: the older page comes after
		lv.setSelection(lv.getCount() - 2); // the last comment (the footer takes no selection)
		ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		// The drag runs from y=400 to y=100, 300 pixels upward, while the last comment is
		// selected.
		ptr.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		ptr.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
		ptr.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
		// 10 + 2 = 12, so the oldest comment, 第1条, lands at index 11.
		waitUntil("older page", () -> comments.getCount() == 12);
		assertEquals("第1条", comment(comments, 11));

		final EditText et = (EditText) a.findViewById(R.id.et_comment);
		et.setText("周五前交");
		a.findViewById(R.id.ibt_send).performClick();
		// The sent comment makes 13 and is inserted at index 0, not appended.
		waitUntil("sent", () -> comments.getCount() == 13);
		assertEquals("周五前交", comment(comments, 0));
		assertEquals("", et.getText().toString());
	}
}
