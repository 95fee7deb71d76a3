/*
 * Chooser list over string maps whose rows are marked selected when their "uid" matches an entry
 * in selectedItems. The selection list is the caller's own ArrayList, kept by reference, so
 * addSelectedItem and removeSelectedItem change the caller's list directly. Each change calls
 * notifyDataSetChanged through updateChoice, so getView re-marks the visible rows.
 */
package net.renretix.fdtodolist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterListChooser extends ArrayAdapter<Map<String, String>> {
	private Context mContext;
	private ArrayList<Map<String, String>> data;
	private int itemRes;
	private boolean multiChoice;
	private ArrayList<Map<String, String>> selectedItems;
	

	public AdapterListChooser(Context context, int resource, List<Map<String, String>> objects, boolean multiChoice, ArrayList<Map<String, String>> selected) {
		super(context, resource, objects);
		this.mContext = context;
		this.data = (ArrayList<Map<String, String>>) objects;
		this.itemRes = resource;
		this.multiChoice = multiChoice;
		this.selectedItems = selected;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
			viewHolder = new ViewHolder();
			viewHolder.lcChecker = (LinearLayout) convertView.findViewById(R.id.ez_at_chooser_lc_checker);
			viewHolder.tvName = (TextView)convertView.findViewById(R.id.ez_at_chooser_tv_name);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Cleared first, so a recycled row never keeps the previous row's selected state.
		viewHolder.lcChecker.setSelected(false);
		if(selectedItems.size() > 0){
			int compareCount = 1;
			// In single-choice mode only the first selected entry is compared; in multi-choice
			// mode all of them are.
			if(this.isMultiChoice())compareCount = selectedItems.size();
			for(int i = 0; i < compareCount; i++){
				if(data.get(position).get("uid").equals(selectedItems.get(i).get("uid"))){
					viewHolder.lcChecker.setSelected(true);
				}
			}
		}
		viewHolder.tvName.setText(data.get(position).get("name"));
		return convertView;
	}
	public void addSelectedItem(Map<String, String> item){
		// Multi-choice adds the item only if no entry shares its uid. Single-choice replaces the
		// whole selection with this one item.
		if(this.isMultiChoice()){
			boolean has = false;
			for(int i = 0; i < getSelectedItems().size(); i++){
				if(item.get("uid").equals(getSelectedItems().get(i).get("uid"))){
					has = true;
				}
			}
			if(!has){
				getSelectedItems().add(item);
			}
		}else{
			getSelectedItems().clear();
			getSelectedItems().add(item);
		}
		updateChoice();
	}
	public void removeSelectedItem(Map<String, String> item){
		// Only multi-choice removes anything; in single-choice mode the selection stays as it is
		// and the list is just refreshed.
		if(this.isMultiChoice()){
			for(int i = 0; i < getSelectedItems().size(); i++){
				if(item.get("uid").equals(getSelectedItems().get(i).get("uid"))){
					getSelectedItems().remove(i);
					// Stepping back after a removal rechecks the element that shifted into this
					// index, so adjacent duplicates are all removed.
					i--;
				}
			}
		}
		updateChoice();
	}
	public void updateChoice(){
		this.notifyDataSetChanged();
	}
	public boolean isMultiChoice() {
		return multiChoice;
	}
	public ArrayList<Map<String, String>> getSelectedItems() {
		return selectedItems;
	}
	static class ViewHolder{
		LinearLayout lcChecker;
		TextView tvName;
	}
}
