package cn.fenvefen.xsqlite.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.util.BatchData;

import java.util.ArrayList;
import java.util.Map;

/**
 * The persistent settings and the signed-in user's data (SharedPreferences, every value kept as a
 * string; booleans as 1/0), and the user's spaces read from the team and team_user_map tables.
 */
public class DUserInfo {

	private static final String PREF_NAME = "d_user_info";

	// the signed-in user
	public static final String ID = "id";
	public static final String TOKEN = "token";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String NICKNAME = "nickname";
	public static final String AVATAR = "avatar";
	public static final String INTRO = "intro";
	public static final String LOGIN_STATUS = "login_status";
	public static final String LOGIN_ACCOUNT_TYPE = "login_account_type";
	public static final String OPEN_ACCOUNT_INFO = "open_account_info";
	// settings
	public static final String ACCESS_PASSWORD = "access_password";
	public static final String ALERT_RING = "alert_ring";
	public static final String ALERT_VIBRATE = "alert_vibrate";
	public static final String ALERT_RING_TYPE = "alert_ring_type";
	public static final String ALERT_MORNING_ARRANGE = "alert_morning_arrange";
	public static final String ALERT_NIGHT_REVIEW = "alert_night_review";
	public static final String ALERT_WEEK_REVIEW = "alert_week_review";
	public static final String MAIN_INTERFACE_PREF = "main_interface_pref";
	public static final String TIME_LINE_ORDER = "time_line_order";
	public static final String SHOW_ABSTRACT_NOTIF = "show_abstract_notif";
	public static final String IS_FIRST_OPEN = "is_first_open";
	public static final String IS_HAVE_V5_DATA = "is_have_v5_data";

	private static final String CUR_SPACE_ID = "cur_space_id";
	private static final String TOKEN_TIME = "token_time";
	private static final String PUSH_TAG_STATUS = "push_tag_status";
	// a token older than this is renewed by a silent login
	private static final long TOKEN_REFRESH_MS = 24L * 60 * 60 * 1000;

	private static DUserInfo instance;

	private boolean isUserInfoLoaded = false;
	private Boolean pushTagStatus;

	DUserInfo() {
	}

	public static synchronized DUserInfo getInstance() {
		if (instance == null) {
			instance = new DUserInfo();
		}
		return instance;
	}

	// ---------------------------------------------------------------- raw values

	public void set(String key, String value) {
		SharedPreferences.Editor editor = prefs().edit().putString(key, value);
		if (TOKEN.equals(key)) {
			editor.putString(TOKEN_TIME, "" + System.currentTimeMillis());
		}
		editor.commit();
	}

	public void set(String key, long value) {
		set(key, "" + value);
	}

	/**
	 * The stored value, or "" when unset.
	 */
	public String getAsStr(String key) {
		return prefs().getString(key, "");
	}

	/**
	 * Stored 1/0 (or true/false); unset reads as the key's default: true for IS_FIRST_OPEN,
	 * ALERT_RING and ALERT_VIBRATE, false otherwise.
	 */
	public boolean getAsBoolean(String key) {
		return getAsBoolean(key, IS_FIRST_OPEN.equals(key) || ALERT_RING.equals(key) || ALERT_VIBRATE.equals(key));
	}

