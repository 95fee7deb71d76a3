/*
 * Forwards every broadcast it receives to CoreService as a start intent, keeping the action and
 * copying all extras, so that the service handles each request in one place.
 */
package net.renretix.fdtodolist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.renretix.fdtodolist.service.CoreService;

/**
 * core receiver,will start coreService to process all requests
 */
public class CoreReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, CoreService.class);
        myIntent.setAction(intent.getAction());
        myIntent.putExtras(intent);
        context.startService(myIntent);
    }

}
