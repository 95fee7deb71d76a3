/*
 * Backs a space picker over a list of maps owned by the caller, marking as selected the row whose
 * "id" equals the held selection. The selection lives only in this adapter. setSelectedSpace
 * replaces it and calls notifyDataSetChanged so the visible rows rebind their checkers, and
 * getCurSelectedSpace returns it to the caller.
 */
package net.renretix.fdtodolist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltedor.ggg.R;

import java.util.List;
import java.util.Map;

import net.renretix.fdtodolist.widget.CWSpaceMark;

/**
 * The user's spaces (keys id, name, icon) with a checker on the selected one.
 */
public class AdapterSpaceChooser extends BaseAdapter {
	private Context mContext;
	private int itemRes;
	private List<Map<String, String>> data;
	private String selectedSpaceId;

	public AdapterSpaceChooser(Context context, int resource, List<Map<String, String>> spaces, String curSpaceId) {
		this.mContext = context;
		this.itemRes = resource;
		this.data = spaces;
		// A null id becomes an empty string, so the equals call in getView always has a receiver.
		this.selectedSpaceId = curSpaceId == null ? "" : curSpaceId;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty picker.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids do not survive changes to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
			viewHolder = new ViewHolder();
			viewHolder.mark = (CWSpaceMark) convertView.findViewById(R.id.spacemark);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.ez_at_chooser_tv_name);
			viewHolder.lcChecker = (LinearLayout) convertView.findViewById(R.id.ez_at_chooser_lc_checker);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = data.get(position);
		viewHolder.mark.setSpaceMarkUrl(item.get("icon"));
		viewHolder.tvName.setText(item.get("name"));
		// A row without an "id" key is never selected, since equals(null) is false.
		viewHolder.lcChecker.setSelected(selectedSpaceId.equals(item.get("id")));
		return convertView;
	}

	public String getCurSelectedSpace() {
		return selectedSpaceId;
	}

	public void setSelectedSpace(String spaceId) {
		selectedSpaceId = spaceId;
		// All visible rows rebind, so only the newly matching row shows as checked.
		notifyDataSetChanged();
	}

	static class ViewHolder {
		CWSpaceMark mark;
		TextView tvName;
		LinearLayout lcChecker;
	}
}
