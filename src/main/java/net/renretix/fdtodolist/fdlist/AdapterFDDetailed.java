package net.renretix.fdtodolist.fdlist;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.zaltedor.ggg.R;

import java.util.List;
import java.util.Map;

/**
 * A list row that also has a detail area, which is shown only in big mode. The title comes from
 * the "name" key.
 */
public class AdapterFDDetailed extends AdapterFDBase {

    private int bigBgRes;
    private int smallBgRes;
    private int swipeBgRes;

    public AdapterFDDetailed(Context context, int resource, int bigBgRes, int smallBgRes, int swipeBgRes, List<Map<String, String>> objects) {
        super(context, resource, objects);
        this.bigBgRes = bigBgRes;
        this.smallBgRes = smallBgRes;
        this.swipeBgRes = swipeBgRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layoutRs, null);
            viewHolder = new ViewHolder();
            viewHolder.taskTitle = (TextView) convertView.findViewById(R.id.at_fd_tv_task);
            viewHolder.rlbtItem = (RelativeLayout) convertView.findViewById(R.id.at_fd_level1);
            viewHolder.swipeBg = (RelativeLayout) convertView.findViewById(R.id.at_fd_swipebg);
            viewHolder.rlDetailContainer = (RelativeLayout) convertView.findViewById(R.id.at_fd_rl_detail);
            // The swipe background is set once, when the row is inflated, because it is the same
            // for every row.
            viewHolder.swipeBg.setBackgroundResource(swipeBgRes);
            convertView.setTag(viewHolder);
        } else {
            // reset swipe state left over from a recycled row
            viewHolder = (ViewHolder) convertView.getTag();
            // A recycled row may still be slid sideways or show its swipe background from an
            // earlier gesture, so both are reset here.
            ViewHelper.setTranslationX(viewHolder.rlbtItem, 0);
            viewHolder.swipeBg.setVisibility(View.GONE);
        }

        Map<String, String> item = data.get(position);
        // If the map has no "name" entry, the title is set to null and shows empty.
        viewHolder.taskTitle.setText(item.get("name"));

        // Both branches set the same properties: text size, listener, padding, background and
        // detail visibility. A recycled row therefore never keeps the look of the other mode.
        if (bigMode) {
            viewHolder.taskTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, bigModeTextSize);
            viewHolder.rlbtItem.setOnClickListener(onItemBigClickListener);
            viewHolder.rlbtItem.setPadding(paddingLeftRight, paddingBig, paddingLeftRight, paddingBig);
            viewHolder.rlbtItem.setBackgroundResource(bigBgRes);
            viewHolder.rlDetailContainer.setVisibility(RelativeLayout.VISIBLE);
        } else {
            viewHolder.taskTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallModeTextSize);
            viewHolder.rlbtItem.setOnClickListener(onItemSmallClickListener);
            viewHolder.rlbtItem.setPadding(paddingLeftRight, paddingSmall, paddingLeftRight, paddingSmall);
            viewHolder.rlbtItem.setBackgroundResource(smallBgRes);
            viewHolder.rlDetailContainer.setVisibility(RelativeLayout.GONE);
        }

        // The row's data map is tagged on the clickable view for the click listener, on every bind
        // because rows get recycled.
        viewHolder.rlbtItem.setTag(item);
        // Forces the row to be measured again after the padding and detail visibility changes.
        convertView.requestLayout();
        return convertView;
    }

    static class ViewHolder{
        TextView taskTitle;
        RelativeLayout rlbtItem;
        RelativeLayout swipeBg;
        RelativeLayout rlDetailContainer;
    }

}
