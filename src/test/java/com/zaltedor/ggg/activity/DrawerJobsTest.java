/*
 * Tests Main's navigation drawer and the screens of its global bar under Robolectric, with
 * MainHost setting up accounts, spaces and the service side. Tests switch accounts with signedIn
 * to act as a space owner and an applicant, then drive Main and the activities it starts. Before
 * asserting on list rows, database rows, the service's stored rows, notifications or pixel
 * colours, they wait with waitUntil for the background loads to finish. Covered are the per-space
 * drawer screens and how they survive recreation, joining and quitting a team space, avatar and
 * space-mark uploads, search, messages and push notifications, statistics, manual sync and logging
 * out.
 */
package com.zaltedor.ggg.activity;

import static com.zaltedor.ggg.activity.MainHost.bar;
import static com.zaltedor.ggg.activity.MainHost.click;
import static com.zaltedor.ggg.activity.MainHost.follow;
import static com.zaltedor.ggg.activity.MainHost.next;
import static com.zaltedor.ggg.activity.MainHost.rows;
import static com.zaltedor.ggg.activity.MainHost.waitUntil;
import static com.zaltedor.ggg.activity.TaskJobsTest.addOnBoard;
import static com.zaltedor.ggg.activity.TaskJobsTest.atNoonToday;
import static com.zaltedor.ggg.activity.MainHost.content;
import static com.zaltedor.ggg.activity.MainHost.menu;
import static com.zaltedor.ggg.activity.MainHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.baidu.android.pushservice.PushManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaltedor.ggg.R;

import java.util.concurrent.TimeUnit;

