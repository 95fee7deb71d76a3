package net.renretix.fdtodolist.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.baidu.android.pushservice.PushManager;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Push messages and push tags. A push is JSON: type "0" asks for a sync; any other push is a
 * message as message/detail gives it (message_id, from_user_nickname, event, content, ...), shown
 * as a notification (id = message_id) that opens the message; a message about a space's members
 * (12 agreed, 15 quit, 16 removed, 17 dismissed) also broadcasts action_teamdatachanged. The push
 * tags are the ids of the user's spaces.
 */
public class PushMsgHelper {

	private static final String Channel_Id = "message";

	private Context mContext;

	public PushMsgHelper(Context context) {
		mContext = context;
	}

	public void processPushMsg(String msg) {
		JSONObject json;
		try {
			json = new JSONObject(msg);
		} catch (Exception e) {
			return;
		}
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
		if ("0".equals(json.optString("type"))) {
			lbm.sendBroadcast(new Intent("net.renretix.fdtodolist.sync_command_from_push_msg"));
			return;
		}
		int event = json.optInt("event");
		JSONObject content = json.optJSONObject("content");
		if ((event == 12 && content != null && content.optInt("operate") == 1) || event == 15 || event == 16
				|| event == 17) {
			lbm.sendBroadcast(new Intent("net.renretix.fdtodolist.action_teamdatachanged"));
		}
		showNotification(json, msg);
	}

	private void showNotification(JSONObject json, String msg) {
		try {
			int msgId = json.optInt("message_id");
			String title = MyMessage.readMessage(json, mContext).get(MyMessage.Key_Title);
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent();
			intent.setClassName(mContext, "net.renretix.fdtodolist.activity.AcMsgContent");
			intent.putExtra("msg", msg);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			PendingIntent pi = PendingIntent.getActivity(mContext, msgId, intent, flags);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= 26) {
				nm.createNotificationChannel(new NotificationChannel(Channel_Id, mContext
						.getString(R.string.web_new_message), NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(mContext, Channel_Id);
			} else {
				builder = new Notification.Builder(mContext);
			}
			builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(json.optString("from_user_nickname"))
					.setContentText(TextUtils.isEmpty(title) ? mContext.getString(R.string.web_new_message)
							: Html.fromHtml(title)).setContentIntent(pi)
					.setAutoCancel(true);
			nm.notify(msgId, builder.getNotification());
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the ids of the user's spaces as push tags and removes the others.
	 *
	 * @param tagSetted the tags set now, null when unknown
	 */
	public void updatePushTags(ArrayList<String> tagSetted) {
		if (!DUserInfo.getInstance().isLogin()) {
			return;
		}
		ArrayList<String> wanted = new ArrayList<String>();
		for (Map<String, String> space : DUserInfo.getInstance().getSpaceList()) {
			wanted.add(space.get("id"));
		}
		ArrayList<String> add = new ArrayList<String>();
		ArrayList<String> del = new ArrayList<String>();
		for (String tag : wanted) {
			if (tagSetted == null || !tagSetted.contains(tag)) {
				add.add(tag);
			}
		}
		if (tagSetted != null) {
			for (String tag : tagSetted) {
				if (!wanted.contains(tag)) {
					del.add(tag);
				}
			}
		}
		if (!del.isEmpty()) {
			PushManager.delTags(mContext, del);
		}
		if (!add.isEmpty()) {
			PushManager.setTags(mContext, add);
		}
		DUserInfo.getInstance().setPushTagStatus(true, true);
	}
}
