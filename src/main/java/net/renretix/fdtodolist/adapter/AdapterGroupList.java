/*
 * Fills the group list from string maps, one per row, giving each a name, a number line, an
 * optional status tip and a space mark loaded from the "icon" URL. Rows are recycled through a
 * ViewHolder kept in the view's tag, so every widget property that varies is set again on every
 * bind.
 */
package net.renretix.fdtodolist.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.renretix.fdtodolist.widget.SimpleSpaceMark;

public class AdapterGroupList extends ArrayAdapter<Map<String, String>> {
	private Context mContext;
	private ArrayList<Map<String, String>> data;
	private int itemRes;
	
	public AdapterGroupList(Context context, int resource,
			List<Map<String, String>> objects) {
		super(context, resource, objects);
		this.mContext = context;
		// Callers must pass an ArrayList, or this cast throws ClassCastException.
		this.data = (ArrayList<Map<String, String>>) objects;
		this.itemRes = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
			viewHolder = new ViewHolder();
			viewHolder.Name = (TextView)convertView.findViewById(R.id.tv_groupname);
			viewHolder.Number = (TextView)convertView.findViewById(R.id.tv_groupnumber);
			viewHolder.Tip = (TextView)convertView.findViewById(R.id.tv_tip);
			viewHolder.Mark = (SimpleSpaceMark)convertView.findViewById(R.id.spacemark);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		String url = data.get(position).get("icon");
		viewHolder.Name.setText(data.get(position).get("name"));
		// The "type" key must be present, because equals is called on its value. Type "1" shows
		// the private-space label; any other type shows the group number formatted with the "id"
		// value.
		if(data.get(position).get("type").equals("1"))
			viewHolder.Number.setText(R.string.tip_private_space);
		else {
			viewHolder.Number.setText(String.format(getContext().getString(R.string.label_group_number), data.get(position).get("id")));
		}
		String status = data.get(position).get("status");
		String tip = null;
		// Status selects the tip and its colour: "1" gives the pay tip in red, "2" the near-expiry
		// tip in orange, and "3" the renewal tip in red. An empty or unlisted status leaves tip
		// null.
		if(!TextUtils.isEmpty(status)){
			if(status.equals("1")){
				viewHolder.Tip.setTextColor(0xffe84e40);
				tip = getContext().getString(R.string.tip_space_pay);
			}else if(status.equals("2")){
				viewHolder.Tip.setTextColor(0xffff8f00);
				tip = getContext().getString(R.string.tip_space_near_expire);
			}else if(status.equals("3")){
				viewHolder.Tip.setTextColor(0xffe84e40);
				tip = getContext().getString(R.string.tip_space_to_renewal);
			}
		}
		// Visibility is set in both branches because a recycled row may still show the previous
		// row's tip.
		if(!TextUtils.isEmpty(tip)){
			viewHolder.Tip.setVisibility(View.VISIBLE);
			viewHolder.Tip.setText(tip);
		}else {
			viewHolder.Tip.setVisibility(View.GONE);
		}
		viewHolder.Mark.setSpaceMarkUrl(url);
		return convertView;
	}
	
	static class ViewHolder{
		TextView Name;
		TextView Number;
		TextView Tip;
		SimpleSpaceMark Mark;
	}
}
