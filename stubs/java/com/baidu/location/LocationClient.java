// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), which is not served.
// No device position: start and requestLocation report the location a test handed (latitude,
// longitude, city), else null, to the registered listeners, on the main thread after the call
// returns. A stopped client reports nothing.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static BDLocation handed;

	/** For tests: the fix every client reports from now on. */
	public static void handLocation(double latitude, double longitude, String city) {
		handed = new BDLocation(latitude, longitude, city);
	}

	/** For tests: no fix any more; clients report null. */
	public static void forgetLocation() {
		handed = null;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		report();
	}

	public void stop() {
		started = false;
	}

	public void requestLocation() {
		report();
	}

	private void report() {
		final BDLocation location = handed;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
	}
}
