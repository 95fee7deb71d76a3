/*
 * Fills discover-list rows from string maps, one map per row, reading the keys avatar, name,
 * title, time, position, notice, comment and participant. Each row view's widgets are looked up
 * once and kept in a ViewHolder stored as the view's tag, so recycled rows skip the findViewById
 * calls. The avatar is loaded from its URL through the shared ImageCacheManager loader.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterDiscover extends ArrayAdapter<Map<String, String>> {
	private Context mContext;
	private ArrayList<Map<String, String>> data;
	private int itemRes;
	
	public AdapterDiscover(Context context, int resource,
			List<Map<String, String>> objects) {
		super(context, resource, objects);
		this.mContext = context;
		// The cast requires callers to pass an ArrayList; any other List type throws
		// ClassCastException here. The field is the same list object handed to the superclass.
		this.data = (ArrayList<Map<String, String>>) objects;
		this.itemRes = resource;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// widgets cached in a new holder. Otherwise the holder comes from the view's tag.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
			viewHolder = new ViewHolder();
			viewHolder.userName = (TextView)convertView.findViewById(R.id.discover_tv_username);
			viewHolder.userAvatar = (NetworkImageViewRound)convertView.findViewById(R.id.avatar);
			viewHolder.taskTile = (TextView)convertView.findViewById(R.id.discover_tv_content);
			viewHolder.taskTime = (TextView)convertView.findViewById(R.id.discover_tv_time);
			viewHolder.taskPosition = (TextView)convertView.findViewById(R.id.discover_tv_position);
			viewHolder.taskNotice = (TextView)convertView.findViewById(R.id.discover_tv_notice);
			viewHolder.taskComments = (TextView)convertView.findViewById(R.id.discover_tv_commentsnum);
			viewHolder.taskParticipants = (TextView)convertView.findViewById(R.id.discover_tv_participantsnum);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		String url = data.get(position).get("avatar");	
		viewHolder.userName.setText(data.get(position).get("name"));
		viewHolder.taskTile.setText(data.get(position).get("title"));
		viewHolder.taskTime.setText(data.get(position).get("time"));
		viewHolder.taskPosition.setText(data.get(position).get("position"));
		viewHolder.taskNotice.setText(data.get(position).get("notice"));
		viewHolder.taskComments.setText(data.get(position).get("comment"));
		viewHolder.taskParticipants.setText(data.get(position).get("participant"));
		// Default and error images are set on every bind, so a recycled row shows the placeholder
		// while the new URL loads or if it fails.
		viewHolder.userAvatar.setDefaultImageResId(R.drawable.icon_avatar_default);
		viewHolder.userAvatar.setErrorImageResId(R.drawable.icon_avatar_default);
		viewHolder.userAvatar.setImageUrl(url, ImageCacheManager.getInstance().getImageLoader());
		
		return convertView;
	}
	static class ViewHolder{
		NetworkImageViewRound userAvatar;
		TextView userName;
		TextView taskTile;
		TextView taskTime;
		TextView taskPosition;
		TextView taskNotice;
		TextView taskComments;
		TextView taskParticipants;
	}
}
