// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics), which is not served.
// Nothing is counted or sent: every call records nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void openActivityDurationTrack(boolean track) {
	}
}
