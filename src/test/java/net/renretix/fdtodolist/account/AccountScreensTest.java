package net.renretix.fdtodolist.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;

import com.android.volley.toolbox.Volley;
import com.zaltedor.ggg.R;

import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.activity.AcMsgContent;
import net.renretix.fdtodolist.util.DeviceUtil;
import net.renretix.fdtodolist.util.LogRegiHelper;
import net.renretix.fdtodolist.util.WebUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import webstandin.WebServiceStandIn;

/** The account editor and the message screen, each started as its caller starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	private static final String Api = "https://www.service.example/api/v6/";
	private WebServiceStandIn server;
	private Context app;

	@Before
	public void setUp() {
		server = WebServiceStandIn.start();
		System.setProperty(WebUtil.ServiceBaseKey, server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		new GroupDB(app);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty(WebUtil.ServiceBaseKey);
	}

	private interface Cond {
		boolean holds();
	}

	private static void waitFor(Cond c) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!c.holds() && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(c.holds());
	}

	/** A call to the service; the answer, or the error status alone. */
	private JSONObject call(String path, String... kv) throws Exception {
		final String[] got = new String[1];
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		new WebUtil(app, Volley.newRequestQueue(app)).setUrl(Api + path).setParams(p)
				.setWebCommListener(new WebUtil.WebCommListener() {
					public void onSucess(String response, DialogFragment loader) {
						got[0] = response;
					}

					public boolean onError(String status, String response, DialogFragment loader) {
						got[0] = "{\"status\":\"" + status + "\"}";
						return true;
					}
				}).startNetComm();
		waitFor(new Cond() {
			public boolean holds() {
				return got[0] != null;
			}
		});
		return new JSONObject(got[0]);
	}

	private JSONObject signUp(String email) throws Exception {
		return call("user/base", "email", email, "password", "secret1", "dev_id", DeviceUtil.getInitDevId(app));
	}

	/** Signs the device in as this account, as FgLogAndReg does. */
	private void logIn(JSONObject account) throws Exception {
		LogRegiHelper.processResult(account.toString(), false, false);
		DUserInfo.getInstance().set(DUserInfo.LOGIN_STATUS, 0);
	}

	private static Intent withTag(Class<?> c, int fgTypeTag) {
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("fgtypetag", fgTypeTag);
	}

	private static void submit(final Activity ac, String text) {
		ShadowLooper.idleMainLooper();
		((EditText) ac.findViewById(R.id.et_content)).setText(text);
		ac.findViewById(R.id.ok).performClick();
	}

	private static Cond finishing(final Activity ac) {
		return new Cond() {
			public boolean holds() {
				return ac.isFinishing();
			}
		};
	}

	@Test
	public void changesTheNicknameAndMailsAForgottenPassword() throws Exception {
		logIn(signUp("li@mail.example"));

		Activity nick = Robolectric.buildActivity(AcAccountFgContainer.class, withTag(AcAccountFgContainer.class,
				R.id.lbt_nick)).setup().get();
		submit(nick, "小李");
		waitFor(finishing(nick));
		assertEquals("小李", DUserInfo.getInstance().getAsStr(DUserInfo.NICKNAME));
		assertEquals("小李", call("user/login", "email", "li@mail.example", "password", "secret1", "dev_id", "d")
				.optString("nickname"));

		// From the login screen's "forgot password": an invalid address is refused here.
		Activity mail = Robolectric.buildActivity(AcAccountFgContainer.class, withTag(AcAccountFgContainer.class,
				R.id.bt_forget_pw)).setup().get();
		submit(mail, "li@mail");
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.tip_email_invalidate), ShadowToast.getTextOfLatestToast());
		assertFalse(mail.isFinishing());
		submit(mail, "li@mail.example");
		waitFor(finishing(mail));
		assertEquals(app.getString(R.string.tip_findpw_mail_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theOwnerAgreesToAJoinRequest() throws Exception {
		JSONObject owner = signUp("owner@mail.example");
		JSONObject team = call("team/base", "user_id", owner.optString("user_id"), "token", owner.optString("token"),
				"name", "读书会", "total_size", "5", "price_type", "12", "original_price", "250", "_try", "1")
				.getJSONObject("team");
		JSONObject b = signUp("wang@mail.example");
		JSONObject apply = call("message/base", "user_id", b.optString("user_id"), "token", b.optString("token"),
				"type", "1", "event", "11", "recipient", owner.optString("user_id"), "_data", new JSONObject()
						.put("id", team.optString("id")).put("name", "读书会").put("operate", "0").toString());
		logIn(owner);

		// As a push notification opens it: by the message's id.
		Activity ac = Robolectric.buildActivity(AcMsgContent.class, new Intent(app, AcMsgContent.class).putExtra(
				AcMsgContent.Key_MesgId, apply.getJSONObject("data").getInt("message_id"))).setup().get();
		final ViewGroup ops = (ViewGroup) ac.findViewById(R.id.lc_msg_operate);
		waitFor(new Cond() {
			public boolean holds() {
				return ops.getChildCount() == 2;
			}
		});
		assertTrue(((TextView) ac.findViewById(R.id.tv_msgtitle)).getText().toString().contains("读书会"));
		TextView agree = (TextView) ops.getChildAt(1);
		assertEquals(app.getString(R.string.label_apply_agree), agree.getText().toString());
		agree.performClick();
		waitFor(finishing(ac));
		assertEquals(app.getString(R.string.label_apply_agreed), ShadowToast.getTextOfLatestToast());
		// The applicant is now a member of the space.
		assertTrue(call("user/login", "email", "wang@mail.example", "password", "secret1", "dev_id", "d")
				.getJSONArray("teams").toString().contains("读书会"));
	}
}
