/*
 * A horizontally scrolling strip holding one NavSpaceItem per space in DUserInfo's space list,
 * followed by an add button tagged Tag_Add. init must run before the other methods, because it
 * builds the container, the item list and the add button that generateAndShowSpace, the listener
 * setter and the selection methods use. One click listener is shared by all items and the add
 * button, which are told apart by tag: each item carries its space's "id" value. Selection can be
 * set by view, with or without animation, or by space id without animation.
 */
package net.renretix.fdtodolist.nav;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.nineoldandroids.view.ViewHelper;
import com.zaltedor.ggg.R;

import java.util.ArrayList;

import net.renretix.fdtodolist.widget.HexagonFrameVerticalDot;

public class NavSpaceList extends HorizontalScrollView {
    /**
     * Tag on the add button, letting the shared click listener tell it apart from space items,
     * whose tags are space ids.
     */
    public final static String Tag_Add = "add";
    
    private OnClickListener spaceClickListener = null;
    
    /**
     * Ancestor set through setDrawer whose touch interception is suspended while a gesture runs in
     * this strip.
     */
    private ViewGroup parentV = null;
    private LinearLayout lcContainer = null;
    private ArrayList<NavSpaceItem> spaceList = null;
    private LinearLayout lbtAdd = null;

    public NavSpaceList(Context context) {
        super(context);
    }

    public NavSpaceList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavSpaceList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setDrawer(ViewGroup v) {
        parentV = v;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // For every event except ACTION_UP the ancestor is told not to intercept, so drags stay
        // with this strip; UP releases that hold. Nothing happens before setDrawer is called.
        if(parentV != null) {
            if(ev.getAction() == MotionEvent.ACTION_UP) {
                parentV.requestDisallowInterceptTouchEvent(false);
            } else {
                parentV.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    private void generateAndShowSpace() {
        // Rebuilds from scratch: old items and the add button are removed, then items are
        // recreated from the current DUserInfo space list, so earlier selection state is lost.
        spaceList.clear();
        lcContainer.removeAllViews();
        int navWith = getResources().getDimensionPixelSize(R.dimen.nav_spacelist_item_width);
        // Any exception while reading the space list ends the loop silently, keeping the items
        // built so far; the add button is still appended after them.
        try {
            for(int i = 0; i < DUserInfo.getInstance().getSpaceList().size(); i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(navWith,LayoutParams.MATCH_PARENT);
                NavSpaceItem navSpaceItem = new NavSpaceItem(getContext());
                navSpaceItem.setLayoutParams(lp);
                // Each space map supplies the mark from "icon", the label from "name" and the tag
                // from "id".
                navSpaceItem.setSpaceMarkUrl(DUserInfo.getInstance().getSpaceList().get(i).get("icon"));
                navSpaceItem.setSpaceName(DUserInfo.getInstance().getSpaceList().get(i).get("name"));
                navSpaceItem.setOnClickListener(spaceClickListener);
                navSpaceItem.setTag(DUserInfo.getInstance().getSpaceList().get(i).get("id"));
                lcContainer.addView(navSpaceItem);
                spaceList.add(navSpaceItem);
            }
        } catch(Exception e) {}
        LinearLayout.LayoutParams addLP = new LinearLayout.LayoutParams(navWith,LayoutParams.MATCH_PARENT);
        lbtAdd.setLayoutParams(addLP);
        // The same add button is reused on every rebuild and is always placed last in the
        // container.
        lcContainer.addView(lbtAdd);
        lbtAdd.setOnClickListener(spaceClickListener);
    }
    
    public void init() {
        this.setHorizontalFadingEdgeEnabled(true);
        // Drops any previous container so calling init again starts over.
        removeAllViews();
        //初始化内容
        spaceList = new ArrayList<NavSpaceItem>();
        lcContainer = new LinearLayout(getContext());
        lcContainer.setOrientation(LinearLayout.HORIZONTAL);
        lcContainer.setGravity(Gravity.BOTTOM);
        
        // The container has a fixed height; items fill it with MATCH_PARENT and sit at its bottom.
        LayoutParams containerLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.nav_spacelist_h));
        this.addView(lcContainer, containerLP);
        //初始化添加按钮
        lbtAdd = new LinearLayout(getContext());
        lbtAdd.setOrientation(LinearLayout.VERTICAL);
        lbtAdd.setClickable(true);
        lbtAdd.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lbtAdd.setBackgroundResource(R.drawable.sel_bg_nav_space_item);
        lbtAdd.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.nav_spacelist_item_padding_bottom));
        HexagonFrameVerticalDot hexFrame = new HexagonFrameVerticalDot(getContext());
        hexFrame.setStateColors(0xFFFFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
        ViewHelper.setAlpha(hexFrame, 0.8f);
        // Hexagon sized like an unselected item's mark.
        LinearLayout.LayoutParams lpFrame = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.nav_spacelist_mark_size_small)
                ,getResources().getDimensionPixelSize(R.dimen.nav_spacelist_mark_size_small));
        lbtAdd.addView(hexFrame,lpFrame);
        TextView tvEmpty = new TextView(getContext());
        tvEmpty.setTextColor(0xFFFFFFFF);
        tvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.nav_spacelist_item_tv_size));
        // A one-space label gives the button a text line with the same text size as the items'
        // names.
        tvEmpty.setText(" ");
        LinearLayout.LayoutParams lpTvEmpty = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lbtAdd.addView(tvEmpty,lpTvEmpty);
        lbtAdd.setTag(Tag_Add);
        //初始化空间列表
        generateAndShowSpace();
    }
    
    public void setOnSpaceClickListener(OnClickListener l) {
        // Reapplies the listener to existing items and the add button; generateAndShowSpace also
        // uses it for items built later. Requires init to have run.
        spaceClickListener = l;
        for(int i = 0; i < spaceList.size(); i++) {
            spaceList.get(i).setOnClickListener(spaceClickListener);
        }
        lbtAdd.setOnClickListener(spaceClickListener);
    }
    
    public void setCurSpace(View v, boolean animaFlag) {
        // Views that are not NavSpaceItem, such as the add button, leave selection unchanged.
        // Every other listed item is deselected and then curItem is selected, each with or without
        // the tween according to animaFlag.
        if(v instanceof NavSpaceItem) {
            NavSpaceItem curItem = (NavSpaceItem)v;
            for(int i = 0; i < spaceList.size(); i++) {
                if(spaceList.get(i) != curItem)
                    if(animaFlag)
                        spaceList.get(i).setCurStateWithAni(false);
                    else
                        spaceList.get(i).setCurState(false);
            }
            if(animaFlag)
                curItem.setCurStateWithAni(true);
            else
                curItem.setCurState(true);
        }
    }
    
    public void setCurSpace(String spaceId) {
        // Matches by comparing each item's tag string with spaceId and switches without animation;
        // if no item matches, all end up deselected, and a null id changes nothing.
        if(spaceId != null){
            for(int i = 0; i < spaceList.size(); i++) {
                NavSpaceItem v = spaceList.get(i);
                if(v.getTag().toString().equals(spaceId)) {
                    v.setCurState(true);
                } else {
                    v.setCurState(false);
                }
            }
        }
    }
    
    /**
     * Rebuilds the items from current user data; every item comes back unselected, so selection
     * has to be set again to show a current space.
     */
    public void refreshSpaceList() {
        generateAndShowSpace();
    }
}
