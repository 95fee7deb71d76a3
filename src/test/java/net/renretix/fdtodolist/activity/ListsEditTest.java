/*
 * Exercises the tag, project and position edit screens and the position big map against the local
 * database only. setUp opens GroupDB and sets the user id and current space. Each test starts a
 * screen with the extras its caller sends, fills a field, clicks the confirm button, and reads the
 * rows back through MTag, MProject or MPosition. Location and reverse-geocode results are handed
 * in through static calls on LocationClient and GeoCoder before a screen starts, and tearDown
 * clears them. A refused input shows a toast and leaves the screen unfinished; an accepted one
 * finishes it.
 */
package net.renretix.fdtodolist.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MPosition;
import cn.fenvefen.xsqlite.model.MProject;
import cn.fenvefen.xsqlite.model.MTag;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.zaltedor.ggg.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The edit screens of tags, projects and positions, and the position's big map. */
@RunWith(RobolectricTestRunner.class)
public class ListsEditTest {
	/**
	 * Space id used as the current space and as the team_id extra, and the one the models are
	 * opened on when rows are read back.
	 */
	private static final String TEAM = "7";

	@Before
	public void setUp() {
		// Created before DUserInfo is written and before any model is read in the tests.
		new GroupDB(RuntimeEnvironment.getApplication());
		DUserInfo.getInstance().set(DUserInfo.ID, "101");
		DUserInfo.getInstance().setCurSpace(TEAM);
	}

	@After
	public void tearDown() {
		// Clears what positionEditSavesOnlyWithFixAndName handed in, so a location and place from
		// one test cannot reach a screen in the next.
		LocationClient.forgetLocation();
		GeoCoder.forgetPlaces();
	}

