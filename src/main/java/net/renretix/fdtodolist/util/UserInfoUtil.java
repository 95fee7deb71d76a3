package net.renretix.fdtodolist.util;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The signed-in user's credentials for the web service, and the social accounts' user info in
 * the form the service keeps (_openData: nickname, avatar, intro).
 */
public class UserInfoUtil {

	/**
	 * A fresh map with user_id, dev_id and token; callers add their own parameters.
	 */
	public static Map<String, String> getUserBaseAuthorityData() {
		Map<String, String> params = new HashMap<String, String>();
		DUserInfo userInfo = DUserInfo.getInstance();
		params.put("user_id", userInfo.getUserIdAsStr());
		params.put("token", userInfo.getAsStr(DUserInfo.TOKEN));
		params.put("dev_id", DeviceUtil.getInitDevId(GroupDB.appContext()));
		return params;
	}

	/**
	 * From the Weibo user (users/show).
	 */
	public static JSONObject getUserInfoFromWeiBo(String userInfo) throws Exception {
		JSONObject src = new JSONObject(userInfo);
		JSONObject data = new JSONObject();
		data.put("nickname", src.optString("screen_name", src.optString("name")));
		data.put("avatar", src.optString("avatar_large", src.optString("profile_image_url")));
		data.put("intro", src.optString("description"));
		return data;
	}

	/**
	 * From the QQ user info.
	 */
	public static JSONObject getUserInfoFromQQ(JSONObject userInfo) throws Exception {
		JSONObject data = new JSONObject();
		data.put("nickname", userInfo.optString("nickname"));
		data.put("avatar", userInfo.optString("figureurl_qq_2", userInfo.optString("figureurl_qq_1")));
		data.put("intro", "");
		return data;
	}

	/**
	 * From the Douban user (user/~me); empty when the text is not a user.
	 */
	public static JSONObject getUserInfoFromDouban(String userInfo) {
		JSONObject data = new JSONObject();
		try {
			JSONObject src = new JSONObject(userInfo);
			data.put("nickname", src.optString("name"));
			data.put("avatar", src.optString("large_avatar", src.optString("avatar")));
			data.put("intro", src.optString("desc"));
		} catch (Exception e) {
		}
		return data;
	}
}
