/*
 * Runs SyncHelper against MainHost's server. A task added locally with sync on must be sent up and
 * the record table emptied. A row put on the server must come down, with sync_exit and
 * down_sync_new_data broadcast locally. A second test points the service base at an address where
 * nothing answers and still expects sync_exit. listen must run before handleSyncNeed so the
 * broadcasts are caught.
 */
package net.renretix.fdtodolist.util;

import static com.zaltedor.ggg.activity.MainHost.count;
import static com.zaltedor.ggg.activity.MainHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;

import com.zaltedor.ggg.activity.MainHost;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webstandin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	@Rule
	public final MainHost host = new MainHost();
	private final Map<String, String> got = new HashMap<String, String>();

	/**
	 * Registers a local receiver for the actions, each prefixed with net.renretix.fdtodolist. It
	 * stores the bare action, with the tableids extra for down_sync_new_data and an empty string
	 * otherwise, so containsKey shows which broadcasts arrived.
	 */
	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction("net.renretix.fdtodolist." + action);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().replace("net.renretix.fdtodolist.", "");
				got.put(action, action.equals("down_sync_new_data") ? intent.getStringExtra("tableids") : "");
			}
		}, filter);
	}

	@Test
	public void syncSendsRecordedRowsAndBringsOthersRows() throws Exception {
		String userId = host.signedIn("li@mail.example");
		String spaceId = DUserInfo.getInstance().getPrivateSpaceId();
		MTask task = new MTask(spaceId);
		// With sync on, add also writes a record row; the next assert checks it, and the sync must
		// clear it.
		task.setSync(true);
		String uid = task.getUID();
		assertTrue(task.setData("uid", uid).setData("name", "写周报").setData("user_id", userId).add() > 0);
		assertTrue(count("select * from record") > 0);
		// A row with this uid in the private space's table 89 on the server, which the sync must
		// bring down.
		host.server.putRow(Long.parseLong(spaceId), 89, "from-other-phone", new JSONObject().put("uid",
				"from-other-phone").put("name", "买菜").put("team_id", spaceId).put("user_id", userId));

		listen("sync_exit", "down_sync_new_data");
		new SyncHelper(host.app).handleSyncNeed(0);
		waitUntil("sync_exit", () -> got.containsKey("sync_exit"));

		assertEquals("写周报", host.server.getRow(Long.parseLong(spaceId), 89, uid).optString("name"));
		assertEquals(0, count("select * from record"));
		assertEquals(1, count("select * from task where uid='from-other-phone' and name='买菜'"));
		assertNotNull(got.get("down_sync_new_data"));
		// tableids is a string, so contains("89") is a substring check.
		assertTrue(got.get("down_sync_new_data").contains("89"));
	}

	@Test
	public void syncExitEvenWhenTheServiceCannotBeReached() throws Exception {
		host.signedIn("li@mail.example");
		// The property gets the base URL of a server that is then stopped, so every request fails
		// to connect.
		WebServiceStandIn gone = WebServiceStandIn.start();
		System.setProperty(WebUtil.ServiceBaseKey, gone.getBaseUrl());
		gone.stop();
		listen("sync_exit");
		new SyncHelper(host.app).handleSyncNeed(0);
		waitUntil("sync_exit", () -> got.containsKey("sync_exit"));
	}
}
