/*
 * Binds comment JSON objects to rows showing avatar, author name, time and text. The author is
 * resolved from the local user table by user_id. getUser caches each lookup for the adapter's
 * lifetime, misses included, so each author is queried at most once. Later changes to the user
 * table are not seen until a new adapter is built.
 */
package net.renretix.fdtodolist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MUser;

import com.android.volley.toolbox.NetworkImageViewRound;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.zaltedor.ggg.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Comments of a task ({id, user_id, created_at, comment}), shown like CWTaskCommentItem: the
 * author's avatar and nickname come from the local user table, matched by user_id.
 */
public class AdapterTaskComments extends ArrayAdapter<JSONObject> {
	private Context mContext;
	private int itemRes;
	/** 评论所在的空间 */
	private String teamId;
	/**
	 * Created once in the constructor and reused for every lookup.
	 */
	private MUser mUser;
	/** user_id -> 用户信息，避免每行都查库；查不到的也记下（null） */
	private Map<String, Map<String, String>> userCache = new HashMap<String, Map<String, String>>();

	public AdapterTaskComments(Context context, int resource, List<JSONObject> objects, String teamId) {
		super(context, resource, objects);
		this.mContext = context;
		this.itemRes = resource;
		this.teamId = teamId;
		this.mUser = new MUser();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (NetworkImageViewRound) convertView.findViewById(R.id.avatar);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.name);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.time);
			viewHolder.tvComment = (TextView) convertView.findViewById(R.id.comment);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		JSONObject comment = getItem(position);
		// optString never returns null, so the cache key is always a string.
		Map<String, String> userInfo = getUser(comment.optString("user_id"));
		viewHolder.avatar.setDefaultImageResId(R.drawable.icon_avatar_default);
		viewHolder.avatar.setErrorImageResId(R.drawable.icon_avatar_default);
		if (userInfo != null) {
			viewHolder.avatar.setImageUrl(userInfo.get("avatar"), ImageCacheManager.getInstance().getImageLoader());
			viewHolder.tvName.setText(userInfo.get("nickname"));
		} else {
			// A null URL and an empty name clear whatever a recycled row still shows from another
			// author.
			viewHolder.avatar.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
			viewHolder.tvName.setText("");
		}
		// The time is shown as stored, without formatting.
		viewHolder.tvTime.setText(comment.optString("created_at"));
		viewHolder.tvComment.setText(comment.optString("comment"));
		return convertView;
	}

	private Map<String, String> getUser(String userId) {
		// containsKey is used rather than a null check on get, so a cached miss (null) is not
		// queried again.
		if (!userCache.containsKey(userId)) {
			Condition c = new Condition();
			c.rawAdd("user_id", userId);
			userCache.put(userId, mUser.find(c));
		}
		return userCache.get(userId);
	}

	static class ViewHolder {
		NetworkImageViewRound avatar;
		TextView tvName;
		TextView tvTime;
		TextView tvComment;
	}
}
