/*
 * Holds the state shared by the list adapters: the row data, the row layout, a big/small mode flag
 * with its text sizes and paddings, and the two row click listeners that subclasses choose between
 * in getView.
 */
package net.renretix.fdtodolist.fdlist;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterFDBase extends ArrayAdapter<Map<String, String>> {

    protected boolean bigMode = false;
    protected Context mContext;
    protected int layoutRs;
    /**
     * The same list object handed to ArrayAdapter, so changes made through the adapter show here
     * too; callers must pass an ArrayList, or the constructor's cast throws ClassCastException.
     */
    protected ArrayList<Map<String, String>> data;

    protected int bigModeTextSize;
    protected int smallModeTextSize;

    protected int paddingBig;
    protected int paddingSmall;
    protected int paddingLeftRight;

    protected View.OnClickListener onItemBigClickListener;
    protected View.OnClickListener onItemSmallClickListener;

    public AdapterFDBase(Context context, int resource, List<Map<String, String>> objects) {
        super(context, resource, objects);
        mContext = context;
        data = (ArrayList<Map<String, String>>)objects;
        layoutRs = resource;

        // Sizes in sp as the subclasses use them: 18 in big mode and 14 in small mode.
        bigModeTextSize = 18;
        smallModeTextSize = 14;
        paddingBig = context.getResources().getDimensionPixelSize(R.dimen.ez_g_fdlist_bigmode_padding);
        paddingSmall = context.getResources().getDimensionPixelSize(R.dimen.ez_g_fdlist_smallmode_padding);
        paddingLeftRight = context.getResources().getDimensionPixelSize(R.dimen.ez_g_fdlist_item_leftpadding);

    }

    public void setBigMode(boolean isBig){
        bigMode = isBig;
        // Redraws the visible rows so their size, padding, background and listener match the new
        // mode.
        notifyDataSetChanged();
    }

    /**
     * Only stored here; it takes effect on rows bound by later getView calls.
     */
    public void setMyOnItemBigClickListener(View.OnClickListener onItemClick) {
        onItemBigClickListener = onItemClick;
    }

    public void setMyOnItemSmallClickListener(View.OnClickListener onItemClick) {
        onItemSmallClickListener = onItemClick;
    }

}
