package net.renretix.fdtodolist.opensocial.qq;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the QQ SDK calls that must be made on the main thread.
 */
public class ThreadManager {

	private static Handler mainHandler;

	public static synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
