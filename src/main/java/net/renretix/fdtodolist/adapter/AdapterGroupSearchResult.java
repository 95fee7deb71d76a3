/*
 * Renders group search results from JSONObjects, showing name, number, an optional intro and the
 * space mark. The adapter also sets the state of each row's join button. The button carries its
 * row's JSONObject as a tag, so the single listener supplied by the caller can tell which group
 * was tapped. The join rules run in order and each later rule can override the earlier ones;
 * optString and optInt return "" and 0 for missing keys, so a missing field never throws.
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

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.List;

import net.renretix.fdtodolist.widget.SimpleSpaceMark;

import org.json.JSONObject;

public class AdapterGroupSearchResult extends ArrayAdapter<JSONObject> {
    
    private Context mContext;
    private ArrayList<JSONObject> data;
    private int itemRes;
    private View.OnClickListener onBtJoinClick;
    
    public AdapterGroupSearchResult(Context context, int resource,
            List<JSONObject> object, View.OnClickListener listener) {
        super(context, resource, object);
        this.mContext = context;
        // Callers must pass an ArrayList, or this cast throws ClassCastException.
        this.data = (ArrayList<JSONObject>) object;
        this.itemRes = resource;
        this.onBtJoinClick = listener;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
            viewHolder = new ViewHolder();
            viewHolder.groupName = (TextView)convertView.findViewById(R.id.groupname);
            viewHolder.groupNumber = (TextView)convertView.findViewById(R.id.groupnumber);
            viewHolder.groupIntro = (TextView)convertView.findViewById(R.id.groupintro);
            viewHolder.spaceMark = (SimpleSpaceMark)convertView.findViewById(R.id.spacemark);
            viewHolder.btJoin = (Button)convertView.findViewById(R.id.bt_joingroup);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        String url = data.get(position).optString("icon");
        viewHolder.groupName.setText(data.get(position).optString("name"));
        viewHolder.groupNumber.setText(getContext().getString(R.string.label_group_number, data.get(position).optString("id")));
        String tempIntro = data.get(position).optString("intro");
        // The intro line is hidden when empty, and reset in both branches for recycled rows.
        if(!TextUtils.isEmpty(tempIntro)){
            viewHolder.groupIntro.setVisibility(View.VISIBLE);
            viewHolder.groupIntro.setText(tempIntro);
        }else {
            viewHolder.groupIntro.setVisibility(View.GONE);
        }
        viewHolder.btJoin.setEnabled(true);
        viewHolder.btJoin.setTag(data.get(position));
        // A missing "join" reads as 0 and so counts as not yet joined, giving an enabled apply
        // button.
        if(data.get(position).optInt("join") == 0){
            viewHolder.btJoin.setEnabled(true);
            viewHolder.btJoin.setText(R.string.space_apply_join);
        }else {
            viewHolder.btJoin.setEnabled(false);
            viewHolder.btJoin.setText(R.string.space_join_aready);
        }
        int status = data.get(position).optInt("status");
        // Status 1 or 3 disables the button even for a group the user has not joined, and resets
        // the text to the apply label.
        if(status == 3 || status == 1){
            //不能加入
            viewHolder.btJoin.setEnabled(false);
            viewHolder.btJoin.setText(R.string.space_apply_join);
        }
        // The sizes are compared as strings, so "50" and "50" disable joining. Two missing sizes
        // both read as "" and are therefore equal, which also disables the button.
        if(data.get(position).optString("total_size").equals(data.get(position).optString("real_size"))){
            //不能加入
            viewHolder.btJoin.setEnabled(false);
            viewHolder.btJoin.setText(R.string.space_apply_join);
        }
        viewHolder.btJoin.setOnClickListener(onBtJoinClick);
        viewHolder.spaceMark.setSpaceMarkUrl(url);
        return convertView;
    }
    
    static class ViewHolder{
        TextView groupName;
        TextView groupNumber;
        Button btJoin;
        TextView groupIntro;
        SimpleSpaceMark spaceMark;
    }
}
