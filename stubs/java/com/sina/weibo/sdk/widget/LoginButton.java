// Stand-in for the Sina Weibo SDK's LoginButton (com.sina.weibo.sdk.widget), which is not served.
// A Button whose click starts the sign-in and reports to its WeiboAuthListener on the main thread
// after the click returns: onComplete with the identity a test handed ("uid", "access_token",
// "expires_in" as the real sign-in bundle has them), else onCancel. No Weibo app, no network.
package com.sina.weibo.sdk.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class LoginButton extends Button implements View.OnClickListener {

	private static String handedUid;
	private static String handedToken;
	private static long handedExpiresIn;
	private static String handedUser;

	/**
	 * For tests: the Weibo account that signs in from now on, with its token, the token's life
	 * in seconds and the user's JSON as the users/show API gives it. A null uid forgets it.
	 */
	public static void handIdentity(String uid, String token, long expiresIn, String userJson) {
		handedUid = uid;
		handedToken = token;
		handedExpiresIn = expiresIn;
		handedUser = userJson;
	}

	/** The handed user's JSON when uid and token are the handed ones, else null (read by UsersAPI). */
	public static String handedUser(String uid, String token) {
		if (handedUid != null && handedUid.equals(uid) && handedToken != null && handedToken.equals(token)) {
			return handedUser;
		}
		return null;
	}

	private WeiboAuthListener listener;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/** The real button picks one of its skins by number; this one keeps its layout look. */
	public void setStyle(int style) {
	}

	public void setWeiboAuthInfo(AuthInfo authInfo, WeiboAuthListener listener) {
		this.listener = listener;
	}

	/** Nothing is started for a result here, so there is nothing to take back. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {
		final WeiboAuthListener l = listener;
		final String uid = handedUid;
		final Bundle values = new Bundle();
		if (uid != null) {
			values.putString("uid", uid);
			values.putString("access_token", handedToken);
			values.putString("expires_in", String.valueOf(handedExpiresIn));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (uid != null) {
					l.onComplete(values);
				} else {
					l.onCancel();
				}
			}
		});
	}
}
