// Stand-in for the Sina Weibo SDK's AuthInfo (com.sina.weibo.sdk.auth), which is not served.
// It only carries the app's key, redirect address and scope; nothing is sent anywhere.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	final String appKey;
	final String redirectUrl;
	final String scope;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
