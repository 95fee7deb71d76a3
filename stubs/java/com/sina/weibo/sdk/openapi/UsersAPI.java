// Stand-in for the Sina Weibo SDK's UsersAPI (com.sina.weibo.sdk.openapi), which is not served.
// No network: show answers, on the main thread after the call returns, with the user's JSON that a
// test handed to LoginButton.handIdentity when the token is that identity's, else with a
// WeiboException.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.widget.LoginButton;

public class UsersAPI {

	private final Oauth2AccessToken accessToken;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void show(long uid, final RequestListener listener) {
		final String user = LoginButton.handedUser(String.valueOf(uid), accessToken.getToken());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (user != null) {
					listener.onComplete(user);
				} else {
					listener.onWeiboException(new WeiboException("no such user"));
				}
			}
		});
	}
}
