// Stand-in for the Tencent QQ SDK's Tencent (com.tencent.tauth), which is not served.
// No QQ app, no network. Answers come to the IUiListener on the main thread after the call
// returns: login completes (open id, access token, expires_in) with the identity a test handed,
// else it is cancelled; a QZone share is cancelled unless a test says shares are done.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private static String handedOpenId;
	private static String handedToken;
	private static long handedExpiresIn;
	private static JSONObject handedUserInfo;
	private static boolean shareDone;

	/**
	 * For tests: the QQ account that signs in from now on, with its token, the token's life in
	 * seconds and the user info JSON as get_user_info gives it. A null open id forgets it.
	 */
	public static void handIdentity(String openId, String token, long expiresIn, JSONObject userInfo) {
		handedOpenId = openId;
		handedToken = token;
		handedExpiresIn = expiresIn;
		handedUserInfo = userInfo;
	}

	/** For tests: whether shares from now on are done (true) or cancelled (false, the start). */
	public static void handShareDone(boolean done) {
		shareDone = done;
	}

	/** The handed user info when open id and token are the handed ones, else null (read by UserInfo). */
	public static JSONObject handedUserInfo(String openId, String token) {
		if (handedOpenId != null && handedOpenId.equals(openId) && handedToken != null && handedToken.equals(token)) {
			return handedUserInfo != null ? handedUserInfo : new JSONObject();
		}
		return null;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String openId;
	private String accessToken;
	private long expiresIn;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final String id = handedOpenId;
		final String token = handedToken;
		final long expires = handedExpiresIn;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (id == null) {
					listener.onCancel();
					return;
				}
				openId = id;
				accessToken = token;
				expiresIn = expires;
				JSONObject answer = new JSONObject();
				try {
					answer.put("ret", 0).put("openid", id).put("access_token", token).put("expires_in", expires);
				} catch (JSONException e) {
				}
				listener.onComplete(answer);
			}
		});
		return 0;
	}

	public QQToken getQQToken() {
		return new QQToken(openId, accessToken);
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		final boolean done = shareDone;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (done) {
					listener.onComplete(new JSONObject());
				} else {
					listener.onCancel();
				}
			}
		});
	}
}
