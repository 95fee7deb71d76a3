/*
 * Fills an ezdo database, runs ServiceSync_oldData, and reads the sync endpoint to check that each
 * old row arrives in the new tables with its ids and times carried over. A wrong old password must
 * end in an account error with ezdo kept, and FindPw must toast for an unknown email. Each move
 * test first creates the account with user/base, writes ezdo with that user id, then starts the
 * service and waits for one of its two broadcasts. The later sync/do call sends no rows and reads
 * back what the move uploaded.
 */
package net.renretix.olddatatrans;

import static com.zaltedor.ggg.activity.MainHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.MainHost;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.renretix.olddatatrans.dbold.EzDbAdapter;
import net.renretix.olddatatrans.dbold.TModify;
import net.renretix.olddatatrans.dbold.TUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The move of the older version's data (ServiceSync_oldData) and FindPw, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OldDataTransTest {
	private static final String EMAIL = "old@example.com";

	@Rule
	public final MainHost host = new MainHost();
	private Intent result;

	/**
	 * POSTs alternating name and value pairs to the path under the API base through HttpHelper,
	 * then parses the reply as a JSON object; a reply that is not JSON throws.
	 */
	private JSONObject post(String path, String... kv) throws Exception {
		HttpData hd = new HttpData();
		hd.ConnectType = HttpData.Key_ConnectType_Post;
		hd.Url = "https://www.service.example/api/v6/" + path;
		for (int i = 0; i < kv.length; i += 2)
			hd.addParams(kv[i], kv[i + 1]);
		return new JSONObject(HttpHelper.request(hd));
	}

	/**
	 * Each value is stored as its String.valueOf text, so numbers land as strings such as
	 * "1400000000000".
	 */
	private static void insert(SQLiteDatabase db, String table, Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		db.insert(table, null, cv);
	}

	/**
	 * One modification row for a uid, with the given target type, edit mode 1 and a fixed time in
	 * milliseconds.
	 */
	private static void modify(SQLiteDatabase db, int type, String uid) {
		insert(db, TModify.Table_Name, TModify.Tag_TargetType, type, TModify.Tag_TargetId, uid, TModify.Tag_EditMode,
				1, TModify.Tag_Time, 1400000000000L);
	}

	/** ezdo with 200 media ahead of two affairs (one labelled, with a project and a position). */
	private void makeEzdo(String webId, String password) {
		EzDbAdapter adapter = EzDbAdapter.getInstance(host.app);
		adapter.open();
		SQLiteDatabase db = adapter.getDb();
		// The stored password decides the outcome: with the account's password the move finishes,
		// with any other it ends in AccountError.
		insert(db, TUser.Table_Name, TUser.Tag_WebId, webId, TUser.Tag_Email, EMAIL, TUser.Tag_Password, password);
		// Each of the 200 media rows gets a type 3 modification, all written before those of the
		// rows below.
		for (int i = 0; i < 200; i++) {
			insert(db, "media", "uid", "m" + i, "affair_uid", "a1", "path", "/sdcard/" + i + ".jpg");
			modify(db, 3, "m" + i);
		}
		insert(db, "affair", "uid", "a1", "user_id", 1, "title", "买菜", "project_uid", "p1", "position_uid", "s1");
		insert(db, "affair", "uid", "a2", "user_id", 1, "title", "写周报");
		insert(db, "schedule", "uid", "c1", "user_id", 1, "affair_uid", "a1", "start_time", 1400000000000L,
				"end_time", 1400003600000L);
		insert(db, "schedule", "uid", "c2", "user_id", 1, "affair_uid", "a2", "start_time", 1400100000000L,
				"end_time", 1400103600000L);
		insert(db, "label", "uid", "l1", "user_id", 1, "name", "家务");
		insert(db, "r_label_affair", "uid", "r1", "label_uid", "l1", "affair_uid", "a1");
		insert(db, "position", "uid", "s1", "name", "超市", "latitude", 39.9, "longitude", 116.4);
		insert(db, "project", "uid", "p1", "user_id", 1, "name", "生活");
		// Pairs of target type and uid: one modification for each row inserted above.
		String[][] recs = { { "1", "a1" }, { "1", "a2" }, { "7", "c1" }, { "7", "c2" }, { "2", "l1" }, { "6", "r1" },
				{ "4", "s1" }, { "5", "p1" } };
		for (String[] r : recs)
			modify(db, Integer.parseInt(r[0]), r[1]);
		adapter.close();
	}

	/** Runs ServiceSync_oldData until it reports an error or the end of the move. */
	private void runService() throws Exception {
		// Keeps the last broadcast, finish or error, in result for the test to read.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result = intent;
			}
		};
		IntentFilter filter = new IntentFilter(ServiceSync_oldData.Action_BroadCast_SyncError);
		filter.addAction(ServiceSync_oldData.Action_BroadCast_OldDataTransFinished);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
		// Creates the service and starts it with flags 0 and start id 1; the outcome arrives later
		// by broadcast, hence the wait.
		Robolectric.buildService(ServiceSync_oldData.class).create().startCommand(0, 1);
		waitUntil("result", () -> result != null);
	}

	@Test
	public void movesOldDataIntoThePrivateSpace() throws Exception {
		// Registers the account on the server; its user_id and token are used again for ezdo and
		// for the sync call.
		JSONObject user = post("user/base", "email", EMAIL, "password", "secret1", "dev_id", "d1");
		makeEzdo(user.getString("user_id"), "secret1");

		runService();

		assertEquals(ServiceSync_oldData.Action_BroadCast_OldDataTransFinished, result.getAction());
		assertFalse(Arrays.asList(host.app.databaseList()).contains("ezdo"));
		assertEquals("0", DUserInfo.getInstance().getAsStr(DUserInfo.IS_HAVE_V5_DATA));
		// the next sync brings the moved rows down
		JSONArray down = post("sync/do", "user_id", user.getString("user_id"), "dev_id", "d1", "token",
				user.getString("token"), "_data", "[]").getJSONArray("data");
		Map<String, JSONObject> rows = new HashMap<String, JSONObject>();
		for (int i = 0; i < down.length(); i++) {
			JSONObject r = down.getJSONObject(i);
			JSONObject d = r.getJSONObject("data");
			// Rows of table 84 are keyed by task_id, others by name, or by uid when there is no
			// name: c1 has no name and gives "79:c1", label 家务 gives "59:家务".
			rows.put(r.getInt("table_id") + ":" + (r.getInt("table_id") == 84 ? d.getString("task_id") : d
					.optString("name", r.getString("uid"))), d);
		}
		JSONObject task = rows.get("89:买菜");
		assertEquals("a1", task.getString("uid"));
		assertEquals("p1", task.getString("project_id"));
		assertEquals("s1", task.getString("position_id"));
		assertTrue(rows.containsKey("89:写周报"));
		assertEquals("a1", rows.get("79:c1").getString("task_id"));
		// Milliseconds become seconds: 1400000000000 ms is start_at 1400000000.
		assertEquals(1400000000L, rows.get("79:c1").getLong("start_at"));
		assertTrue(rows.containsKey("79:c2"));
		assertTrue(rows.containsKey("59:家务"));
		// The row for a1 carries the name of label l1, which r1 ties to a1.
		assertEquals("家务", rows.get("84:a1").getString("tag_name"));
		assertTrue(rows.containsKey("69:超市"));
		assertTrue(rows.containsKey("99:生活"));
	}

	@Test
	public void wrongOldPasswordEndsInAccountError() throws Exception {
		JSONObject user = post("user/base", "email", EMAIL, "password", "secret1", "dev_id", "d1");
		makeEzdo(user.getString("user_id"), "wrong");

		runService();

		assertEquals(ServiceSync_oldData.Action_BroadCast_SyncError, result.getAction());
		// The default of -1 makes a missing error code fail the comparison.
		assertEquals(ServiceSync_oldData.Value_SyncErrorCode_AccountError,
				result.getIntExtra(ServiceSync_oldData.Tag_SyncErrorCode, -1));
		// After the error, the ezdo database is still there.
		assertTrue(Arrays.asList(host.app.databaseList()).contains("ezdo"));
	}

	@Test
	public void findPwTellsAnUnregisteredEmail() throws Exception {
		FindPw ac = Robolectric.buildActivity(FindPw.class).setup().get();
		EditText et = (EditText) ac.findViewById(R.id.ac_findpw_et_email);
		et.setText("nobody@example.com");
		// With focus set, the submit click starts the lookup, and the test waits for the latest
		// toast to show the not-registered text.
		et.requestFocus();
		ac.findViewById(R.id.ac_findpw_bt_submit).performClick();
		String want = host.app.getString(R.string.tip_findpw_email_not_registered);
		waitUntil(want, () -> want.equals(ShadowToast.getTextOfLatestToast()));
	}
}
