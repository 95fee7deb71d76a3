package net.renretix.fdtodolist.util;

import cn.fenvefen.xsqlite.data.DUserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user from an answer of user/login, user/base or user/open: ID, TOKEN,
 * EMAIL, NICKNAME, AVATAR and INTRO in DUserInfo, and the user's spaces ("teams") in the team and
 * team_user_map tables.
 */
public class LogRegiHelper {

	/**
	 * @param onlyToken a silent sign-in: only the token is renewed
	 * @param keepSpaces the spaces of the answer are not written
	 */
	public static void processResult(String result, boolean onlyToken, boolean keepSpaces) throws JSONException {
		JSONObject json = new JSONObject(result);
		DUserInfo userInfo = DUserInfo.getInstance();
		if (json.has("token")) {
			userInfo.set(DUserInfo.TOKEN, json.optString("token"));
		}
		if (onlyToken) {
			return;
		}
		String userId = json.optString("user_id");
		userInfo.set(DUserInfo.ID, userId);
		String[][] fields = { { "email", DUserInfo.EMAIL }, { "nickname", DUserInfo.NICKNAME },
				{ "avatar", DUserInfo.AVATAR }, { "intro", DUserInfo.INTRO } };
		for (String[] field : fields) {
			if (json.has(field[0])) {
				userInfo.set(field[1], json.optString(field[0]));
			}
		}
		JSONArray teams = json.optJSONArray("teams");
		if (!keepSpaces && teams != null) {
			TeamInfoHelper.saveTeams(teams, userId, false);
		}
	}
}
