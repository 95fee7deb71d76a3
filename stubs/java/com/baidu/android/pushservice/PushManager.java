// Stand-in for the Baidu push SDK's PushManager (com.baidu.android.pushservice), which is not served.
// No push server: startWork does nothing, the tags set are kept in this process, and listTags
// reports them as the app's push receiver would, by the local broadcast
// "net.renretix.fdtodolist.pushtag_listed" with the tags as the string list extra "pushtags"
// (CoreService hands that list to PushMsgHelper.updatePushTags). A message a test hands it
// (handMessage) reaches the app as the SDK delivers one, by a broadcast to the app's receiver
// (CoreReceiver, which starts CoreService) with the action
// "net.renretix.fdtodolist.receiveed_push_mesg" and the text as the extra "msgcontent".
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PushManager {

	private static final Set<String> tags = new LinkedHashSet<String>();

	public static void startWork(Context context, int loginType, String apiKey) {
	}

	public static void setTags(Context context, List<String> newTags) {
		synchronized (tags) {
			tags.addAll(newTags);
		}
	}

	public static void delTags(Context context, List<String> oldTags) {
		synchronized (tags) {
			tags.removeAll(oldTags);
		}
	}

	public static void handMessage(Context context, String message) {
		Intent intent = new Intent("net.renretix.fdtodolist.receiveed_push_mesg");
		intent.setPackage(context.getPackageName());
		intent.putExtra("msgcontent", message);
		context.sendBroadcast(intent);
	}

	public static void listTags(Context context) {
		Intent intent = new Intent("net.renretix.fdtodolist.pushtag_listed");
		synchronized (tags) {
			intent.putStringArrayListExtra("pushtags", new ArrayList<String>(tags));
		}
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}
}
