/*
 * Drives four drawer lists of Main in Robolectric (notes, projects, tags and positions), each test
 * adding one item through its list's "+" and edit screen and then polling until the list's adapter
 * rows contain it. The project, tag and position tests go on to open the item's detail screen, add
 * a task there and wait for the detail's own list to show it. The note test instead reopens the
 * note and checks that text typed in its editor outlasts a pause and resume. The MainHost rule
 * brings its server up before setUp and takes it down after tearDown.
 */
package com.zaltedor.ggg.activity;

import static com.zaltedor.ggg.activity.MainHost.click;
import static com.zaltedor.ggg.activity.MainHost.follow;
import static com.zaltedor.ggg.activity.MainHost.menu;
import static com.zaltedor.ggg.activity.MainHost.open;
import static com.zaltedor.ggg.activity.MainHost.clickRow;
import static com.zaltedor.ggg.activity.MainHost.rows;
import static com.zaltedor.ggg.activity.MainHost.waitUntil;
import static com.zaltedor.ggg.activity.TaskJobsTest.saveTitled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.activity.AcNoteEdit;
import net.renretix.fdtodolist.activity.AcPositionDetail;
import net.renretix.fdtodolist.activity.AcPositionEdit;
import net.renretix.fdtodolist.activity.AcProjectDetail;
import net.renretix.fdtodolist.activity.AcProjectEdit;
import net.renretix.fdtodolist.activity.AcTagDetail;
import net.renretix.fdtodolist.activity.AcTagEdit;
import net.renretix.fdtodolist.task.EzAcTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Notes, projects, tags and positions, each added through its list from the drawer; their details' tasks. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {

	/**
	 * JUnit only applies a rule held in a public field; its before() runs ahead of setUp, so the
	 * server and database exist before the sign-in.
	 */
	@Rule
	public final MainHost host = new MainHost();
	private Main main;

	@Before
	public void setUp() throws Exception {
		// Signing in first makes Main open past the guide onto a board whose space mark reaches
		// the drawer; without it Main shows the guide and menu finds no space mark.
		host.signedIn("li@example.com");
		main = host.startMain();
	}

	@After
	public void tearDown() {
		// Runs after every test, passed or failed, undoing the location and place the position
		// test hands to these static holders so they do not carry into later tests.
		LocationClient.forgetLocation();
		GeoCoder.forgetPlaces();
	}

	/** The list of a drawer entry, an item added through its "+" and edit screen, shown there. */
	private ListView addThrough(int entry, int listId, Class<? extends Activity> edit, int etId, String name, int okId)
			throws Exception {
		// menu returns the entry's fragment only after its screen and queries are back, so the "+"
		// looked up in its view is already laid out.
		click(menu(main, entry).getView(), R.id.add);
		Activity a = follow(main, edit);
		((TextView) a.findViewById(etId)).setText(name);
		click(a.getWindow().getDecorView(), okId);
		// A rejected save leaves the edit screen open, so the test fails here with a clear cause
		// instead of timing out on the list below.
		assertTrue(a.isFinishing());
		// Pausing and resuming Main is how the return from the edit screen is shown; the rows
		// still come in later, so they are polled, not read at once.
		host.backToMain();
		final ListView list = (ListView) main.findViewById(listId);
		// Matching on the text of every row map means the name passes in whichever column the list
		// stores it; waitUntil gives up after 15 s.
		waitUntil(name, () -> rows(list).toString().contains(name));
		return list;
	}

	/** A detail screen (opened from its row) whose "+" adds a task that its list then shows. */
	private void detailShowsItsNewTask(ListView list, String key, String name, Class<? extends Activity> detail,
			int detailListId) throws Exception {
		// The key is the map column that holds the name; the tag list keeps it under "tag_name",
		// the others under "name".
		clickRow(list, key, name);
		ActivityController<? extends Activity> c = open(main, detail);
		click(c.get().getWindow().getDecorView(), R.id.add);
		// The task title is derived from the item, e.g. "出差" gives "出差的任务", so the text checked
		// below is specific to this detail.
		saveTitled(follow(c.get(), EzAcTask.class), name + "的任务");
		// The task screen has finished, so the detail is shown again through pause and resume
		// before its list is read.
		c.pause().resume();
		final ListView tasks = (ListView) c.get().findViewById(detailListId);
		waitUntil("the task in " + name, () -> rows(tasks).toString().contains(name + "的任务"));
	}

	@Test
	public void aNoteAddedThroughItsListShowsThereAndItsEditKeepsTypingOverAPause() throws Exception {
		ListView list = addThrough(R.id.lbt_memo, R.id.list, AcNoteEdit.class, R.id.note_content, "周五带伞",
				R.id.bt_positive);
		clickRow(list, "name", "周五带伞");
		// open, unlike follow, keeps the controller so the note screen can be paused and resumed
		// later.
		ActivityController<? extends Activity> c = open(main, AcNoteEdit.class);
		TextView text = (TextView) c.get().findViewById(R.id.note_content);
		waitUntil("the note", () -> "周五带伞".equals(text.getText().toString()));
		text.setText("周五带伞和钥匙");
		c.pause().resume();
		// After the resume, the test waits until no AsyncTask is queued or running, then idles
		// once more so any result those tasks post is applied before the text is compared.
		waitUntil("the note read", MainHost::queriesBack);
		ShadowLooper.idleMainLooper();
		assertEquals("周五带伞和钥匙", text.getText().toString());
	}

	@Test
	public void aProjectAddedShowsThereAndItsDetailShowsItsTasks() throws Exception {
		ListView list = addThrough(R.id.lbt_project, R.id.list, AcProjectEdit.class, R.id.ac_project_et_content, "新版官网",
				R.id.bt_positive);
		detailShowsItsNewTask(list, "name", "新版官网", AcProjectDetail.class, R.id.ac_project_detail_list);
	}

	@Test
	public void aTagAddedShowsThereAndItsDetailShowsItsTasks() throws Exception {
		ListView list = addThrough(R.id.lbt_tag, R.id.fg_tags_list, AcTagEdit.class, R.id.ac_tag_et_name, "出差",
				R.id.bt_positive);
		detailShowsItsNewTask(list, "tag_name", "出差", AcTagDetail.class, R.id.ac_entity_detail_list);
	}

	@Test
	public void aPositionAddedShowsThereAndItsDetailShowsItsTasks() throws Exception {
		// The location and its geocoded place are handed in before the edit screen opens, with the
		// same coordinates (39.98, 116.31) in both.
		LocationClient.handLocation(39.98, 116.31, "北京市");
		GeoCoder.handPlace("北京市海淀区中关村大街1号", 39.98, 116.31, "北京市", "北京市", "海淀区");
		ListView list = addThrough(R.id.lbt_position, R.id.list, AcPositionEdit.class, R.id.position_et_name, "公司",
				R.id.ok);
		detailShowsItsNewTask(list, "name", "公司", AcPositionDetail.class, R.id.ac_entity_detail_list);
	}
}
