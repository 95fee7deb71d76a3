package net.renretix.fdtodolist.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;

import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.common.ApiUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import webstandin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	private WebServiceStandIn server;
	private Context app;
	private final Map<String, String> got = new HashMap<String, String>();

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

	private void waitFor(String key) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!got.containsKey(key) && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("no " + key, got.containsKey(key));
	}

	/** Calls the service as FgLogAndReg does; returns "0" or the error status, the answer in "response". */
	private String call(String url, String email, String pw) throws InterruptedException {
		got.clear();
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", pw);
		params.put("dev_id", DeviceUtil.getInitDevId(app));
		params.put("_data", DeviceUtil.getDevInfo(app).toString());
		new WebUtil(app, Volley.newRequestQueue(app)).setMethod(1).setLoader(null).setUrl(url).setParams(params)
				.setWebCommListener(new WebUtil.WebCommListener() {
					@Override
					public void onSucess(String response, DialogFragment loader) {
						got.put("response", response);
						got.put("status", "0");
					}

					@Override
					public boolean onError(String status, String response, DialogFragment loader) {
						got.put("status", status);
						return true;
					}
				}).startNetComm();
		waitFor("status");
		return got.get("status");
	}

	private String signUp() throws Exception {
		assertEquals("0", call("https://www.tasks-service.example/api/v6/user/base", "li@mail.example", "secret1"));
		LogRegiHelper.processResult(got.get("response"), false, false);
		DUserInfo.getInstance().set(DUserInfo.LOGIN_STATUS, 0);
		return new JSONObject(got.get("response")).optString("user_id");
	}

	@Test
	public void registerLogInAndTheirErrors() throws Exception {
		String userId = signUp();
		assertEquals("0", call(ApiUrl.Login, "li@mail.example", "secret1"));
		LogRegiHelper.processResult(got.get("response"), false, false);
		assertEquals(userId, DUserInfo.getInstance().getUserIdAsStr());
		assertEquals(new JSONObject(got.get("response")).optString("token"),
				DUserInfo.getInstance().getAsStr(DUserInfo.TOKEN));
		assertEquals("10039", call(ApiUrl.Login, "li@mail.example", "wrong-pw"));
		assertEquals("10022", call(ApiUrl.Register, "li@mail.example", "secret2"));
	}

	private int count(String sql) {
		Cursor c = GroupDB.getInstance().rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction("net.renretix.fdtodolist." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().replace("net.renretix.fdtodolist.", "");
				got.put(action, action.equals("down_sync_new_data") ? intent.getStringExtra("tableids") : "");
			}
		}, filter);
	}

	@Test
	public void syncSendsRecordedRowsAndBringsOthersRows() throws Exception {
		String userId = signUp();
		String spaceId = DUserInfo.getInstance().getPrivateSpaceId();
		MTask task = new MTask(spaceId);
		task.setSync(true);
		String uid = task.getUID();
		assertTrue(task.setData("uid", uid).setData("name", "写周报").setData("user_id", userId).add() > 0);
		assertTrue(count("select * from record") > 0);
		server.putRow(Long.parseLong(spaceId), 89, "from-other-phone", new JSONObject().put("uid", "from-other-phone")
				.put("name", "买菜").put("team_id", spaceId).put("user_id", userId));

		got.clear();
		listen("sync_exit", "down_sync_new_data");
		new SyncHelper(app).handleSyncNeed(0);
		waitFor("sync_exit");

		assertEquals("写周报", server.getRow(Long.parseLong(spaceId), 89, uid).optString("name"));
		assertEquals(0, count("select * from record"));
		assertEquals(1, count("select * from task where uid='from-other-phone' and name='买菜'"));
		assertNotNull(got.get("down_sync_new_data"));
		assertTrue(got.get("down_sync_new_data").contains("89"));
	}

	@Test
	public void syncExitEvenWhenTheServiceCannotBeReached() throws Exception {
		signUp();
		WebServiceStandIn gone = WebServiceStandIn.start();
		System.setProperty(WebUtil.ServiceBaseKey, gone.getBaseUrl());
		gone.stop();
		got.clear();
		listen("sync_exit");
		new SyncHelper(app).handleSyncNeed(0);
		waitFor("sync_exit");
	}
}
