// Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi), which is not served.
// There is no map engine to start: initialize does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
