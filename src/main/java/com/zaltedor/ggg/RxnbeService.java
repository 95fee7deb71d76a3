package com.zaltedor.ggg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Main.onCreate before anything else; it has no work of its own and stops itself again.
 */
public class RxnbeService extends Service {

	public static void start(Context context) {
		context.startService(new Intent(context, RxnbeService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
