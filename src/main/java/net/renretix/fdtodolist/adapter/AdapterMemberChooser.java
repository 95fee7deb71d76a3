/*
 * getView binds each member map to a recycled row and marks its checker selected when isSelected
 * finds the same user_id in selectedItems. addSelectedItem and removeSelectedItem change that list
 * and call notifyDataSetChanged so that the rows redraw. Matching is by user_id and not by map
 * identity, so a map for the same member from another source counts as chosen.
 */
package net.renretix.fdtodolist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageViewRound;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Member chooser list: avatar, nickname and a checker for rows whose "user_id" is in the
 * selected list. The selected list belongs to the caller and is changed in place.
 */
public class AdapterMemberChooser extends ArrayAdapter<Map<String, String>> {
	private Context mContext;
	private int itemRes;
	private boolean multiChoice;
	private ArrayList<Map<String, String>> selectedItems;

	public AdapterMemberChooser(Context context, int resource, List<Map<String, String>> objects, boolean multiChoice,
			ArrayList<Map<String, String>> selected) {
		super(context, resource, objects);
		this.mContext = context;
		this.itemRes = resource;
		this.multiChoice = multiChoice;
		this.selectedItems = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflated without a parent, so the layout params on the row's root in the XML are not
			// applied.
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (NetworkImageViewRound) convertView.findViewById(R.id.avatar);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.name);
			viewHolder.lcChecker = (LinearLayout) convertView.findViewById(R.id.checker);
			convertView.setTag(viewHolder);
		} else {
			// A recycled row carries its holder as its tag, so the findViewById lookups happen
			// once per row view.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = getItem(position);
		// The default avatar shows while the image loads and again if loading fails.
		viewHolder.avatar.setDefaultImageResId(R.drawable.icon_avatar_default);
		viewHolder.avatar.setErrorImageResId(R.drawable.icon_avatar_default);
		viewHolder.avatar.setImageUrl(item.get("avatar"), ImageCacheManager.getInstance().getImageLoader());
		viewHolder.tvName.setText(item.get("nickname"));
		viewHolder.lcChecker.setSelected(isSelected(item));
		return convertView;
	}

	private boolean isSelected(Map<String, String> item) {
		for (int i = 0; i < selectedItems.size(); i++) {
			if (item.get("user_id").equals(selectedItems.get(i).get("user_id"))) {
				return true;
			}
		}
		return false;
	}

	public void addSelectedItem(Map<String, String> item) {
		// In multi choice a member already chosen is not added twice; in single choice the list is
		// emptied first, so it holds only this one.
		if (isMultiChoice()) {
			if (!isSelected(item)) {
				selectedItems.add(item);
			}
		} else {
			selectedItems.clear();
			selectedItems.add(item);
		}
		notifyDataSetChanged();
	}

	public void removeSelectedItem(Map<String, String> item) {
		for (int i = 0; i < selectedItems.size(); i++) {
			if (item.get("user_id").equals(selectedItems.get(i).get("user_id"))) {
				selectedItems.remove(i);
				// Stepping back after a removal makes the next pass test the element that slid
				// into index i, so all entries with this user_id are removed.
				i--;
			}
		}
		notifyDataSetChanged();
	}

	public boolean isMultiChoice() {
		return multiChoice;
	}

	static class ViewHolder {
		NetworkImageViewRound avatar;
		TextView tvName;
		LinearLayout lcChecker;
	}
}
