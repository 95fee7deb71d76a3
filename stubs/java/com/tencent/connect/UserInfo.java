// Stand-in for the Tencent QQ SDK's UserInfo (com.tencent.connect), which is not served.
// No network: getUserInfo answers on the main thread after the call returns with the user info
// a test handed to Tencent.handIdentity when the token is that identity's, else with an error.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final JSONObject info = Tencent.handedUserInfo(token.getOpenId(), token.getAccessToken());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (info != null) {
					listener.onComplete(info);
				} else {
					listener.onError(new UiError());
				}
			}
		});
	}
}
