/*
 * A clickable RelativeLayout that shows a task's rank through a pair of dark and light colors and
 * its finished state through a centered check icon. initStatus must be called once before use. It
 * resolves the colors for the rank, then adds a MultiStateBg that fills the layout and a tinted
 * check image on top of it. setStatus and setRank later update those same children, and every
 * touch passes the current status to the background.
 */
package net.renretix.customwidget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MultiStateRlBt extends RelativeLayout{
	/**
	 * Rank values accepted by initStatus and setRank; each one selects its own dark and light
	 * color pair.
	 */
	public final static int Rank_1 = 1;
	public final static int Rank_2 = 2;
	public final static int Rank_3 = 3;
	public final static int Rank_4 = 4;
	
	/**
	 * Status values: only FDTaskStatus_Finished shows the check icon, and any other value hides
	 * it.
	 */
	public final static int FDTaskStatus_Unfinished = 0;
	public final static int FDTaskStatus_Finished = 1;
	
	private int rank;
	private int colorDark;
	private int colorLight;
	
    private Context mContext;
    
    private ImageView ivCheck;
    private MultiStateBg mutiBg;
    
    /**
     * Last status given to initStatus or setStatus; getStatus returns it and onTouchEvent passes
     * it to the background on each event.
     */
    private int curStatus;
    
    public MultiStateRlBt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
 
    public MultiStateRlBt(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
 
    public MultiStateRlBt(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context){
		// Being clickable makes super.onTouchEvent consume the down event, so the following move
		// and up events also reach this view.
		setClickable(true);
		mContext = context;
    }
    
    /**
     * Call once per instance, because every call adds a new background and a new check icon as
     * children. The icon is added second so it draws above the background.
     */
    public void initStatus(int rank, int status){
    	this.rank = rank;
    	this.curStatus = status;
    	
    	int darkId = 0;
    	int lightId = 0;
		// rank must be Rank_1 to Rank_4; any other value leaves both ids at 0 before the color
		// lookups below.
		switch(rank){
			case Rank_1:{
				darkId = R.color.lib_fd_r1_dark;
				lightId = R.color.lib_fd_r1_light;
				break;
			}
			case Rank_2:{
				darkId = R.color.lib_fd_r2_dark;
				lightId = R.color.lib_fd_r2_light;
				break;
			}
			case Rank_3:{
				darkId = R.color.lib_fd_r3_dark;
				lightId = R.color.lib_fd_r3_light;
				break;
			}
			case Rank_4:{
				darkId = R.color.lib_fd_r4_dark;
				lightId = R.color.lib_fd_r4_light;
				break;
			}
		}
    	colorDark = getResources().getColor(darkId);
    	colorLight = getResources().getColor(lightId);
    	
		mutiBg = new MultiStateBg(mContext, colorDark, colorLight, curStatus);
		RelativeLayout.LayoutParams bgLP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		bgLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		this.addView(mutiBg, bgLP);
    	
    	ivCheck = new ImageView(mContext);
    	Drawable dCheck = getResources().getDrawable(R.drawable.icon_checked);
    	// mutate gives this drawable its own state, so the color filter does not tint other uses
    	// of the same icon resource.
    	dCheck.mutate();
    	// MULTIPLY tints the icon with the rank's dark color; setRank applies the same filter
    	// again when the rank changes.
    	dCheck.setColorFilter(colorDark, PorterDuff.Mode.MULTIPLY);
    	ivCheck.setImageDrawable(dCheck);
    	RelativeLayout.LayoutParams ivCheckLP = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		ivCheckLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		ivCheckLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		this.addView(ivCheck, ivCheckLP);
    	
    	if(curStatus == FDTaskStatus_Finished){
    		ivCheck.setVisibility(View.VISIBLE);
    	}else{
    		// INVISIBLE rather than GONE keeps the icon's space in the layout.
    		ivCheck.setVisibility(View.INVISIBLE);
    	}
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// mutiBg stays null until initStatus runs, so earlier touches skip the background.
		if(mutiBg != null){
			mutiBg.setStatus(curStatus, ev);
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * initStatus must run first, because mutiBg and ivCheck are used here without null checks.
	 */
	public void setStatus(int status){
		curStatus = status;
		mutiBg.setStatus(curStatus);
		if(curStatus == FDTaskStatus_Finished){
			ivCheck.setVisibility(View.VISIBLE);
		}else{
			ivCheck.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setRank(int rank){
		this.rank = rank;
    	int darkId = 0;
    	int lightId = 0;
		switch(rank){
	    	case Rank_1:{
				darkId = R.color.lib_fd_r1_dark;
				lightId = R.color.lib_fd_r1_light;
				break;
			}
			case Rank_2:{
				darkId = R.color.lib_fd_r2_dark;
				lightId = R.color.lib_fd_r2_light;
				break;
			}
			case Rank_3:{
				darkId = R.color.lib_fd_r3_dark;
				lightId = R.color.lib_fd_r3_light;
				break;
			}
			case Rank_4:{
				darkId = R.color.lib_fd_r4_dark;
				lightId = R.color.lib_fd_r4_light;
				break;
			}
		}
    	colorDark = getResources().getColor(darkId);
    	colorLight = getResources().getColor(lightId);
    	// These checks let setRank run before initStatus, in which case only the stored colors
    	// change.
    	if(mutiBg != null){
    		mutiBg.setColor(colorDark, colorLight);
    	}
    	if(ivCheck != null){
    		ivCheck.getDrawable().setColorFilter(colorDark, PorterDuff.Mode.MULTIPLY);
    	}
	}
	
	public int getStatus(){
		return this.curStatus;
	}
}
