/*
 * Tests the space screens end to end: the list, search and join, creating trial and paid spaces,
 * renaming, removing a member, and the upgrade, renewal and payment orders. Accounts and spaces
 * are made on the server through api, which fails the test on any status other than success.
 * signIn passes the server's reply through LogRegiHelper as the app does after login, so DUserInfo
 * holds that user. Each screen is started with the intent its caller sends, often taken from the
 * previous screen with next. Checks read screen text, local rows through query, and the server's
 * own lists.
 */
package net.renretix.fdtodolist.space;

import static com.zaltedor.ggg.activity.MainHost.next;
import static com.zaltedor.ggg.activity.MainHost.query;
import static com.zaltedor.ggg.activity.MainHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTeamUserMap;
import cn.fenvefen.xsqlite.model.MUser;

import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.MainHost;

import java.lang.reflect.Field;
import java.util.Map;

import net.renretix.fdtodolist.common.StatusWeb;
import net.renretix.fdtodolist.util.LogRegiHelper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Spaces, members and payments, each screen started with its caller's intent, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpacesTest {

	@Rule
	public final MainHost host = new MainHost();

	/** A POST to the stand-in as the signed-in user (or, for the account calls, as nobody), which must succeed. */
	private JSONObject api(String path, String... kv) throws Exception {
		JSONObject o = host.api(path, kv);
		// The path is the assertion message, so a failure names the call that failed.
		assertEquals(path, StatusWeb.Success, o.optString("status"));
		return o;
	}

	private String signIn(String path, String email) throws Exception {
		// Used with user/base to register and with user/login to sign in again; returns the
		// server's user id.
		JSONObject o = api(path, "email", email, "password", "secret1");
		// Hands the reply to the app's own login handling so the local user data becomes this
		// user's.
		LogRegiHelper.processResult(o.toString(), false, false);
		// Set after processResult, so it replaces whatever that call stored for LOGIN_STATUS.
		DUserInfo.getInstance().set(DUserInfo.LOGIN_STATUS, 0);
		return o.optString("user_id");
	}

	/** A trial space of 5 members, made on the server only. */
	private String trialSpace(String name) throws Exception {
		return api("team/base", "name", name, "total_size", "5", "price_type", "1", "original_price", "25.0", "_try",
				"1").optJSONObject("team").optString("id");
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private Intent intentOf(Class<?> cls, String... kv) {
		// kv alternates extra names and string values.
		Intent i = new Intent(host.app, cls);
		for (int k = 0; k < kv.length; k += 2) {
			i.putExtra(kv[k], kv[k + 1]);
		}
		return i;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran, so a button with no listener
		// fails here.
		assertTrue(a.findViewById(id).performClick());
	}

	private void waitToast(final int res) throws Exception {
		// Polls until the latest toast equals the resource's text; that text also names what is
		// awaited if the wait fails.
		waitUntil(host.app.getString(res), () -> host.app.getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void groupListShowsTheUsersSpacesAfterARefresh() throws Exception {
		signIn("user/base", "li@mail.example");
		trialSpace("读书会");
		AcGroupList ac = start(AcGroupList.class, intentOf(AcGroupList.class));
		final ListView list = (ListView) ac.findViewById(R.id.grouplist);
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount()); // the header: the new space is on the server only

		// Reads the refresh listener from SwipeRefreshLayout's private field and calls it, as a
		// pull gesture would, so the list reloads from the server.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(ac.findViewById(R.id.swipe_container))).onRefresh();
		waitUntil("the space", () -> list.getAdapter().getCount() == 2);
		// Row 0 is the header, so the new space is row 1.
		assertEquals("读书会", ((Map<?, ?>) list.getAdapter().getItem(1)).get("name"));
	}

	@Test
	public void groupSearchFindsByTwoCharactersAndApplies() throws Exception {
		signIn("user/base", "li@mail.example");
		trialSpace("设计小组");
		// A second user who is not in the space does the search, so the join button is enabled.
		signIn("user/base", "wang@mail.example");
		AcGroupSearch ac = start(AcGroupSearch.class, intentOf(AcGroupSearch.class));
		final ListView list = (ListView) ac.findViewById(R.id.lv_searchresult);
		TextView keyword = (TextView) ac.findViewById(R.id.search_et_keyword);

		keyword.setText("设");
		click(ac, R.id.ibt_search);
		// One character is refused with a toast asking for more; two characters run the search.
		assertEquals(host.app.getString(R.string.tip_input_space_keyword_inputmore), ShadowToast.getTextOfLatestToast());
		keyword.setText("设计");
		click(ac, R.id.ibt_search);
		waitUntil("a result", () -> list.getAdapter().getCount() == 1);

		// The row view is built straight from the adapter rather than taken from the laid-out
		// list.
		View join = list.getAdapter().getView(0, null, list).findViewById(R.id.bt_joingroup);
		assertTrue(join.isEnabled());
		join.performClick();
		waitToast(R.string.space_join_apply_success);
	}

	@Test
	public void createTrialSpace() throws Exception {
		signIn("user/base", "li@mail.example");
		final AcSpaceCreate ac = start(AcSpaceCreate.class, intentOf(AcSpaceCreate.class));
		// The trial option becomes visible only after the screen's asynchronous loading.
		waitUntil("trial allowed", () -> ac.findViewById(R.id.lbt_freetry).getVisibility() == View.VISIBLE);
		((TextView) ac.findViewById(R.id.et_group_name)).setText("读书会");
		click(ac, R.id.lbt_freetry);
		// Choosing the trial fills in a member count of 5.
		assertEquals("5", text(ac, R.id.et_group_membernumber));
		click(ac, R.id.bt_positive);
		waitToast(R.string.create_space_success);
		assertTrue(ac.isFinishing());
		// A trial space is stored locally with status 0; the paid flow below leaves status 1.
		assertEquals("0", query("select status from team where name='读书会'"));
	}

	@Test
	public void createPaidSpaceWithPromoCodeToPayAndItStaysUnpaid() throws Exception {
		signIn("user/base", "li@mail.example");
		host.server.addPromoCode("GOOD10", 10);
		host.server.addExpiredPromoCode("OLD1");
		final AcSpaceCreate ac = start(AcSpaceCreate.class, intentOf(AcSpaceCreate.class));
		// Waits for the yearly price per member, 50.0, to load.
		waitUntil("prices", () -> text(ac, R.id.tv_price_yearly).contains("50.0"));
		((TextView) ac.findViewById(R.id.et_group_name)).setText("设计组");
		((TextView) ac.findViewById(R.id.et_group_membernumber)).setText("3");
		// 3 members at 50.0 gives 150.0.
		assertEquals("实付150.0元", text(ac, R.id.tv_realpay));

		click(ac, R.id.lbt_promocode);
		// next returns the intent the screen tried to start, which is then started as its own
		// activity.
		Intent codeIntent = next(ac, AcPromocode.class);
		final AcPromocode code = start(AcPromocode.class, codeIntent);
		((TextView) code.findViewById(R.id.et_promocode)).setText("OLD1");
		click(code, R.id.bt_positive);
		waitToast(R.string.promocode_expired);
		assertFalse(code.isFinishing());
		((TextView) code.findViewById(R.id.et_promocode)).setText("GOOD10");
		click(code, R.id.bt_positive);
		waitUntil("the code", () -> code.isFinishing());
		// Delivers the code screen's result intent to the create screen's onActivityResult, as the
		// system would.
		shadowOf(ac).receiveResult(codeIntent, Activity.RESULT_OK, shadowOf(code).getResultIntent());
		assertEquals("应付150.0元，优惠10.0元", text(ac, R.id.tv_paydetail));

		click(ac, R.id.bt_positive);
		Intent payIntent = next(ac, AcSpacePay.class);
		Bundle b = payIntent.getExtras();
		assertEquals(1, b.getInt("ordertype"));
		// 150.0 minus the 10.0 discount gives 140.0 as the order's discount_price.
		assertEquals(140.0, new JSONObject(b.getString("orderinfo")).getDouble("discount_price"), 0.001);
		// The space already exists locally with status 1 before any payment.
		assertEquals("1", query("select status from team where id=?", b.getString("spaceid")));

		AcSpacePay pay = start(AcSpacePay.class, payIntent);
		assertEquals("实付140.0元", text(pay, R.id.tv_realpay));
		click(pay, R.id.lbt_pay_bank);
		click(pay, R.id.bt_positive);
		Intent detailIntent = next(pay, AcSpacePayDetail.class);
		// Choosing the bank row gives pay_channel 11.
		assertEquals(11, detailIntent.getIntExtra("pay_channel", 0));
		AcSpacePayDetail detail = start(AcSpacePayDetail.class, detailIntent);
		assertEquals("需支付：140.0元", text(detail, R.id.tv_realpay));
		// Back on the detail screen reopens the pay screen, with the bank choice still selected
		// and the same amount.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AcSpacePay back = start(AcSpacePay.class, next(detail, AcSpacePay.class));
		assertTrue(back.findViewById(R.id.lbt_pay_bank).isSelected());
		assertEquals("实付140.0元", text(back, R.id.tv_realpay));

		// On the server the new space still has status 1 after leaving payment.
		JSONObject mine = api("team/list").getJSONArray("data").getJSONObject(1);
		assertEquals("设计组", mine.getString("name"));
		assertEquals("1", mine.getString("status"));
	}

	@Test
	public void spaceDetailShowsASpaceAndRenamesIt() throws Exception {
		signIn("user/base", "li@mail.example");
		String id = trialSpace("读书会");
		// A fresh login after the space exists, before the detail screen opens by its id.
		signIn("user/login", "li@mail.example");
		ActivityController<AcSpaceDetail> controller = Robolectric.buildActivity(AcSpaceDetail.class,
				intentOf(AcSpaceDetail.class, "id", id)).setup();
		AcSpaceDetail ac = controller.get();
		assertTrue(text(ac, R.id.tv_space_name).contains("读书会"));
		assertTrue(text(ac, R.id.tv_space_capacity).contains("5"));

		click(ac, R.id.lbt_space_name);
		final AcSpaceFgDetailContainer edit = start(AcSpaceFgDetailContainer.class,
				next(ac, AcSpaceFgDetailContainer.class));
		assertEquals("读书会", text(edit, R.id.et_content));
		((TextView) edit.findViewById(R.id.et_content)).setText("读书会二组");
		click(edit, R.id.ok);
		waitUntil("the rename", () -> edit.isFinishing());
		// The rename reached the local team table.
		assertEquals("读书会二组", query("select name from team where id=?", id));
		// Pausing and resuming makes the detail screen show the new name.
		controller.pause().resume();
		assertTrue(text(ac, R.id.tv_space_name).contains("读书会二组"));
	}

	@Test
	public void membersManageRemovesAMember() throws Exception {
		String owner = signIn("user/base", "li@mail.example");
		String id = trialSpace("读书会");
		String member = signIn("user/base", "wang@mail.example");
		// applyToJoin returns the request's message id, which the owner's reply below names as
		// message_id.
		String apply = host.applyToJoin(owner, id, "读书会");
		signIn("user/login", "li@mail.example");
		api("message/base", "type", "1", "event", "12", "recipient", member, "message_id", apply, "_data",
				"{\"id\":\"" + id + "\",\"name\":\"读书会\",\"operate\":1}");
		// the member's rows as team/user brings them
		new MTeamUserMap(id).setData("uid", "tu" + member).setData("team_id", id).setData("user_id", member)
				.setData("role", 56).setData("status", 0).add();
		new MUser().setData("user_id", member).setData("nickname", "wang").add();
		// A membership in team 7 that must survive the removal; it is checked at the end.
		new MTeamUserMap(7).setData("uid", "tu7" + member).setData("team_id", 7).setData("user_id", member)
				.setData("role", 56).setData("status", 0).add(); // the member's place in another team

		FragmentActivity ac = start(AcMembersManage.class,
				intentOf(AcMembersManage.class, "id", id, "user_id", owner, "name", "读书会"));
		final ListView list = (ListView) ac.findViewById(R.id.memberlist);
		waitUntil("the members", () -> list.getAdapter().getCount() == 2);
		// The row order is not fixed, so the member's row is found by user_id.
		int row = member.equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("user_id")) ? 0 : 1;
		View other = list.getAdapter().getView(1 - row, null, list).findViewById(R.id.bt);
		assertEquals(View.GONE, other.getVisibility()); // the admin's own row

		// The member's remove button opens a confirmation dialog fragment under the empty tag.
		list.getAdapter().getView(row, null, list).findViewById(R.id.bt).performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) ac.getSupportFragmentManager().findFragmentByTag("");
		assertNotNull(dialog);
		dialog.getView().findViewById(R.id.bt_positive).performClick();
		waitToast(R.string.tip_remove_member_suceed);
		assertEquals(1, list.getAdapter().getCount());
		// Removed locally from this team only, while the row for team 7 remains.
		assertEquals("0", query("select count(*) from team_user_map where user_id=? and team_id=?", member, id));
		assertEquals("1", query("select count(*) from team_user_map where user_id=? and team_id=7", member));
		// On the server the team now has a single member.
		assertEquals(1, api("team/user", "team_id", id).getJSONObject("data").length()); // the owner alone
	}

	@Test
	public void upgradeAndRenewalReachThePayScreenWithTheirOrders() throws Exception {
		signIn("user/base", "li@mail.example");
		String id = trialSpace("读书会");

		final AcSpaceUpgrade up = start(AcSpaceUpgrade.class, intentOf(AcSpaceUpgrade.class, "id", id));
		// The upgrade adds one member at the trial's 5.0 rate: 5 to 6 members for 5.0, ordertype
		// 3.
		waitUntil("the price", () -> text(up, R.id.tv_upgrade_fee).contains("5.0"));
		click(up, R.id.bt_positive);
		Bundle b = next(up, AcSpacePay.class).getExtras();
		assertEquals(3, b.getInt("ordertype"));
		JSONObject order = new JSONObject(b.getString("orderinfo"));
		assertEquals(6, order.getInt("new_total_size"));
		assertEquals(5.0, order.getDouble("discount_price"), 0.001);

		final AcSpaceRenewal renew = start(AcSpaceRenewal.class, intentOf(AcSpaceRenewal.class, "id", id));
		// The renewal costs 250.0 with price_type 12, ordertype 2.
		waitUntil("the price", () -> text(renew, R.id.tv_renewal_fee).contains("250.0"));
		click(renew, R.id.bt_positive);
		b = next(renew, AcSpacePay.class).getExtras();
		assertEquals(2, b.getInt("ordertype"));
		order = new JSONObject(b.getString("orderinfo"));
		assertEquals(12, order.getInt("price_type"));
		assertEquals(250.0, order.getDouble("discount_price"), 0.001);
	}
}
