/*
 * Renders one comment row. Construction inflates the row layout and creates a user model.
 * setComment fills the avatar, name, time and text from a comment JSON object, looking the author
 * up by user_id in the local user table.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MUser;

import com.android.volley.toolbox.NetworkImageViewRound;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.zaltedor.ggg.R;

import java.util.Map;

import org.json.JSONObject;

public class CWTaskCommentItem extends LinearLayout {

	private MUser mUser;

	public CWTaskCommentItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CWTaskCommentItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CWTaskCommentItem(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_task_commentitem, this);

		mUser = new MUser();
	}

	public void setComment(JSONObject comment, boolean isline) {
		String userId = comment.optString("user_id");
		Condition c = new Condition();
		c.rawAdd("user_id", userId);
		// When no user row is found, the avatar keeps the default image and the name stays unset.
		Map<String, String> userInfo = mUser.find(c);
		NetworkImageViewRound avatar = (NetworkImageViewRound) findViewById(R.id.avatar);
		avatar.setDefaultImageResId(R.drawable.icon_avatar_default);
		avatar.setErrorImageResId(R.drawable.icon_avatar_default);
		TextView tvName = (TextView) findViewById(R.id.name);
		if (userInfo != null) {
			avatar.setImageUrl(userInfo.get("avatar"), ImageCacheManager.getInstance().getImageLoader());
			tvName.setText(userInfo.get("nickname"));
		}
		TextView tvTime = (TextView) findViewById(R.id.time);
		// optString gives an empty string for a missing key, so absent fields show as blank text.
		tvTime.setText(comment.optString("created_at"));
		TextView tvComment = (TextView) findViewById(R.id.comment);
		tvComment.setText(comment.optString("comment"));

		// The caller passes true for every item except the last one shown, to draw a dashed
		// separator under it; the padding of 20 is in raw pixels.
		if (isline) {
			setBackgroundResource(R.drawable.bg_bottomline_dash_light_gray);
		}
		setPadding(0, 20, 0, 20);
	}

}