	public boolean getAsBoolean(String key, boolean dflt) {
		String value = getAsStr(key);
		if (TextUtils.isEmpty(value)) {
			return dflt;
		}
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	private long getAsLong(String key, long dflt) {
		try {
			return Long.parseLong(getAsStr(key));
		} catch (Exception e) {
			return dflt;
		}
	}

	// ---------------------------------------------------------------- named values

	public String getUserIdAsStr() {
		return getAsStr(ID);
	}

	/**
	 * The id of the user who signed in last (kept after log-out), or -1.
	 */
	public long getPreUserIdAsLong() {
		return getAsLong(ID, -1);
	}

	public String getPassword() {
		return getAsStr(PASSWORD);
	}

	/**
	 * 0 = signed in, 1 = signed out (also when never signed in).
	 */
	public int getLoginStatus() {
		return (int) getAsLong(LOGIN_STATUS, 1);
	}

	public boolean isLogin() {
		return getLoginStatus() == 0 && !TextUtils.isEmpty(getUserIdAsStr());
	}

	public boolean isTokenShouldRefresh() {
		if (TextUtils.isEmpty(getAsStr(TOKEN))) {
			return true;
		}
		long age = System.currentTimeMillis() - getAsLong(TOKEN_TIME, 0);
		return age < 0 || age > TOKEN_REFRESH_MS;
	}

	public int getMainFacePref() {
		return (int) getAsLong(MAIN_INTERFACE_PREF, 0);
	}

	public int getTimeLineOrder() {
		return (int) getAsLong(TIME_LINE_ORDER, 0);
	}

	/**
	 * Minutes after midnight (450 = 7:30); negative = off, the default.
	 */
	public long getDayPlanTime() {
		return getAsLong(ALERT_MORNING_ARRANGE, -1);
	}

	public long getDayReviewTime() {
		return getAsLong(ALERT_NIGHT_REVIEW, -1);
	}

	public long getWeekReviewTime() {
		return getAsLong(ALERT_WEEK_REVIEW, -1);
	}

	public String getAlertRingPath() {
		return getAsStr(ALERT_RING_TYPE);
	}

	public boolean getPushTagStatus() {
		if (pushTagStatus == null) {
			pushTagStatus = getAsBoolean(PUSH_TAG_STATUS, false);
		}
		return pushTagStatus;
	}

	/**
	 * Whether the push tags are set; isSave also keeps it across restarts.
	 */
	public void setPushTagStatus(boolean status, boolean isSave) {
		pushTagStatus = status;
		if (isSave) {
			set(PUSH_TAG_STATUS, status ? 1 : 0);
		}
	}

	/**
	 * Forgets the signed-in user (another user signs in); the app's settings stay.
	 */
	public void clear() {
		String[] userKeys = { ID, TOKEN, TOKEN_TIME, EMAIL, PASSWORD, NICKNAME, AVATAR, INTRO, LOGIN_ACCOUNT_TYPE,
				OPEN_ACCOUNT_INFO, CUR_SPACE_ID, PUSH_TAG_STATUS };
		SharedPreferences.Editor editor = prefs().edit();
		for (String key : userKeys) {
			editor.remove(key);
		}
		editor.commit();
		pushTagStatus = null;
	}

	// ---------------------------------------------------------------- reload

	public boolean isUserInfoNormal() {
		return isUserInfoLoaded && (!isLogin() || !TextUtils.isEmpty(getCurSpaceId()));
	}

	/**
	 * Reloads the user's data kept in memory.
	 */
	public void updateUserInfo(boolean isAsync) {
		pushTagStatus = null;
		isUserInfoLoaded = true;
	}

	/**
	 * Checks the current space against the user's spaces: a space the user is no longer in gives
	 * way to the private space.
	 */
	public void updateTeamInfo(boolean isAsync) {
		String cur = getAsStr(CUR_SPACE_ID);
		if (!TextUtils.isEmpty(cur) && getSpace(cur) == null) {
			prefs().edit().remove(CUR_SPACE_ID).commit();
		}
	}

	// ---------------------------------------------------------------- spaces

	/**
	 * The signed-in user's spaces: the team columns plus the user's role, the private space first,
	 * then in the user's order.
	 */
	public ArrayList<Map<String, String>> getSpaceList() {
		return querySpaces(null);
	}

	/**
	 * One of the user's spaces, or null.
	 */
	public Map<String, String> getSpace(String teamId) {
		if (TextUtils.isEmpty(teamId)) {
			return null;
		}
		ArrayList<Map<String, String>> list = querySpaces(teamId);
		return list.isEmpty() ? null : list.get(0);
	}

	public String getPrivateSpaceId() {
		for (Map<String, String> space : getSpaceList()) {
			if ("1".equals(space.get("type"))) {
				return space.get("id");
			}
		}
		return "";
	}

	/**
	 * The chosen space, else the private space.
	 */
	public String getCurSpaceId() {
		String cur = getAsStr(CUR_SPACE_ID);
		if (TextUtils.isEmpty(cur)) {
			cur = getPrivateSpaceId();
		}
		return cur;
	}

	public long getCurSpaceIdAsLong() {
		try {
			return Long.parseLong(getCurSpaceId());
		} catch (Exception e) {
			return 0;
		}
	}

	public void setCurSpace(String spaceId) {
		set(CUR_SPACE_ID, spaceId);
	}

	public Map<String, String> getCurSpace() {
		return getSpace(getCurSpaceId());
	}

	private ArrayList<Map<String, String>> querySpaces(String teamId) {
		String userId = getUserIdAsStr();
		if (TextUtils.isEmpty(userId)) {
			return new ArrayList<Map<String, String>>();
		}
		String sql = "select T.*, M.role as role, M.sequence as sequence from team as T inner join team_user_map as M"
				+ " on T.id=M.team_id where M.user_id=? and T.status<>-1";
		String[] args;
		if (teamId == null) {
			args = new String[] { userId };
		} else {
			sql += " and T.id=?";
			args = new String[] { userId, teamId };
		}
		sql += " order by (T.type=1) desc, M.sequence asc, T.id asc";
		Cursor cursor = GroupDB.getInstance().rawQuery(sql, args);
		return BatchData.fromCursorToList(cursor);
	}

	private SharedPreferences prefs() {
		return GroupDB.appContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
