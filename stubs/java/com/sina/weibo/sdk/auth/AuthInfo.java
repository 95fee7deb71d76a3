// Stand-in for the Sina Weibo SDK's AuthInfo (com.sina.weibo.sdk.auth), which is not served.
// The app's key, redirect address and scope go nowhere here, so none is kept.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
