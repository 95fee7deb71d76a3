/*
 * Runs the paths into and out of Main in Robolectric: the first-open guide to register or log in,
 * a stored login that sends Main to the login screen, the open password, third-party sign-ins, the
 * version check, the back key and an old database at start. Each test prepares device state (an
 * account, a login status, an access password, a handed identity or server answer), starts Main
 * through MainHost, then follows the intents each screen starts. A sign-in that succeeds starts
 * Main again, and that intent is run through host.startMain to check that the private space's
 * board shows. Static identities handed to sign-in classes are reset in finally blocks so later
 * tests do not see them.
 */
package com.zaltedor.ggg.activity;

import static com.zaltedor.ggg.activity.MainHost.click;
import static com.zaltedor.ggg.activity.MainHost.content;
import static com.zaltedor.ggg.activity.MainHost.follow;
import static com.zaltedor.ggg.activity.MainHost.next;
import static com.zaltedor.ggg.activity.MainHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.sina.weibo.sdk.widget.LoginButton;
import com.tencent.tauth.Tencent;
import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.account.AcLogAndReg;
import net.renretix.fdtodolist.account.FgOpenPw;
import net.renretix.fdtodolist.account.FgSoftGuideSplash;
import net.renretix.fdtodolist.activity.setting.AcSettingAbout;
import net.renretix.fdtodolist.fdlist.FgTaskFD;
import net.renretix.fdtodolist.navglobal.AcSettings;
import net.renretix.fdtodolist.opensocial.douban.DoubanOAuth;
import net.renretix.olddatatrans.OldDataAc;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start: the guide, register, log in, the open password, leaving Main; from Main on. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	/**
	 * Public, as JUnit requires of a rule field; it gives each test a fresh server, database and
	 * Main controller.
	 */
	@Rule
	public final MainHost host = new MainHost();

	private static void fill(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * The failure message also carries the latest toast's text, so a timeout shows what was said
	 * instead of the expected string.
	 */
	private void waitToast(final int res) throws Exception {
		waitUntil(host.app.getString(res) + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")", () -> host.app.getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The start board of the private space, where a register or log in ends. */
	private void assertOnPrivateBoard(Main main) {
		assertTrue(content(main) instanceof FgTaskFD);
		String privateSpace = DUserInfo.getInstance().getPrivateSpaceId();
		// Requiring a non-empty id keeps the equality below from passing when both sides are
		// empty.
		assertTrue(privateSpace.length() > 0);
		assertEquals(privateSpace, ((FgTaskFD) content(main)).getSpaceId());
	}

	@Test
	public void firstOpenGuideLeadsToRegisterAndEndsOnThePrivateBoard() throws Exception {
		// No account is signed in here, so Main's first screen is the guide.
		Main main = host.startMain();
		assertTrue(content(main) instanceof FgSoftGuideSplash);
		click(main.findViewById(R.id.fl_content), R.id.bt_guide_register);

		Intent toReg = next(main, AcLogAndReg.class);
		// openmode 2 is what the guide's register button sends; the login paths below send 1 and
		// 3.
		assertEquals(2, toReg.getIntExtra("openmode", 0));
		AcLogAndReg reg = org.robolectric.Robolectric.buildActivity(AcLogAndReg.class, toReg).setup().get();
		fill(reg, R.id.et_account, "new@example.com");
		fill(reg, R.id.et_pw, "secret1");
		fill(reg, R.id.et_pw2, "secret1");
		click(reg.getWindow().getDecorView(), R.id.bt_register);

		// next asserts the register screen started Main; startMain(Intent) builds Main from that
		// intent and runs it until its first screen shows.
		assertOnPrivateBoard(host.startMain(next(reg, Main.class)));
		assertTrue(DUserInfo.getInstance().isLogin());
	}

	@Test
	public void registerWithATakenEmailIsTold() throws Exception {
		// The account already exists on the server, so the register below is refused with the
		// toast checked after it.
		host.signUp("taken@example.com", "secret1");
		Main main = host.startMain();
		click(main.findViewById(R.id.fl_content), R.id.bt_guide_register);
		AcLogAndReg reg = follow(main, AcLogAndReg.class);
		fill(reg, R.id.et_account, "taken@example.com");
		fill(reg, R.id.et_pw, "secret1");
		fill(reg, R.id.et_pw2, "secret1");
		click(reg.getWindow().getDecorView(), R.id.bt_register);
		waitToast(R.string.email_exist_already);
		assertTrue(!DUserInfo.getInstance().isLogin());
	}

	@Test
	public void aStoredIdOpensTheLoginWhereAWrongPasswordIsToldAndTheRightOneEndsOnTheBoard() throws Exception {
		host.signedIn("li@example.com");
		// signedIn sets LOGIN_STATUS to 0; with 1, Main starts the login screen (openmode 1) and
		// finishes, as the next two assertions check.
		DUserInfo.getInstance().set(DUserInfo.LOGIN_STATUS, 1);
		Main main = host.startMain();
		Intent toLogin = next(main, AcLogAndReg.class);
		assertEquals(1, toLogin.getIntExtra("openmode", 0));
		assertTrue(main.isFinishing());

		AcLogAndReg login = org.robolectric.Robolectric.buildActivity(AcLogAndReg.class, toLogin).setup().get();
		fill(login, R.id.et_account, "li@example.com");
		fill(login, R.id.et_pw, "wrong12");
		click(login.getWindow().getDecorView(), R.id.bt_login);
		waitToast(R.string.account_or_pw_wrong);

		fill(login, R.id.et_pw, "secret1");
		click(login.getWindow().getDecorView(), R.id.bt_login);
		assertOnPrivateBoard(host.startMain(next(login, Main.class)));
	}

	private Main openPwMain() throws Exception {
		host.signedIn("li@example.com");
		// With "2580" stored, Main shows the password pad first; "1234" is refused with a toast
		// and the pad stays, then "2580" gives the board.
		DUserInfo.getInstance().set(DUserInfo.ACCESS_PASSWORD, "2580");
		Main main = host.startMain();
		assertTrue(content(main) instanceof FgOpenPw);
		return main;
	}

	private static void keys(Main main, int... ids) {
		for (int id : ids) {
			// Each digit is a separate click on the pad inside fl_content, idling the looper after
			// every press.
			click(main.findViewById(R.id.fl_content), id);
		}
	}

	@Test
	public void theOpenPasswordUnlocksAndAWrongOneIsTold() throws Exception {
		Main main = openPwMain();
		keys(main, R.id.bt_1, R.id.bt_2, R.id.bt_3, R.id.bt_4);
		assertEquals(host.app.getString(R.string.tip_open_pw_wrong), ShadowToast.getTextOfLatestToast());
		assertTrue(content(main) instanceof FgOpenPw);

		keys(main, R.id.bt_2, R.id.bt_5, R.id.bt_8, R.id.bt_0);
		assertTrue(content(main) instanceof FgTaskFD);
	}

	@Test
	public void aForgottenOpenPasswordLeadsToTheLoginThatReleasesIt() throws Exception {
		Main main = openPwMain();
		click(main.findViewById(R.id.fl_content), R.id.tv_forget_open_pw);
		// The forgotten-password link opens the login screen with openmode 3.
		assertEquals(3, next(main, AcLogAndReg.class).getIntExtra("openmode", 0));
	}

	/** The login screen a first open leads to (the guide's "已有账号，登录"). */
	private AcLogAndReg loginFromGuide() throws Exception {
		// Unsigned, so Main shows the guide, whose login button leads to the login screen.
		Main main = host.startMain();
		click(main.findViewById(R.id.fl_content), R.id.bt_guide_login);
		return follow(main, AcLogAndReg.class);
	}

	@Test
	public void anEmailTypedWithATrailingSpaceLogsIn() throws Exception {
		host.signUp("li@example.com", "secret1");
		AcLogAndReg login = loginFromGuide();
		// The trailing space in the email must not stop the log in from reaching the board.
		fill(login, R.id.et_account, "li@example.com ");
		fill(login, R.id.et_pw, "secret1");
		click(login.getWindow().getDecorView(), R.id.bt_login);
		assertOnPrivateBoard(host.startMain(next(login, Main.class)));
	}

	@Test
	public void weiboSignInWithAHandedIdentityLogsIn() throws Exception {
		LoginButton.handIdentity("5501", "wb-token", 3600, "{\"id\":5501,\"screen_name\":\"微博用户\"}");
		try {
			AcLogAndReg login = loginFromGuide();
			click(login.getWindow().getDecorView(), R.id.bt_login_weibo);
			assertOnPrivateBoard(host.startMain(next(login, Main.class)));
			assertEquals("微博用户", DUserInfo.getInstance().getAsStr(DUserInfo.NICKNAME));
		} finally {
			// Resetting in finally keeps the handed identity from reaching later tests even when
			// an assertion above fails.
			LoginButton.handIdentity(null, null, 0, null);
		}
	}

	@Test
	public void qqSignInWithAHandedIdentityLogsIn() throws Exception {
		Tencent.handIdentity("QQ77", "qq-token", 3600, new JSONObject().put("nickname", "企鹅"));
		try {
			AcLogAndReg login = loginFromGuide();
			click(login.getWindow().getDecorView(), R.id.ibt_login_qq);
			assertOnPrivateBoard(host.startMain(next(login, Main.class)));
			assertEquals("企鹅", DUserInfo.getInstance().getAsStr(DUserInfo.NICKNAME));
		} finally {
			Tencent.handIdentity(null, null, 0, null);
		}
	}

	@Test
	public void doubanSignInWithAHandedIdentityLogsIn() throws Exception {
		DoubanOAuth.handIdentity("db88", "db-token", 3600);
		// The server answers the user request for this token with this profile, whose "name"
		// becomes the nickname checked below.
		host.server.handDoubanUser("db-token", new JSONObject().put("id", "db88").put("name", "豆友").put("desc", "爱读书"));
		try {
			AcLogAndReg login = loginFromGuide();
			click(login.getWindow().getDecorView(), R.id.ibt_login_douban);
			Intent toDouban = next(login, DoubanOAuth.class);
			Activity douban = Robolectric.buildActivity(DoubanOAuth.class, toDouban).setup().get();
			// Robolectric does not return results between activities by itself, so the Douban
			// screen's result intent is delivered to the login screen as its activity result.
			shadowOf(login).receiveResult(toDouban, Activity.RESULT_OK, shadowOf(douban).getResultIntent());
			assertOnPrivateBoard(host.startMain(next(login, Main.class)));
			assertEquals("豆友", DUserInfo.getInstance().getAsStr(DUserInfo.NICKNAME));
		} finally {
			DoubanOAuth.handIdentity(null, null, 0);
		}
	}

	@Test
	public void aNewerVersionIsOfferedInAboutAndAForcedOneDeclinedFinishesMain() throws Exception {
		// version_code 2 with force 0: an optional update, offered when asked for in About.
		host.server.setVersionText("{\"version_code\":2,\"version_name\":\"2.0\",\"force\":0,\"intro\":\"更新说明\",\"url\":\"\"}");
		host.signedIn("li@example.com");
		Main main = host.startMain();
		MainHost.bar(main, R.id.nav_bt_setting);
		AcSettings settings = follow(main, AcSettings.class);
		click(settings.getWindow().getDecorView(), R.id.fg_setting_about);
		AcSettingAbout about = follow(settings, AcSettingAbout.class);
		// The dialog shown before the click is kept so the wait can tell when a new one appears.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(about.getWindow().getDecorView(), R.id.setting_about_version);
		waitUntil("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals("更新说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A forced update (force 1) is now offered on start, so a second Main is started and its
		// looper clock moved on.
		host.server.setVersionText("{\"version_code\":3,\"version_name\":\"3.0\",\"force\":1,\"intro\":\"必须更新\",\"url\":\"\"}");
		final Main again = host.startMain();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the check runs 1.6 s after the start
		waitUntil("the forced offer", () -> "必须更新".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage().toString()));
		// Declining a forced update must finish Main.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(again.isFinishing());
	}

	private static void back(Main main) {
		// Both the down and the up of the back key are sent, as a real press delivers them.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void backLeavesTheBigBoardThenReturnsToTheStartViewThenTwiceWithinASecondLeavesMain() throws Exception {
		host.signedIn("li@example.com");
		Main main = host.startMain();
		// The second list board sets display mode 2; one back returns the board to mode 0 instead
		// of leaving.
		click(main.findViewById(R.id.fl_content), R.id.fdcore_listboard_2);
		assertEquals(2, ((FgTaskFD) content(main)).getDisplayMode());
		back(main);
		assertEquals(0, ((FgTaskFD) content(main)).getDisplayMode());

		MainHost.menu(main, R.id.lbt_memo);
		// Back from another drawer entry returns to the board, not out of Main.
		back(main);
		assertTrue(content(main) instanceof FgTaskFD);

		// On the start view the first back only shows the quit tip and keeps Main; the second,
		// sent straight after, finishes it.
		back(main);
		assertEquals(host.app.getString(R.string.tip_quit), ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void anOldDatabaseAtStartLeadsToTheMove() throws Exception {
		// An empty "ezdo" database is created; its presence alone makes Main start OldDataAc and
		// finish.
		host.app.openOrCreateDatabase("ezdo", 0, null).close();
		Main main = host.startMain();
		next(main, OldDataAc.class);
		assertTrue(main.isFinishing());
	}
}
