/*
 * Collapsible group header: a title bar filled from a string map, above an item board that is
 * folded or expanded by writing its height straight into its layout params. isFold is the shared
 * state: fold and expand apply the change instantly, while expandAnim and foldAnim flip isFold
 * first and then animate the height. Each animator's update listener cancels itself once isFold no
 * longer matches its direction, so a later toggle takes over cleanly. setData should run before
 * setBarClickListener, which tags the title bar with the map, and before the getters, which read
 * it; isFold starts true.
 */
package net.renretix.fdtodolist.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.zaltedor.ggg.R;

import java.util.Map;

public class CWGroupBar extends LinearLayout {
	
	private View.OnClickListener onBarClick,onItemClick;
	
	private ImageView ivStatusArrow;
	private LinearLayout itemBoard;
	private LinearLayout.LayoutParams itemBoardLP;
	private RelativeLayout rlbtTitleBar;
	
	private Context mContext;
	
	/**
	 * Full board height in pixels, from the ez_g_spaceboard_h dimension; folding drives the height
	 * to 0.
	 */
	private int expandHeight;
	private boolean isFold;
	
	private Map<String,String> data;
	
	@SuppressLint("NewApi")
	public CWGroupBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CWGroupBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CWGroupBar(Context context) {
		super(context);
		init(context);
	}
	
	public CWGroupBar(Context context,Map<String,String> data){
		super(context);
		init(context);
		setData(data);
	}
	
	private void init(Context context){
		this.mContext=context;
		
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(mContext).inflate(R.layout.ez_cw_groupbar, this);
		
		ivStatusArrow=(ImageView)this.findViewById(R.id.cw_groupbar_iv_arrow);
		itemBoard=(LinearLayout)this.findViewById(R.id.cw_groupbar_itemboard);
		
		// This is the board's own params object, so changing its height and calling requestLayout
		// resizes the board without calling setLayoutParams again.
		itemBoardLP=(LinearLayout.LayoutParams) itemBoard.getLayoutParams();
		expandHeight=getResources().getDimensionPixelSize(R.dimen.ez_g_spaceboard_h);
		
		rlbtTitleBar=(RelativeLayout)this.findViewById(R.id.cw_groupbar_rlbt_title);

		isFold=true;
	}
	
