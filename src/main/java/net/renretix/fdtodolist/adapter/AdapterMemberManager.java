/*
 * Binds member rows from a list of maps to recycled item views, each showing an avatar, a nickname
 * and a remove button. The constructor fixes the layout, the admin id and one click listener that
 * every row's button shares. getView keeps a ViewHolder in each inflated view's tag, so the
 * findViewById lookups run only on inflation. Button visibility, tag and listener are reset on
 * every bind, because a recycled view still carries the state of the row it last showed.
 */
package net.renretix.fdtodolist.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageViewRound;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.zaltedor.ggg.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of a space's members to manage (AcMembersManage, FgSpaceDetailMembers), each a member of
 * MTeamUserMap.getFullUserList: avatar, nickname and a remove button. The button carries the row
 * position as an Integer tag for the shared listener; the admin's own row has no button.
 */
public class AdapterMemberManager extends ArrayAdapter<Map<String, String>> {
	private Context mContext;
	private int itemRes;
	/**
	 * When this is null or empty, no row matches the admin check, so every row shows its remove
	 * button.
	 */
	private String adminId;
	private View.OnClickListener onBtRemoveClick;

	public AdapterMemberManager(Context context, int resource,
			List<Map<String, String>> objects, String adminId,
			View.OnClickListener listener) {
		super(context, resource, objects);
		this.mContext = context;
		this.itemRes = resource;
		this.adminId = adminId;
		this.onBtRemoveClick = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// The view is inflated with a null parent, so the root layout params declared in the
			// item layout are not applied.
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (NetworkImageViewRound) convertView.findViewById(R.id.avatar);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.btRemove = (Button) convertView.findViewById(R.id.bt);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = getItem(position);
		viewHolder.avatar.setDefaultImageResId(R.drawable.icon_avatar_default);
		viewHolder.avatar.setErrorImageResId(R.drawable.icon_avatar_default);
		viewHolder.avatar.setImageUrl(item.get("avatar"), ImageCacheManager.getInstance().getImageLoader());
		viewHolder.name.setText(item.get("nickname"));
		// The admin cannot remove himself.
		if (!TextUtils.isEmpty(adminId) && adminId.equals(item.get("user_id"))) {
			// Both branches are needed: a view recycled from the admin's row would otherwise keep
			// its button hidden on another member's row.
			viewHolder.btRemove.setVisibility(View.GONE);
		} else {
			viewHolder.btRemove.setVisibility(View.VISIBLE);
		}
		// The position is re-tagged on each bind. A view first used for row 0 and later reused for
		// row 5 reports 5 to the shared listener.
		viewHolder.btRemove.setTag(Integer.valueOf(position));
		viewHolder.btRemove.setOnClickListener(onBtRemoveClick);
		return convertView;
	}

	static class ViewHolder {
		NetworkImageViewRound avatar;
		TextView name;
		Button btRemove;
	}
}
