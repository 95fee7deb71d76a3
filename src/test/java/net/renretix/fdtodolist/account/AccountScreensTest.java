/*
 * Drives the account editor and the message screen under Robolectric, each started with the intent
 * extras its caller sends, while the MainHost rule supplies the application and the server calls.
 * Each test first sets up accounts through host.signUp or host.api and marks one user as signed
 * in. It then fills and clicks the screen and waits with waitUntil for the asynchronous request to
 * end in finish(). Only after that wait does it check the local DUserInfo, the latest toast and
 * what a fresh server login returns, because those reflect the request only once it has completed.
 */
package net.renretix.fdtodolist.account;

import static com.zaltedor.ggg.activity.MainHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.MainHost;

import net.renretix.fdtodolist.activity.AcMsgContent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The account editor and the message screen, each started as its caller starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	/**
	 * JUnit builds a new test instance per test method, so each test gets its own host; host.app
	 * is the Context used for intents and string lookups below.
	 */
	@Rule
	public final MainHost host = new MainHost();

	/**
	 * The tests pass the id of the button that opens each editor (R.id.lbt_nick,
	 * R.id.bt_forget_pw) as "fgtypetag", and the container shows a different form for each.
	 */
	private Intent withTag(Class<?> c, int fgTypeTag) {
		return new Intent(host.app, c).putExtra("fgtypetag", fgTypeTag);
	}

	private static void submit(final Activity ac, String text) {
		// Drains pending main-thread work, such as toasts or a previous submit's callbacks, before
		// the field is filled and ok is clicked.
		ShadowLooper.idleMainLooper();
		((EditText) ac.findViewById(R.id.et_content)).setText(text);
		ac.findViewById(R.id.ok).performClick();
	}

	@Test
	public void changesTheNicknameAndMailsAForgottenPassword() throws Exception {
		// The later user/login with "secret1" relies on the account that signedIn sets up for this
		// address.
		host.signedIn("li@mail.example");

		final Activity nick = Robolectric.buildActivity(AcAccountFgContainer.class, withTag(AcAccountFgContainer.class,
				R.id.lbt_nick)).setup().get();
		submit(nick, "小李");
		// Finishing is how the screen reports that the server accepted the nickname, so both the
		// local and the server checks must come after this wait.
		waitUntil("the nickname", () -> nick.isFinishing());
		assertEquals("小李", DUserInfo.getInstance().getAsStr(DUserInfo.NICKNAME));
		// A fresh login reads the nickname back from the server, showing that the change went
		// beyond the local DUserInfo.
		assertEquals("小李", host.api("user/login", "email", "li@mail.example", "password", "secret1", "dev_id", "d")
				.optString("nickname"));

		// From the login screen's "forgot password": an invalid address is refused here.
		final Activity mail = Robolectric.buildActivity(AcAccountFgContainer.class, withTag(AcAccountFgContainer.class,
				R.id.bt_forget_pw)).setup().get();
		// This address is refused on the device: the invalid-email toast appears and the screen
		// stays open for another try.
		submit(mail, "li@mail");
		// Lets the toast posted by the click run before the latest toast is read.
		ShadowLooper.idleMainLooper();
		assertEquals(host.app.getString(R.string.tip_email_invalidate), ShadowToast.getTextOfLatestToast());
		assertFalse(mail.isFinishing());
		submit(mail, "li@mail.example");
		// The sent toast is checked only after the screen finishes, once the mail request has
		// succeeded.
		waitUntil("the mail", () -> mail.isFinishing());
		assertEquals(host.app.getString(R.string.tip_findpw_mail_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theOwnerAgreesToAJoinRequest() throws Exception {
		// Everything before the sign-in happens on the server: the owner creates a team, and a
		// second user sends the owner a message whose _data carries that team's id and name.
		JSONObject owner = host.signUp("owner@mail.example", "secret1");
		JSONObject team = host.api("team/base", "user_id", owner.optString("user_id"), "token", owner.optString("token"),
				"name", "读书会", "total_size", "5", "price_type", "12", "original_price", "250", "_try", "1")
				.getJSONObject("team");
		JSONObject b = host.signUp("wang@mail.example", "secret1");
		JSONObject apply = host.api("message/base", "user_id", b.optString("user_id"), "token", b.optString("token"),
				"type", "1", "event", "11", "recipient", owner.optString("user_id"), "_data", new JSONObject()
						.put("id", team.optString("id")).put("name", "读书会").put("operate", "0").toString());
		host.signedIn("owner@mail.example");

		// As a push notification opens it: by the message's id.
		final Activity ac = Robolectric.buildActivity(AcMsgContent.class, new Intent(host.app, AcMsgContent.class).putExtra(
				AcMsgContent.Key_MesgId, apply.getJSONObject("data").getInt("message_id"))).setup().get();
		final ViewGroup ops = (ViewGroup) ac.findViewById(R.id.lc_msg_operate);
		// The operation buttons arrive asynchronously; of the two, the second is expected to be
		// the agree button.
		waitUntil("the operations", () -> ops.getChildCount() == 2);
		assertTrue(((TextView) ac.findViewById(R.id.tv_msgtitle)).getText().toString().contains("读书会"));
		TextView agree = (TextView) ops.getChildAt(1);
		assertEquals(host.app.getString(R.string.label_apply_agree), agree.getText().toString());
		agree.performClick();
		waitUntil("the agreement", () -> ac.isFinishing());
		assertEquals(host.app.getString(R.string.label_apply_agreed), ShadowToast.getTextOfLatestToast());
		// The applicant is now a member of the space.
		assertTrue(host.api("user/login", "email", "wang@mail.example", "password", "secret1", "dev_id", "d")
				.getJSONArray("teams").toString().contains("读书会"));
	}
}
