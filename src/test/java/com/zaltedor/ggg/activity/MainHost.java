package com.zaltedor.ggg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;

import com.android.volley.toolbox.Volley;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.renretix.fdtodolist.service.CoreService;
import net.renretix.fdtodolist.util.DeviceUtil;
import net.renretix.fdtodolist.util.LogRegiHelper;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import webstandin.WebServiceStandIn;

/**
 * What the host (Android) does for Main in Robolectric: the web service stand-in up, Main built,
 * the services it starts run, the main looper idled until a screen shows; and the steps a user
 * takes: a click, the activity a click starts built from its intent. As a test's @Rule it is up
 * for each test.
 */
public class MainHost extends ExternalResource {

	public WebServiceStandIn server;
	public Application app;
	private ServiceController<CoreService> core;
	private ActivityController<Main> mainController;

	public MainHost up() {
		server = WebServiceStandIn.start();
		System.setProperty(WebUtil.ServiceBaseKey, server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		new GroupDB(app);
		return this;
	}

	@Override
	protected void before() {
		up();
	}

	@Override
	protected void after() {
		down();
	}

	public void down() {
		if (core != null) {
			core.destroy();
			core = null;
		}
		server.stop();
		System.clearProperty(WebUtil.ServiceBaseKey);
	}

	public static void waitUntil(String what, Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			assertTrue("no " + what, System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** Runs the services the app has asked to start, as the system would. */
	public void runStartedServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String name = i.getComponent().getClassName();
			if (name.equals(CoreService.class.getName())) {
				if (core == null) {
					core = Robolectric.buildService(CoreService.class, i).create();
				}
				core.withIntent(i).startCommand(0, 1);
			}
		}
	}

	/** Main started from the launcher, run until its first screen shows (or it has left). */
	public Main startMain() throws Exception {
		mainController = Robolectric.buildActivity(Main.class).setup();
		return runMain(mainController.get());
	}

	/** Main shown again, as when a screen it started has finished. */
	public void backToMain() {
		mainController.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	/** Main made again by the system, as on a turn of the screen. */
	public Main recreateMain() throws Exception {
		return runMain(mainController.recreate().get());
	}

	/** Main built from an intent one of the app's screens started. */
	public Main startMain(Intent intent) throws Exception {
		mainController = Robolectric.buildActivity(Main.class, intent).setup();
		return runMain(mainController.get());
	}

	private Main runMain(final Main main) throws Exception {
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		runStartedServices();
		waitUntil("first screen", () -> main.isFinishing()
				|| (CoreService.isPrepared() && content(main) != null && content(main).getView() != null));
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** A POST to the stand-in as the signed-in user (the account calls need no one); its answer. */
	public JSONObject api(String path, String... kv) throws Exception {
		final String[] got = new String[1];
		Map<String, String> p = UserInfoUtil.getUserBaseAuthorityData();
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		new WebUtil(app, Volley.newRequestQueue(app)).setMethod(1).setUrl("https://www.main.example/api/v6/" + path)
				.setParams(p).setWebCommListener(new WebUtil.WebCommListener() {
					public void onSucess(String response, DialogFragment loader) {
						got[0] = response;
					}

					public boolean onError(String status, String response, DialogFragment loader) {
						got[0] = "{\"status\":\"" + status + "\"}";
						return true;
					}
				}).startNetComm();
		waitUntil(path, () -> got[0] != null);
		return new JSONObject(got[0]);
	}

	/** An account made on the stand-in, as the register screen makes one; its answer. */
	public JSONObject signUp(String email, String password) throws Exception {
		return api("user/base", "email", email, "password", password, "dev_id", DeviceUtil.getInitDevId(app));
	}

	/** The device signed in past the guide, as a log in leaves it (the account made if new). */
	public String signedIn(String email) throws Exception {
		JSONObject account = signUp(email, "secret1");
		if (!account.has("user_id")) {
			account = api("user/login", "email", email, "password", "secret1", "dev_id", DeviceUtil.getInitDevId(app));
		}
		LogRegiHelper.processResult(account.toString(), false, false);
		DUserInfo.getInstance().set(DUserInfo.LOGIN_STATUS, 0);
		DUserInfo.getInstance().set(DUserInfo.IS_FIRST_OPEN, 0);
		return account.optString("user_id");
	}

	/** A team space of the signed-in user (a trial one), known on the device as after a log in. */
	public String teamSpace(String name) throws Exception {
		String id = api("team/base", "name", name, "total_size", "5", "price_type", "1", "original_price", "25.0",
				"_try", "1").optJSONObject("team").optString("id");
		signedIn(DUserInfo.getInstance().getAsStr(DUserInfo.EMAIL));
		return id;
	}

	/** A request of the signed-in user to join the owner's space (message event 11); its message id. */
	public String applyToJoin(String owner, String team, String name) throws Exception {
		return api("message/base", "type", "1", "event", "11", "recipient", owner, "_data",
				new JSONObject().put("id", team).put("name", name).put("operate", "0").toString())
				.getJSONObject("data").getString("message_id");
	}

	/** The first column of each row the query gives, joined by ","; null when it gives none. */
	public static String query(String sql, String... args) {
		Cursor c = GroupDB.getInstance().rawQuery(sql, args);
		try {
			String out = null;
			while (c.moveToNext()) {
				out = out == null ? c.getString(0) : out + "," + c.getString(0);
			}
			return out;
		} finally {
			c.close();
		}
	}

	/** How many rows the query gives. */
	public static int count(String sql, String... args) {
		Cursor c = GroupDB.getInstance().rawQuery(sql, args);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	public static Fragment content(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fl_content);
	}

	/** The next screen the activity starts, which must be of the given class. */
	public static Intent next(final Activity a, Class<?> cls) throws Exception {
		waitUntil(cls.getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The intent as another process gets it: a copy through a Parcel, as the system passes it. */
	public static Intent parceled(Intent i) {
		Parcel p = Parcel.obtain();
		try {
			i.writeToParcel(p, 0);
			p.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(p);
		} finally {
			p.recycle();
		}
	}

	/** Follows a click's intent: builds the activity it starts. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
		T a = Robolectric.buildActivity(cls, parceled(next(from, cls))).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** Lets the drawer finish sliding: the main looper's clock moves on and the drawer scrolls. */
	public static void settle(Main main) {
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer);
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	/**
	 * An entry of the drawer, as the user reaches it: the space mark of the screen shown opens
	 * the drawer, the entry is clicked, the drawer closes and the entry's screen shows.
	 */
	public static Fragment menu(final Main main, int entryId) throws Exception {
		click(content(main).getView(), R.id.spacemark);
		settle(main);
		click(main.findViewById(R.id.fl_nav), entryId);
		settle(main);
		waitUntil("the entry's screen", () -> content(main).getView() != null);
		waitUntil("the entry's data", MainHost::queriesBack);
		ShadowLooper.idleMainLooper();
		return content(main);
	}

	/** The drawer opened by the space mark of the screen shown; a click on its bar. */
	public static void bar(Main main, int id) {
		click(content(main).getView(), R.id.spacemark);
		settle(main);
		click(main.findViewById(R.id.fl_nav), id);
	}

	/** The drawer opened by the space mark of the screen shown; a click on the space list's entry of that tag. */
	public static void bar(Main main, String tag) {
		click(content(main).getView(), R.id.spacemark);
		settle(main);
		main.findViewById(R.id.fl_nav).findViewWithTag(tag).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** True when no AsyncTask is queued or running: the screen's queries have come back. */
	static boolean queriesBack() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** The rows (task maps and the like) a list shows, without its headers and footers. */
	public static List<Map<?, ?>> rows(AdapterView<?> list) {
		List<Map<?, ?>> out = new ArrayList<Map<?, ?>>();
		Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof Map) {
				out.add((Map<?, ?>) a.getItem(i));
			}
		}
		return out;
	}

	private static int rowPosition(AdapterView<?> list, String key, String value) {
		Adapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof Map && value.equals(((Map<?, ?>) a.getItem(i)).get(key))) {
				return i;
			}
		}
		throw new AssertionError("no row " + key + "=" + value);
	}

	/** The view of the row that shows the given value (e.g. a name), as the list makes it. */
	public static View rowView(AdapterView<?> list, String key, String value) {
		return list.getAdapter().getView(rowPosition(list, key, value), null, list);
	}

	/** A tap on that row of a list. */
	public static void clickRow(AdapterView<?> list, String key, String value) {
		int i = rowPosition(list, key, value);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	/** Like follow, but keeps the controller, to show the screen again later (pause, resume). */
	public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity(cls, parceled(next(from, cls))).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	public static void click(View root, int id) {
		View v = root.findViewById(id);
		assertTrue("no view " + id, v != null && v.getVisibility() == View.VISIBLE && v.isEnabled());
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The texts a screen shows, in the order of its views. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				out.add(t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