import net.renretix.fdtodolist.account.AcAccountDetail;
import net.renretix.fdtodolist.activity.AcMsgContent;
import net.renretix.fdtodolist.account.AcLogAndReg;
import net.renretix.fdtodolist.cates.CateBaseFg;
import net.renretix.fdtodolist.fdlist.FgTaskFD;
import net.renretix.fdtodolist.member.FgMembers2;
import net.renretix.fdtodolist.nav.NavSpaceList;
import net.renretix.fdtodolist.navglobal.AcNavGlobalContainer;
import net.renretix.fdtodolist.navglobal.AcSettings;
import net.renretix.fdtodolist.navglobal.AcStat;
import net.renretix.fdtodolist.note.FgNotes2;
import net.renretix.fdtodolist.position.FgPositions2;
import net.renretix.fdtodolist.project.FgProjects2;
import net.renretix.fdtodolist.space.AcGroupList;
import net.renretix.fdtodolist.space.AcGroupSearch;
import net.renretix.fdtodolist.space.AcSpaceCreate;
import net.renretix.fdtodolist.space.AcSpaceDetail;
import net.renretix.fdtodolist.tag.FgTags;
import net.renretix.fdtodolist.timeline.FgTaskTimeline;
import net.renretix.fdtodolist.widget.CWLBtSync;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The drawer's entries and its bar, from Main. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

	@Rule
	public final MainHost host = new MainHost();

	@Test
	public void eachDrawerEntryShowsItsListAndTheMembersInATeamSpace() throws Exception {
		host.signedIn("li@example.com");
		String team = host.teamSpace("读书会");
		Main main = host.startMain();
		View nav = main.findViewById(R.id.fl_nav);
		assertEquals(View.GONE, nav.findViewById(R.id.lbt_member).getVisibility()); // the private space

		// Opening the space list and clicking the view tagged with the team id switches to the
		// team, which makes the member entry visible.
		click(content(main).getView(), R.id.spacemark);
		settle(main);
		nav.findViewWithTag(team).performClick();
		assertEquals(View.VISIBLE, nav.findViewById(R.id.lbt_member).getVisibility());

		// entries and screens are paired by index, so clicking entries[i] must show an instance of
		// screens[i].
		int[] entries = { R.id.lbt_member, R.id.lbt_timeline, R.id.lbt_memo, R.id.lbt_project, R.id.lbt_tag,
				R.id.lbt_position, R.id.lbt_fd };
		Class<?>[] screens = { FgMembers2.class, FgTaskTimeline.class, FgNotes2.class, FgProjects2.class, FgTags.class,
				FgPositions2.class, FgTaskFD.class };
		click(nav, entries[0]);
		settle(main);
		final ListView members = ((PullToRefreshListView) content(main).getView().findViewById(R.id.memberlist))
				.getRefreshableView();
		// The member list loads in the background, and the test waits for it to settle at one row
		// before the screens are compared.
		waitUntil("the member", () -> rows(members).size() == 1);
		for (int i = 0; i < entries.length; i++) {
			// The member screen is already showing from the click above, so only the other entries
			// go through menu(). Every screen must be bound to the team space.
			Fragment shown = i == 0 ? content(main) : menu(main, entries[i]);
			assertTrue(shown.getClass().getSimpleName(), screens[i].isInstance(shown));
			assertEquals(team, ((CateBaseFg) shown).getSpaceId());
		}
	}

	@Test
	public void eachScreenOfTheDrawerIsShownAgainWhenTheSystemMakesMainAgain() throws Exception {
		host.signedIn("li@example.com");
		Main main = host.startMain();
		// The member entry is left out because Main starts in the private space, where that entry
		// is hidden. For each entry, the fragment class is noted, Main is recreated, and the
		// content must be that same class.
		for (int entry : new int[] { R.id.lbt_timeline, R.id.lbt_memo, R.id.lbt_project, R.id.lbt_tag,
				R.id.lbt_position, R.id.lbt_fd }) {
			Class<?> shown = menu(main, entry).getClass();
			main = host.recreateMain();
			assertEquals(shown, content(main).getClass());
		}
	}

	@Test
	public void mySpacesTopBarOpensSearchAndCreateAndAQuitSpaceIsGoneFromTheListAndTheDrawer() throws Exception {
		// The owner creates the team and the second account applies to join it. The owner then
		// answers through message/base with the application's message id, the team's id and name,
		// and operate 1, before the second account opens Main.
		String owner = host.signedIn("li@example.com");
		String team = host.teamSpace("读书会");
		String member = host.signedIn("wang@example.com");
		String apply = host.applyToJoin(owner, team, "读书会");
		host.signedIn("li@example.com");
		host.api("message/base", "type", "1", "event", "12", "recipient", member, "message_id", apply, "_data",
				new JSONObject().put("id", team).put("name", "读书会").put("operate", 1).toString());
		host.signedIn("wang@example.com");
		final Main main = host.startMain();
		View nav = main.findViewById(R.id.fl_nav);
		String names = MainHost.texts(nav.findViewById(R.id.space_list)).toString();
		assertTrue(names, names.contains("个人空间") && names.contains("读书会"));
		TaskJobsTest.inSpace(main, team, R.id.lbt_fd); // the space to quit is the one shown

		// The add tag on the bar opens the space list, whose search and add buttons each start
		// their own screen.
		bar(main, NavSpaceList.Tag_Add);
		ActivityController<AcGroupList> list = MainHost.open(main, AcGroupList.class);
		View top = list.get().getWindow().getDecorView();
		click(top, R.id.search);
		next(list.get(), AcGroupSearch.class);
		click(top, R.id.add);
		next(list.get(), AcSpaceCreate.class);

		MainHost.clickRow((ListView) top.findViewById(R.id.grouplist), "id", team);
		final AcSpaceDetail detail = follow(list.get(), AcSpaceDetail.class);
		// Quitting asks for confirmation in a dialog fragment found under an empty tag, and
		// confirming must finish the detail screen.
		click(detail.getWindow().getDecorView(), R.id.lbt_space_quit);
		((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("")).getDialog()
				.findViewById(R.id.bt_positive).performClick();
		waitUntil("the quit", () -> detail.isFinishing());
		// The list is paused and resumed before polling, and the one row left must be the header.
		list.pause().resume();
		final ListView spaces = (ListView) top.findViewById(R.id.grouplist);
		waitUntil("the space gone", () -> spaces.getAdapter().getCount() == 1); // the header

		// Back in Main, the drawer must lose the team's view. With the shown space gone, the
		// content falls back to the private space.
		host.backToMain();
		final View drawer = nav;
		waitUntil("the space gone from the drawer", () -> drawer.findViewWithTag(team) == null);
		((DrawerLayout) main.findViewById(R.id.drawer)).closeDrawers();
		settle(main);
		assertEquals(DUserInfo.getInstance().getPrivateSpaceId(), ((CateBaseFg) content(main)).getSpaceId());
	}

	/** The user picks a picture of one colour in the gallery, and the cropper gives it back. */
	private static void pickPicture(Activity a, int color) {
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		// The cropper starts only after the pick result arrives, so the two results must be given
		// in this order. The crop hands back a 64 by 64 bitmap of one colour in the data extra.
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
	}

	/** The picture a view loads (from its url) shows that colour. */
	private static void waitForPicture(final ImageView v, final int color) throws Exception {
		waitUntil("the picture", () -> {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the image loader's batching delay
			Drawable d = v.getDrawable();
			if (!(d instanceof BitmapDrawable)) {
				return false;
			}
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			// Only the centre pixel's red and blue channels are compared, each within 16, which is
			// enough to tell the red avatar from the blue mark.
			int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			return Math.abs(Color.red(c) - Color.red(color)) < 16 && Math.abs(Color.blue(c) - Color.blue(color)) < 16;
		});
	}

	/**
	 * Native graphics mode gives bitmaps real pixels, so the loaded picture's colour can be read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPickedAvatarAndSpaceMarkAreUploadedAndShowAgainOnReopenedScreens() throws Exception {
		host.signedIn("li@example.com");
		final String team = host.teamSpace("读书会");
		Main main = host.startMain();
		bar(main, R.id.nav_bt_setting);
		AcSettings settings = follow(main, AcSettings.class);
		click(settings.getWindow().getDecorView(), R.id.fg_setting_account);
		AcAccountDetail account = follow(settings, AcAccountDetail.class);
		click(account.getWindow().getDecorView(), R.id.lbt_avatar);
		pickPicture(account, Color.RED);
		// The upload is done once the stored avatar is a url on the test server. A newly built
		// account screen must then load that url and show red.
		waitUntil("the avatar stored", () -> DUserInfo.getInstance().getAsStr(DUserInfo.AVATAR).startsWith(
				host.server.getBaseUrl()));
		AcAccountDetail reopened = Robolectric.buildActivity(AcAccountDetail.class).setup().get();
		waitForPicture((ImageView) reopened.findViewById(R.id.avatar), Color.RED);

		bar(main, NavSpaceList.Tag_Add);
		AcGroupList list = follow(main, AcGroupList.class);
		MainHost.clickRow((ListView) list.findViewById(R.id.grouplist), "id", team);
		AcSpaceDetail detail = follow(list, AcSpaceDetail.class);
		click(detail.getWindow().getDecorView(), R.id.lbt_space_mark);
		pickPicture(detail, Color.BLUE);
		// The team's icon column must likewise point at the test server. A detail screen built
		// fresh with the team id must show blue in the first child of the spacemark group.
		waitUntil("the mark stored", () -> MainHost.query("select icon from team where id=?", team).startsWith(
				host.server.getBaseUrl()));
		AcSpaceDetail again = Robolectric.buildActivity(AcSpaceDetail.class, new Intent().putExtra("id", team)).setup()
				.get();
		waitForPicture((ImageView) ((ViewGroup) again.findViewById(R.id.spacemark)).getChildAt(0), Color.BLUE);
	}

	@Test
	public void theSearchFindsATaskByAWordOfItsTitle() throws Exception {
		host.signedIn("li@example.com");
		Main main = host.startMain();
		addOnBoard(host, main, "周五提交季度报告");
		addOnBoard(host, main, "买牛奶");
		bar(main, R.id.nav_bt_search);
		AcNavGlobalContainer search = follow(main, AcNavGlobalContainer.class);
		((TextView) search.findViewById(R.id.et_keyword)).setText("报告");
		// Of the two titles, only the first contains the keyword, so exactly one row is expected.
		final ListView list = (ListView) search.findViewById(R.id.tasklist);
		waitUntil("a result", () -> rows(list).size() == 1);
		assertEquals("周五提交季度报告", rows(list).get(0).get("name"));
	}

	@Test
	public void theMessageListShowsAMessageFromTheService() throws Exception {
		String owner = host.signedIn("li@example.com");
		String team = host.teamSpace("读书会");
		host.signedIn("wang@example.com");
		host.applyToJoin(owner, team, "读书会");
		host.signedIn("li@example.com");

		Main main = host.startMain();
		bar(main, R.id.nav_bt_message);
		AcNavGlobalContainer messages = follow(main, AcNavGlobalContainer.class);
		final ListView list = (ListView) messages.findViewById(R.id.msglist);
		// The applicant's join request must be the owner's single message, and its row view must
		// mention the space's name.
		waitUntil("the message", () -> list.getAdapter().getCount() == 1);
		String shown = MainHost.texts(list.getAdapter().getView(0, null, list)).toString();
		assertTrue(shown, shown.contains("读书会"));
	}

	@Test
	public void aPushedJoinRequestShowsAsANotificationThatOpensTheMessage() throws Exception {
		String owner = host.signedIn("li@example.com");
		String team = host.teamSpace("读书会");
		host.signedIn("wang@example.com");
		String id = host.applyToJoin(owner, team, "读书会");
		host.signedIn("li@example.com");
		// The message's detail, fetched from the service, is handed to PushManager as if it had
		// been pushed. After the main looper and the started services run, a notification must
		// exist under the message id as its number. Its content intent must open AcMsgContent
		// showing the space.
		JSONObject pushed = host.api("message/detail", "message_id", id).getJSONObject("data");
		host.startMain();

		PushManager.handMessage(host.app, pushed.toString());
		ShadowLooper.idleMainLooper();
		host.runStartedServices();
		Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(Integer.parseInt(id));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		AcMsgContent message = Robolectric.buildActivity(AcMsgContent.class, MainHost.parceled(open)).setup().get();
		String shown = MainHost.texts(message.getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("读书会"));
	}

	@Test
	public void statisticsCountTodaysFinishedTasks() throws Exception {
		host.signedIn("li@example.com");
		Main main = host.startMain();
		// Both tasks are placed at noon today so they appear on the timeline. Checking one must
		// store status 1 in schedule_check.
		atNoonToday(addOnBoard(host, main, "买牛奶"));
		atNoonToday(addOnBoard(host, main, "写周报"));
		final ListView timeline = (ListView) menu(main, R.id.lbt_timeline).getView().findViewById(R.id.fg_timeline_list);
		waitUntil("the tasks on the timeline", () -> rows(timeline).toString().contains("写周报"));
		click(MainHost.rowView(timeline, "name", "写周报"), R.id.timeline_tbt);
		waitUntil("the check", () -> "1".equals(MainHost.query("select status from schedule_check")));

		bar(main, R.id.nav_bt_statistics);
		final AcStat stat = follow(main, AcStat.class);
		waitUntil("the counts", () -> stat.findViewById(R.id.emptyview).getVisibility() == View.GONE);
		String shown = MainHost.texts(stat.findViewById(R.id.fg_stat_viewpager)).toString();
		String[] day = stat.getResources().getStringArray(R.array.stat_day);
		// Each of the first two day labels must be followed by a count of 1.
		assertTrue(shown, shown.contains(day[0] + "1") && shown.contains(day[1] + "1"));
	}

	@Test
	public void theManualSyncSendsANewTaskToTheService() throws Exception {
		host.signedIn("li@example.com");
		final Main main = host.startMain();
		final String uid = addOnBoard(host, main, "买牛奶");
		final long space = Long.parseLong(DUserInfo.getInstance().getPrivateSpaceId());
		// Before the sync, the service holds no row for the new task.
		assertNull(host.server.getRow(space, 89, uid));

		bar(main, R.id.nav_bt_sync);
		final CWLBtSync sync = (CWLBtSync) main.findViewById(R.id.nav_bt_sync);
		// The button shows it is syncing at once. The looper is advanced by a second before
		// polling the service for the row and for the end of syncing.
		assertTrue(sync.isSyncing());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		waitUntil("the task on the service", () -> host.server.getRow(space, 89, uid) != null && !sync.isSyncing());
		assertEquals("买牛奶", host.server.getRow(space, 89, uid).optString("name"));
	}

	@Test
	public void logOutReturnsToTheLogin() throws Exception {
		host.signedIn("li@example.com");
		Main main = host.startMain();
		bar(main, R.id.nav_bt_setting);
		AcSettings settings = follow(main, AcSettings.class);
		click(settings.getWindow().getDecorView(), R.id.fg_setting_account);
		AcAccountDetail account = follow(settings, AcAccountDetail.class);
		click(account.getWindow().getDecorView(), R.id.lbt_logout);
		// Logging out ends the session before any further screen runs.
		assertTrue(!DUserInfo.getInstance().isLogin());

		// The next started activity is Main. Starting it while signed out must in turn start the
		// login screen with openmode 1.
		Main again = host.startMain(next(account, Main.class));
		assertEquals(1, next(again, AcLogAndReg.class).getIntExtra("openmode", 0));
	}
}
