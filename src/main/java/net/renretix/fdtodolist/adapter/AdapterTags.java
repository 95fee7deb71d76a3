/*
 * Binds tag rows, each a name and a count, to recycled views through a ViewHolder kept in the
 * view's tag. Rows are inflated against the parent without attaching, so the item layout's root
 * params apply.
 */
package net.renretix.fdtodolist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltedor.ggg.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the tag list (FgTags): the tag's name and how many tasks carry it. Each item is a row
 * of MTag.selectTagList, with "tag_name" and "task_num".
 */
public class AdapterTags extends ArrayAdapter<Map<String, String>> {
	private Context mContext;
	private int itemRes;

	public AdapterTags(Context context, int resource, List<Map<String, String>> objects) {
		super(context, resource, objects);
		this.mContext = context;
		this.itemRes = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(itemRes, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.name);
			viewHolder.tvNum = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = getItem(position);
		viewHolder.tvName.setText(item.get("tag_name"));
		String num = item.get("task_num");
		// A missing count shows as "0". Any other value is shown as given, without parsing.
		viewHolder.tvNum.setText(num == null ? "0" : num);
		return convertView;
	}

	static class ViewHolder {
		TextView tvName;
		TextView tvNum;
	}
}
