// Stand-in for the Douban sign-in screen (Douban's OAuth pages cannot be had here): no web page and
// no network. Started for a result, it answers at once: RESULT_OK with the identity a test handed
// (extras access_token, douban_user_id, expires_in, all strings), else RESULT_CANCELED.
package net.renretix.fdtodolist.opensocial.douban;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DoubanOAuth extends Activity {

	private static String handedUserId;
	private static String handedToken;
	private static long handedExpiresIn;

	/**
	 * For tests: the Douban account that signs in from now on, with its token and the token's life
	 * in seconds. A null user id forgets it.
	 */
	public static void handIdentity(String userId, String token, long expiresIn) {
		handedUserId = userId;
		handedToken = token;
		handedExpiresIn = expiresIn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handedUserId != null) {
			Intent data = new Intent();
			data.putExtra("access_token", handedToken);
			data.putExtra("douban_user_id", handedUserId);
			data.putExtra("expires_in", String.valueOf(handedExpiresIn));
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
