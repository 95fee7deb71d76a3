package net.renretix.fdtodolist.opensocial.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in preferences between runs.
 */
public class AccessTokenKeeper {

	private static final String Pref_Name = "weibo_token";
	private static final String Key_Uid = "uid";
	private static final String Key_Token = "access_token";
	private static final String Key_ExpiresTime = "expires_time";

	/**
	 * Stores the token; a null token leaves the stored one.
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (token == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(Pref_Name, Context.MODE_PRIVATE).edit();
		editor.putString(Key_Uid, token.getUid());
		editor.putString(Key_Token, token.getToken());
		editor.putLong(Key_ExpiresTime, token.getExpiresTime());
		editor.commit();
	}

	/**
	 * The stored token; with none stored, an empty token (not valid).
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(Pref_Name, Context.MODE_PRIVATE);
		token.setUid(pref.getString(Key_Uid, ""));
		token.setToken(pref.getString(Key_Token, ""));
		token.setExpiresTime(pref.getLong(Key_ExpiresTime, 0));
		return token;
	}
}