	private static <T extends Activity> T start(Class<T> c, Intent i) {
		// setClass fills in the component, so callers can pass a bare Intent holding only the
		// extras the real caller sends.
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	private static void submit(Activity a, int etId, String text, int btId) {
		// An etId of 0 skips the text field and only clicks the button.
		if (etId != 0) {
			((EditText) a.findViewById(etId)).setText(text);
		}
		a.findViewById(btId).performClick();
		// Idling after the click lets a posted toast or finish run before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	private static String toast(int res, Object... args) {
		// Builds the expected toast from the same resource and arguments, e.g.
		// tip_tag_save_probaly_exist formatted with the tag name.
		return RuntimeEnvironment.getApplication().getString(res, args);
	}

	@Test
	public void tagEditAddsAndRefusesEmptyOrTakenName() {
		// FgTags' "+" sends no extras: the tag goes to the current space.
		AcTagEdit a = start(AcTagEdit.class, new Intent());
		// A name of only spaces counts as empty.
		submit(a, R.id.ac_tag_et_name, "  ", R.id.bt_positive);
		assertEquals(toast(R.string.tip_tag_content_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		submit(a, R.id.ac_tag_et_name, "出差", R.id.bt_positive);
		assertTrue(a.isFinishing());
		// The row carries TEAM as team_id even though the intent had no extras.
		assertNotNull(new MTag(TEAM).find(new Condition().rawAdd("name", "出差").rawAdd("team_id", TEAM)));

		a = start(AcTagEdit.class, new Intent());
		// The same name again in the same space is refused, with the name in the toast.
		submit(a, R.id.ac_tag_et_name, "出差", R.id.bt_positive);
		assertEquals(toast(R.string.tip_tag_save_probaly_exist, "出差"), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void projectEditCreatesRenamesArchivesAndRefusesDuplicate() {
		AcProjectEdit a = start(AcProjectEdit.class, new Intent().putExtra("team_id", TEAM));
		submit(a, R.id.ac_project_et_content, "新版官网", R.id.bt_positive);
		assertTrue(a.isFinishing());
		Map<String, String> p = new MProject(TEAM).find(new Condition().rawAdd("name", "新版官网"));
		// A new project starts with status 0; the archive checkbox later turns it into 1.
		assertEquals("0", p.get("status"));

		a = start(AcProjectEdit.class, new Intent().putExtra("team_id", TEAM));
		submit(a, R.id.ac_project_et_content, "新版官网", R.id.bt_positive);
		assertEquals(toast(R.string.tip_project_exist, "新版官网"), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// AcProjectDetail's edit button sends uid and name.
		a = start(AcProjectEdit.class, new Intent().putExtra("uid", p.get("uid")).putExtra("name", "新版官网"));
		// With a uid the screen edits rather than adds, and the field starts with the current
		// name.
		assertEquals("新版官网", ((EditText) a.findViewById(R.id.ac_project_et_content)).getText().toString());
		((CheckBox) a.findViewById(R.id.ac_project_cb_archive)).setChecked(true);
		// Rename and archive in one save: both name and status change on the same uid.
		submit(a, R.id.ac_project_et_content, "官网改版", R.id.bt_positive);
		assertTrue(a.isFinishing());
		// Looked up by uid because the name has changed.
		p = new MProject(TEAM).find(new Condition().rawAdd("uid", p.get("uid")));
		assertEquals("官网改版", p.get("name"));
		assertEquals("1", p.get("status"));
	}

	@Test
	public void positionEditSavesOnlyWithFixAndName() {
		Intent add = new Intent().putExtra("team_id", TEAM);
		// No fix: the map never settles, so nothing is saved.
		AcPositionEdit a = start(AcPositionEdit.class, add);
		// Gives the screen its chance to receive a location; with none handed in, the click below
		// finds nothing to save.
		ShadowLooper.idleMainLooper();
		submit(a, R.id.position_et_name, "公司", R.id.ok);
		assertEquals(toast(R.string.tip_position_add_fatching_data), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// A fix at a point whose reverse geocode gives no address, and an empty name field.
		LocationClient.handLocation(30.5, 114.3, "武汉市");
		GeoCoder.handPlace("", 30.5, 114.3, "湖北省", "武汉市", "洪山区");
		// Location and place are handed in before start, so the new screen receives them.
		a = start(AcPositionEdit.class, add);
		ShadowLooper.idleMainLooper();
		submit(a, R.id.position_et_name, "", R.id.ok);
		assertEquals(toast(R.string.tip_position_add_name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		LocationClient.handLocation(39.98, 116.31, "北京市");
		GeoCoder.handPlace("北京市海淀区中关村大街1号", 39.98, 116.31, "北京市", "北京市", "海淀区");
		// A location with a full address and a non-empty name is the first case that saves.
		a = start(AcPositionEdit.class, add);
		ShadowLooper.idleMainLooper();
		submit(a, R.id.position_et_name, "公司", R.id.ok);
		assertEquals(toast(R.string.tip_position_added), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		Map<String, String> p = new MPosition(TEAM).find(new Condition().rawAdd("name", "公司").rawAdd("team_id", TEAM));
		// The coordinates are compared as parsed doubles with a 1e-9 tolerance.
		assertEquals(39.98, Double.parseDouble(p.get("latitude")), 1e-9);
		assertEquals(116.31, Double.parseDouble(p.get("longitude")), 1e-9);
		assertEquals("海淀区", p.get("district"));
		// Neither refused attempt left a row, so a refusal writes nothing.
		assertNull(new MPosition(TEAM).find(new Condition().rawAdd("city", "武汉市")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bigMapShowsMarkerOfPosition() {
		MPosition m = new MPosition(TEAM);
		// Written straight to the database; the screen finds it by the uid extra.
		m.setData("uid", "pos1").setData("name", "公司").setData("team_id", TEAM)
				.setData("latitude", 39.98).setData("longitude", 116.31).add();
		// EzAcTask opens it with the position's uid and name.
		AcPositionBigMap a = start(AcPositionBigMap.class, new Intent().putExtra("uid", "pos1").putExtra("name", "公司"));
		assertFalse(a.isFinishing());
		// The map view is the first child of the container frame.
		ViewGroup map = (ViewGroup) ((ViewGroup) a.findViewById(R.id.position_bigmap_flc)).getChildAt(0);
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		// The map is centred on the position, and the marker stands on that point.
		int marker = b.getPixel(map.getWidth() / 2, map.getHeight() / 2 - 8);
		int ground = b.getPixel(map.getWidth() / 2, map.getHeight() / 2 - 80);
		assertTrue(marker != ground);
	}
}
