package net.renretix.fdtodolist.util;

import android.content.Context;
import android.text.TextUtils;

import com.zaltedor.ggg.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a message of the message service into the title and text its screens show.
 * <p>
 * Space messages (type 1) carry the space as content {id, name, operate}: event 11 a request to
 * join, 12 the owner's answer (operate 1 agreed, 2 refused), 15 a member quit, 16 a member was
 * removed, 17 the space was dismissed. The sender is from_user_nickname. Other messages show their
 * own title and content.
 */
public class MyMessage {

	public static final String Key_Title = "msgtitle";
	public static final String Key_Content = "msgcontent";

	/**
	 * Returns msgtitle, HTML with the names in bold, and msgcontent, plain text that may be empty.
	 */
	public static Map<String, String> readMessage(JSONObject jsonMsg, Context context) {
		Map<String, String> result = new HashMap<String, String>();
		String title = null;
		String content = "";

		String sender = bold(jsonMsg.optString("from_user_nickname"));
		JSONObject jsonContent = jsonMsg.optJSONObject("content");
		String spaceName = "";
		int operate = 0;
		if (jsonContent != null) {
			spaceName = bold(jsonContent.optString("name"));
			operate = jsonContent.optInt("operate");
		}

		switch (jsonMsg.optInt("event")) {
		case 11:
			title = context.getString(R.string.msg_title_apply_join, sender, spaceName);
			break;
		case 12:
			if (operate == 2) {
				title = context.getString(R.string.msg_title_apply_refused, sender, spaceName);
			} else {
				title = context.getString(R.string.msg_title_apply_agreed, sender, spaceName);
			}
			break;
		case 15:
			title = context.getString(R.string.msg_title_member_quit, sender, spaceName);
			break;
		case 16:
			title = context.getString(R.string.msg_title_member_removed, sender, spaceName);
			break;
		case 17:
			title = context.getString(R.string.msg_title_space_dismissed, sender, spaceName);
			break;
		default:
			title = TextUtils.htmlEncode(jsonMsg.optString("title"));
			if (jsonContent != null) {
				content = jsonContent.optString("text");
			} else {
				content = jsonMsg.optString("content");
			}
			if (TextUtils.isEmpty(title)) {
				title = context.getString(R.string.msg_title_system);
			}
			break;
		}

		result.put(Key_Title, title);
		result.put(Key_Content, content);
		return result;
	}

	private static String bold(String text) {
		return "<b>" + TextUtils.htmlEncode(text) + "</b>";
	}
}
