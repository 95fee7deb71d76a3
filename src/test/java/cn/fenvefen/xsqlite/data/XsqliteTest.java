/*
 * Checks the xsqlite models under Robolectric, with the current user id set to 7. The tests add,
 * find, update and delete tags by Condition, and check that add fills uid, team and user only when
 * unset. They check that uids follow the key fields and that only synced writes are journalled.
 * They check that a quit space leaves both the lists and the user-info cache, and that user
 * settings read back through a fresh DUserInfo.
 */
package cn.fenvefen.xsqlite.data;

import static com.zaltedor.ggg.activity.MainHost.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.model.MTag;
import cn.fenvefen.xsqlite.model.MTeam;

@RunWith(RobolectricTestRunner.class)
public class XsqliteTest {

	@Before
	public void setUp() {
		// The models in each test work on the database this GroupDB opens; user id 7 is what add
		// fills in as user_id, as the second test checks.
		new GroupDB(RuntimeEnvironment.getApplication());
		DUserInfo.getInstance().set(DUserInfo.ID, "7");
	}

	@Test
	public void addFindUpdateDeleteWithCondition() {
		MTag tag = new MTag(5L);
		assertTrue(tag.setData("name", "a").add() > 0);
		assertTrue(tag.setData("name", "b").add() > 0);
		// the same name in the same team is the same uid: the second insert fails
		assertEquals(-1, tag.setData("name", "a").add());

		// rawAdd pairs a column with a value. Condition a matches the first tag; once the update
		// renames it to c, the same condition finds nothing.
		Condition a = new Condition().rawAdd("name", "a").rawAdd("team_id", 5);
		assertNotNull(tag.find(a));
		assertEquals(1, tag.setData("name", "c").update(a));
		assertNull(tag.find(a));
		assertEquals(1, tag.delete(new Condition().rawAdd("name", "c")));
		// Of three adds one failed, and one row was deleted, so only b is left.
		assertEquals(1, count("select * from tag"));
	}

	@Test
	public void addFillsUidTeamAndUserOnlyWhenUnset() {
		MTag tag = new MTag(5L);
		tag.setData("name", "auto").add();
		tag.setData("name", "given").setData("uid", "u1").setData("team_id", 9).setData("user_id", 8).add();

		Map<String, String> auto = tag.find(new Condition().rawAdd("name", "auto"));
		// The generated uid has 32 characters; team_id comes from the MTag constructor and user_id
		// from DUserInfo's ID.
		assertEquals(32, auto.get("uid").length());
		assertEquals("5", auto.get("team_id"));
		assertEquals("7", auto.get("user_id"));
		Map<String, String> given = tag.find(new Condition().rawAdd("name", "given"));
		assertEquals("u1", given.get("uid"));
		assertEquals("9", given.get("team_id"));
		assertEquals("8", given.get("user_id"));
	}

	@Test
	public void mappingUidFollowsTheKeyFields() {
		// The same name and team_id give the same uid, and changing either field gives another;
		// this is why adding the name a a second time failed.
		String uid = new MTag(5L).setData("name", "x").setData("team_id", 5).getUID();
		MTag other = new MTag(5L);
		other.setData("name", "x").setData("team_id", 5);
		assertEquals(uid, other.getUID());
		other.setData("team_id", 6);
		assertFalse(uid.equals(other.getUID()));
		other.setData("name", "y").setData("team_id", 5);
		assertFalse(uid.equals(other.getUID()));
	}

	@Test
	public void onlySyncedWritesAreJournalled() {
		MTag tag = new MTag(5L);
		tag.setData("name", "quiet").add();
		assertEquals(0, count("select * from record"));
		tag.setSync(true);
		tag.setData("name", "loud").add();
		assertEquals(1, count("select * from record where table_name='tag' and edit_mode=1"));
	}

	@Test
	public void aSpaceLeftOnThisDeviceIsNoLongerListed() {
		GroupDB.getInstance().getRawDb().execSQL("insert into team (id, name, type, status) values (5, '读书会', 11, 0)");
		GroupDB.getInstance().getRawDb().execSQL("insert into team_user_map (uid, team_id, user_id) values ('m5', 5, 7)");
		assertEquals(1, new MTeam().getAllPublicSpace("7", false).size());
		assertNotNull(DUserInfo.getInstance().getSpace("5"));
		// Status -1 marks the space as quit; after the update it is gone from getAllPublicSpace
		// and from DUserInfo's space lookups.
		new MTeam(5L).setData("status", -1).update(new Condition().rawAdd("id", "5")); // quit (AcSpaceDetail)
		assertEquals(0, new MTeam().getAllPublicSpace("7", false).size());
		assertNull(DUserInfo.getInstance().getSpace("5"));
		assertTrue(DUserInfo.getInstance().getSpaceList().isEmpty());
	}

	@Test
	public void userInfoGettersReadTheKeysTheSettersWriteAcrossInstances() {
		DUserInfo.getInstance().set(DUserInfo.NICKNAME, "小明");
		DUserInfo.getInstance().set(DUserInfo.MAIN_INTERFACE_PREF, 2);
		DUserInfo.getInstance().set(DUserInfo.ALERT_NIGHT_REVIEW, 1290L);
		// A new DUserInfo still sees what the singleton set, and IS_FIRST_OPEN, never set here,
		// reads true.
		DUserInfo fresh = new DUserInfo();
		assertEquals("小明", fresh.getAsStr(DUserInfo.NICKNAME));
		assertEquals(2, fresh.getMainFacePref());
		assertEquals(1290L, fresh.getDayReviewTime());
		assertTrue(fresh.getAsBoolean(DUserInfo.IS_FIRST_OPEN));
	}
}
