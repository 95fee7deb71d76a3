/*
 * Binds member rows to recycled views with an avatar and a nickname. A second line labelled as
 * space admin is shown only for the member whose role matches the admin role. It uses the same
 * inflate-once ViewHolder pattern as the other member adapters.
 */
package net.renretix.fdtodolist.adapter;

import android.content.Context;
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

/**
 * Rows of the current space's members (FgMembers2), each a member of
 * MTeamUserMap.getFullUserList: avatar and nickname; the second line names the space's admin.
 */
public class AdapterMembers extends ArrayAdapter<Map<String, String>> {
	/** The admin's role in team_user_map, as AcSpaceDetail reads it. */
	private static final String Role_Admin = "7680";

	private Context mContext;
	private int itemRes;

	public AdapterMembers(Context context, int resource,
			List<Map<String, String>> objects) {
		super(context, resource, objects);
		this.mContext = context;
		this.itemRes = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// The view is inflated with a null parent, so the item layout's root params are
			// ignored.
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (NetworkImageViewRound) convertView.findViewById(R.id.avatar);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = getItem(position);
		viewHolder.avatar.setDefaultImageResId(R.drawable.icon_avatar_default);
		viewHolder.avatar.setErrorImageResId(R.drawable.icon_avatar_default);
		viewHolder.avatar.setImageUrl(item.get("avatar"), ImageCacheManager.getInstance().getImageLoader());
		viewHolder.name.setText(item.get("nickname"));
		// The role is compared as a string. A row without a "role" key counts as a non-admin,
		// since equals(null) is false.
		if (Role_Admin.equals(item.get("role"))) {
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.content.setText(R.string.label_space_admin);
		} else {
			// GONE frees the line's space on non-admin rows, and it also clears the label from a
			// view recycled from the admin's row.
			viewHolder.content.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		NetworkImageViewRound avatar;
		TextView name;
		TextView content;
	}
}
