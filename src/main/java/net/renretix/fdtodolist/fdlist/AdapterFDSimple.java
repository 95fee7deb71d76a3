/*
 * Binds each map entry to a single-line row whose look and click listener follow the big/small
 * mode held in AdapterFDBase. Rows are recycled through a ViewHolder. Before a reused row is
 * rebound, it is moved back to x 0 and its swipe background is hidden, so a half-swiped row does
 * not reappear at another position.
 */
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

public class AdapterFDSimple extends AdapterFDBase {

    private int bigBgRes;
    private int smallBgRes;

    /**
     * bigBgRes and smallBgRes are drawable resource ids for the row background in each mode.
     */
    public AdapterFDSimple(Context context, int resource, int bigBgRes, int smallBgRes, List<Map<String, String>> objects) {
        super(context, resource, objects);
        this.bigBgRes = bigBgRes;
        this.smallBgRes = smallBgRes;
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
            convertView.setTag(viewHolder);
        } else {
            // reset swipe state left over from a recycled row
            viewHolder = (ViewHolder) convertView.getTag();
            ViewHelper.setTranslationX(viewHolder.rlbtItem, 0);
            viewHolder.swipeBg.setVisibility(View.GONE);
        }

        Map<String, String> item = data.get(position);
        // The title is read from the "name" key only; no other map entry is shown.
        viewHolder.taskTitle.setText(item.get("name"));

        // Every property set in one branch is also set in the other, because a recycled row may
        // come from the other mode.
        if (bigMode) {
            viewHolder.taskTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, bigModeTextSize);
            viewHolder.rlbtItem.setOnClickListener(onItemBigClickListener);
            viewHolder.rlbtItem.setPadding(paddingLeftRight, paddingBig, paddingLeftRight, paddingBig);
            viewHolder.rlbtItem.setBackgroundResource(bigBgRes);
        } else {
            viewHolder.taskTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallModeTextSize);
            viewHolder.rlbtItem.setOnClickListener(onItemSmallClickListener);
            viewHolder.rlbtItem.setPadding(paddingLeftRight, paddingSmall, paddingLeftRight, paddingSmall);
            viewHolder.rlbtItem.setBackgroundResource(smallBgRes);
        }

        // Tagged on every bind so the click listener gets this row's map and not one from the
        // row's previous position.
        viewHolder.rlbtItem.setTag(item);
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder{
        TextView taskTitle;
        RelativeLayout rlbtItem;
        RelativeLayout swipeBg;
    }
}
