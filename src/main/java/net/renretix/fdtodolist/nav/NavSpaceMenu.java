/*
 * A scrollable menu inflated from a layout resource, whose lc_container children act as menu
 * entries that share one click listener and are marked selected by view id. It stores the chosen
 * id and the space type for callers to read back; space type 1 hides the lbt_member entry.
 */
package net.renretix.fdtodolist.nav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zaltedor.ggg.R;

public class NavSpaceMenu extends ScrollView {
    private OnClickListener onItemClick = null;
    private int spaceType;
    /**
     * Stays -1 until setSelectedMenu is called.
     */
    private int curItemId = -1;
    
    private LinearLayout lcMemuContainer = null;
    
    public NavSpaceMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NavSpaceMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavSpaceMenu(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ez_it_nav_space_menu, this);
        lcMemuContainer = (LinearLayout)findViewById(R.id.lc_container);
    }
    
    public void setOnItemClickListener(OnClickListener l) {
        onItemClick = l;
        // Only children present at this call get the listener; entries added later need another
        // call.
        for(int i = 0; i < lcMemuContainer.getChildCount(); i++) {
            View v = lcMemuContainer.getChildAt(i);
            v.setOnClickListener(onItemClick);
        }
    }
    
    public void setSpaceType(int spaceType) {
        this.spaceType = spaceType;
        LinearLayout lbtMember = (LinearLayout)findViewById(R.id.lbt_member);
        // Any type other than 1 shows the member entry again.
        if(spaceType == 1) {
            lbtMember.setVisibility(View.GONE);
        } else {
            lbtMember.setVisibility(View.VISIBLE);
        }
    }
    
    public void setSelectedMenu(int id) {
        curItemId = id;
        for(int i = 0; i < lcMemuContainer.getChildCount(); i++) {
            View v = lcMemuContainer.getChildAt(i);
            // An id that matches no child deselects every entry but is still stored in curItemId.
            if(v.getId() == id) {
                v.setSelected(true);
            } else {
                v.setSelected(false);
            }
        }
    }
    
    public int getSelectedMenuId() {
        return curItemId;
    }
    
    public int getSpaceType() {
        return spaceType;
    }
}
