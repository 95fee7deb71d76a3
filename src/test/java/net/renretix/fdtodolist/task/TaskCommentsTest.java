package net.renretix.fdtodolist.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;

import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaltedor.ggg.R;

import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.util.DeviceUtil;
import net.renretix.fdtodolist.util.LogRegiHelper;
import net.renretix.fdtodolist.util.UserInfoUtil;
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

import webstandin.WebServiceStandIn;

/**
 * EzAcTaskComments, started as the comments bar starts it, against the web service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskCommentsTest {

	private static final String API = "https://www.tasks-app.example/api/v6/";
	private WebServiceStandIn server;
	private Context app;
	private String team;

	@Before
	public void setUp() throws Exception {
		server = WebServiceStandIn.start();
		System.setProperty(WebUtil.ServiceBaseKey, server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		new GroupDB(app);
		Map<String, String> p = new HashMap<String, String>();
		p.put("email", "zhou@mail.example");
		p.put("password", "secret1");
		p.put("dev_id", DeviceUtil.getInitDevId(app));
		LogRegiHelper.processResult(post("user/base", p).toString(), false, false);
		team = DUserInfo.getInstance().getPrivateSpaceId();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty(WebUtil.ServiceBaseKey);
	}

	private interface Condition {
		boolean holds();
	}

	private static void waitUntil(String what, Condition c) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!c.holds() && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(what, c.holds());
	}

	private JSONObject post(String api, Map<String, String> params) throws Exception {
		final JSONObject[] answer = new JSONObject[1];
		new WebUtil(app, Volley.newRequestQueue(app)).setMethod(1).setLoader(null).setUrl(API + api).setParams(params)
				.setWebCommListener(new WebUtil.WebCommListener() {
					@Override
					public void onSucess(String response, DialogFragment loader) {
						try {
							answer[0] = new JSONObject(response);
						} catch (Exception e) {
						}
					}

					@Override
					public boolean onError(String status, String response, DialogFragment loader) {
						answer[0] = new JSONObject();
						return true;
					}
				}).startNetComm();
		waitUntil(api, new Condition() {
			@Override
			public boolean holds() {
				return answer[0] != null;
			}
		});
		return answer[0];
	}

	private static String comment(ListAdapter comments, int i) {
		return ((JSONObject) comments.getItem(i)).optString("comment");
	}

	@Test
	public void listSendAndAnOlderPageOnPull() throws Exception {
		for (int i = 1; i <= 12; i++) {
			Map<String, String> p = UserInfoUtil.getUserBaseAuthorityData();
			p.put("task_id", "t1");
			p.put("team_id", team);
			p.put("comment", "第" + i + "条");
			p.put("comment_id", "0");
			post("comment/create", p);
		}
		Intent intent = new Intent(app, EzAcTaskComments.class);
		intent.putExtra("taskid", "t1");
		intent.putExtra("teamid", team);
		Activity a = Robolectric.buildActivity(EzAcTaskComments.class, intent).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.list);
		final ListView lv = ptr.getRefreshableView();
		final ListAdapter comments = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		waitUntil("first page", new Condition() {
			@Override
			public boolean holds() {
				return comments.getCount() == 10;
			}
		});
		assertEquals("第12条", comment(comments, 0));
		assertEquals("第3条", comment(comments, 9));

		// pull up at the end of the list: the older page comes after
		lv.setSelection(lv.getCount() - 2); // the last comment (the footer takes no selection)
		ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		ptr.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		ptr.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
		ptr.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
		waitUntil("older page", new Condition() {
			@Override
			public boolean holds() {
				return comments.getCount() == 12;
			}
		});
		assertEquals("第1条", comment(comments, 11));

		final EditText et = (EditText) a.findViewById(R.id.et_comment);
		et.setText("周五前交");
		a.findViewById(R.id.ibt_send).performClick();
		waitUntil("sent", new Condition() {
			@Override
			public boolean holds() {
				return comments.getCount() == 13;
			}
		});
		assertEquals("周五前交", comment(comments, 0));
		assertEquals("", et.getText().toString());
	}
}
