package com.zaltedor.ggg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Written from its one caller: Main.onCreate calls RxnbeService.s(this) before anything else.
 * Nothing in the tree tells more than that call and the name (a service), so this is only the
 * least they imply: s(context) starts this service, which has no work of its own and stops itself
 * again. It adds no other behaviour.
 */
public class RxnbeService extends Service {

	public static void s(Context context) {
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