	public void setData(Map<String,String> data){
		this.data=data;
		
		CWSpaceMark spaceMark=(CWSpaceMark)this.findViewById(R.id.spacemark);
		// The map is read by the keys icon, name, type and id; type must parse as an int, or
		// parseInt throws NumberFormatException, including when the key is missing.
		spaceMark.setSpaceMarkUrl(data.get("icon"));
		
		TextView tvTitle=(TextView) this.findViewById(R.id.cw_groupbar_tv_title);
		tvTitle.setText(data.get("name"));
		
		/**---辅助设置---**/
		int spaceType = Integer.parseInt(data.get("type"));
		// For type 1 the small member button is removed from the layout (GONE) while the small
		// memo button keeps its space (INVISIBLE); both still get the item listener.
		if (spaceType == 1) {
			ImageButton btMemberSmall = (ImageButton) this.findViewById(R.id.cw_groupbar_ibt_member_small);
			btMemberSmall.setVisibility(View.GONE);
			ImageButton btMemoSmall = (ImageButton) this.findViewById(R.id.cw_groupbar_ibt_memo_small);
			btMemoSmall.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setBarClickListener(OnClickListener listener){
		onBarClick=listener;
		
		rlbtTitleBar.setOnClickListener(onBarClick);
		// The tag is the map held at this moment, so setData must come first; a later setData does
		// not update the tag.
		rlbtTitleBar.setTag(data);
	}
	
	public void setItemClickListener(OnClickListener listener){
		onItemClick=listener;
		
		/**---设置监听器---**/
		LinearLayout btTaskBig=(LinearLayout)this.findViewById(R.id.cw_groupbar_lbt_task_big);
		LinearLayout btMemoBig=(LinearLayout)this.findViewById(R.id.cw_groupbar_lbt_memo_big);
		LinearLayout btDiscoverBig=(LinearLayout)this.findViewById(R.id.cw_groupbar_lbt_discover_big);
		LinearLayout btProjectBig=(LinearLayout)this.findViewById(R.id.cw_groupbar_lbt_project_big);
		LinearLayout btNewsBig=(LinearLayout)this.findViewById(R.id.cw_groupbar_lbt_news_big);
		ImageButton btProjectSmall=(ImageButton)this.findViewById(R.id.cw_groupbar_ibt_project_small);
		ImageButton btPositionSmall=(ImageButton)this.findViewById(R.id.cw_groupbar_ibt_position_small);
		ImageButton btTagSmall=(ImageButton)this.findViewById(R.id.cw_groupbar_ibt_tag_small);
		ImageButton btMemberSmall=(ImageButton)this.findViewById(R.id.cw_groupbar_ibt_member_small);
		ImageButton btMemoSmall=(ImageButton)this.findViewById(R.id.cw_groupbar_ibt_memo_small);
		
		// One listener serves all ten item views, so it has to tell them apart by view id.
		btTaskBig.setOnClickListener(onItemClick);
		btMemoBig.setOnClickListener(onItemClick);
		btDiscoverBig.setOnClickListener(onItemClick);
		btProjectBig.setOnClickListener(onItemClick);
		btNewsBig.setOnClickListener(onItemClick);
		btProjectSmall.setOnClickListener(onItemClick);
		btPositionSmall.setOnClickListener(onItemClick);
		btTagSmall.setOnClickListener(onItemClick);
		btMemberSmall.setOnClickListener(onItemClick);
		btMemoSmall.setOnClickListener(onItemClick);
	}
	
	/**
	 * Does nothing when already expanded; the arrow at 180 degrees and the selected title bar mark
	 * the expanded state, 0 degrees and unselected the folded one.
	 */
	public void expand(){
		if(isFold){
			itemBoard.setVisibility(View.VISIBLE);
			itemBoardLP.height = expandHeight;
			itemBoard.requestLayout();
			ViewHelper.setRotation(ivStatusArrow, 180);
			isFold=false;
			rlbtTitleBar.setSelected(true);
		}
	}
	
	public void fold(){
		if(!isFold){
			itemBoardLP.height=0;
			itemBoard.setVisibility(View.GONE);
			itemBoard.requestLayout();
			ViewHelper.setRotation(ivStatusArrow, 0);
			isFold=true;
			rlbtTitleBar.setSelected(false);
		}
	}
	
	public void expandAnim(){
		if(isFold){
			// isFold flips before the animation starts, so a quick second toggle sees the new
			// state and runs foldAnim instead.
			isFold=false;
			rlbtTitleBar.setSelected(true);
			ViewHelper.setRotation(ivStatusArrow, 180);
			itemBoard.setVisibility(View.VISIBLE);
			// Starts from the current height rather than 0, so interrupting a fold at, say, 40px
			// continues from 40px up to expandHeight.
			ValueAnimator animatorP = ValueAnimator.ofInt(itemBoardLP.height, expandHeight);
			animatorP.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(
						final ValueAnimator valueAnimator) {
					// If a fold has begun since, isFold is true again and this animator cancels
					// itself instead of fighting the fold's animator over the same height.
					if (!isFold) {
						itemBoardLP.height = (Integer) valueAnimator
								.getAnimatedValue();
						itemBoard.requestLayout();
					} else {
						valueAnimator.cancel();
					}
				}
			});
			animatorP.start();
		}
	}
	
	public void foldAnim(){
		if(!isFold){
			isFold=true;
			rlbtTitleBar.setSelected(false);
			ViewHelper.setRotation(ivStatusArrow, 0);
			// Shrinks from the current height, which may be partway through an expand animation.
			ValueAnimator animatorP = ValueAnimator.ofInt(itemBoardLP.height, 0);
			animatorP.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(final Animator animation) {
					// The board stays visible while it shrinks and goes GONE when the animator
					// ends, unless an expand has taken over in the meantime.
					if (isFold) {
						itemBoard.setVisibility(View.GONE);
					}
				}
			});
			animatorP.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(
						final ValueAnimator valueAnimator) {
					// Mirrors the expand check: a newer expand makes isFold false, so this
					// animator stops writing heights.
					if (isFold) {
						itemBoardLP.height = (Integer) valueAnimator
								.getAnimatedValue();
						itemBoard.requestLayout();
					} else {
						valueAnimator.cancel();
					}
				}
			});
			animatorP.start();
		}
	}
	
	public String getSpaceId(){
		return data.get("id");
	}
	
	public String getSpaceType(){
		return data.get("type");
	}
	
	public Map<String,String> getData(){
		return data;
	}
	
	/**
	 * Chooses the animated direction from isFold alone.
	 */
	public void toggleFoldExpandAnim(){
		if(isFold) expandAnim();
		else foldAnim();
	}
	
}
