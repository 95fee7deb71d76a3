/*
 * Binds a task's member rows to recycled views, each showing an avatar, a nickname, a done or
 * undone label and a score rater. A done label takes its colour from the fd_colors array, indexed
 * by the task rank. A rater is clickable only when the adapter is editable and the row has a uid.
 * Every per-row property (colour, text, score, listener, enabled state) is set in both branches,
 * because a recycled view keeps the previous row's settings.
 */
package net.renretix.fdtodolist.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageViewRound;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.zaltedor.ggg.R;

import java.util.List;
import java.util.Map;

import net.renretix.fdtodolist.task.propertywidget.CWTaskMemberRater;

/**
 * A task's members with their check status and score (rows uid, user_id, status, score, avatar,
 * nickname). When rating is allowed, the rater carries its row map as tag for the click listener.
 */
public class AdapterMemberStatus extends ArrayAdapter<Map<String, String>> {
	private Context mContext;
	private int itemRes;
	/**
	 * When false, every rater is disabled, whatever the row holds.
	 */
	private boolean canEdit;
	/**
	 * One-based index into fd_colors. Values outside 1..length fall back to the first colour.
	 */
	private int taskRank;
	private View.OnClickListener onRateClick;

	public AdapterMemberStatus(Context context, int resource, List<Map<String, String>> objects, boolean canEdit, int taskRank,
			View.OnClickListener onRateClick) {
		super(context, resource, objects);
		this.mContext = context;
		this.itemRes = resource;
		this.canEdit = canEdit;
		this.taskRank = taskRank;
		this.onRateClick = onRateClick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (NetworkImageViewRound) convertView.findViewById(R.id.avatar);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.name);
			viewHolder.tvLabel = (TextView) convertView.findViewById(R.id.label);
			viewHolder.rater = (CWTaskMemberRater) convertView.findViewById(R.id.rater);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = getItem(position);
		viewHolder.avatar.setDefaultImageResId(R.drawable.icon_avatar_default);
		viewHolder.avatar.setErrorImageResId(R.drawable.icon_avatar_default);
		viewHolder.avatar.setImageUrl(item.get("avatar"), ImageCacheManager.getInstance().getImageLoader());
		viewHolder.tvName.setText(item.get("nickname"));

		// 完成状态：完成的用任务优先级的颜色
		if ("1".equals(item.get("status"))) {
			int colors[] = mContext.getResources().getIntArray(R.array.fd_colors);
			int color = colors[0];
			// Example: rank 3 with five colours picks colors[2]. Rank 0 or rank 6 keeps colors[0].
			if (taskRank >= 1 && taskRank <= colors.length) {
				color = colors[taskRank - 1];
			}
			viewHolder.tvLabel.setTextColor(color);
			viewHolder.tvLabel.setText(R.string.label_member_check_done);
		} else {
			// This fixed ARGB colour replaces any rank colour that a recycled done row left on the
			// label.
			viewHolder.tvLabel.setTextColor(0x8a000000);
			viewHolder.tvLabel.setText(R.string.label_member_check_undone);
		}

		// The score stays -1 when "score" is missing or is not a number. parseInt throws on null
		// or on text like "abc", and the empty catch swallows the exception.
		int score = -1;
		try {
			score = Integer.parseInt(item.get("score"));
		} catch (Exception e) {
		}
		viewHolder.rater.setScore(score);
		// The whole row map is the tag, so the listener can read uid and user_id without needing a
		// position.
		viewHolder.rater.setTag(item);
		// A score is stored on the member's check row (onScore), so a member without one gets no rater.
		if (canEdit && !TextUtils.isEmpty(item.get("uid"))) {
			viewHolder.rater.setEnabled(true);
			viewHolder.rater.setOnClickListener(onRateClick);
		} else {
			// The listener is cleared and both clickable and enabled are turned off, so a rater
			// recycled from an editable row stops reacting.
			viewHolder.rater.setOnClickListener(null);
			viewHolder.rater.setClickable(false);
			viewHolder.rater.setEnabled(false);
		}
		return convertView;
	}

	static class ViewHolder {
		NetworkImageViewRound avatar;
		TextView tvName;
		TextView tvLabel;
		CWTaskMemberRater rater;
	}
}
