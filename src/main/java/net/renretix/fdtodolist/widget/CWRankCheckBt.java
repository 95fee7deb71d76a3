/*
 * An image button that works as a check box, tinted by a task rank from 1 to 4. Each setter stores
 * its value, redraws through updateStatus and returns this so calls can chain, and clicks pass
 * through a wrapper that flips the checked state.
 */
package net.renretix.fdtodolist.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.zaltedor.ggg.R;

public class CWRankCheckBt extends ImageButton {
	private boolean isChecked=false;
	private int rank=1;
	private int iconRes=R.drawable.icon_renwu_ok;
	private int iconColor=0xffcccccc;
	private int bgRes=R.drawable.sel_bg_check_detailtask_r1;
	
	
	public CWRankCheckBt(Context context){
		super(context);
		init();
	}

	public CWRankCheckBt(Context context, AttributeSet attrs){
		super(context, attrs);
		init();		
	}

	public CWRankCheckBt(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Installs the toggling wrapper even with no caller listener, so the button toggles from
	 * construction on.
	 */
	private void init(){
		setOnClickListener(null);
	}
	
	/**
	 * Checked shows the icon tinted with iconColor; unchecked clears the image, and the background
	 * is reapplied either way. mutate() gives the drawable its own state so the filter does not
	 * tint other drawables from the same resource.
	 */
	private void updateStatus(){
		if(isChecked){
			Drawable dw=getResources().getDrawable(iconRes);
			dw.mutate();
			dw.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			this.setImageDrawable(dw);
		}
		else{
			this.setImageDrawable(null);
		}
		
		this.setBackgroundResource(bgRes);
	}
	
	public CWRankCheckBt setIcon(int res){
		iconRes=res;
		updateStatus();
		return this;
	}

	/**
	 * Only ranks 1 to 4 change colours, e.g. setRank(3) picks blue and the r3 background; other
	 * values are stored but keep the previous colours.
	 */
	public CWRankCheckBt setRank(int rank){
		this.rank=rank;
		switch(rank){
		case 1:
			iconColor=0xffff3737;
			bgRes=R.drawable.sel_bg_check_detailtask_r1;			
			break;
		case 2:
			iconColor=0xffea8f00;
			bgRes=R.drawable.sel_bg_check_detailtask_r2;			
			break;
		case 3:
			iconColor=0xff0054ff;
			bgRes=R.drawable.sel_bg_check_detailtask_r3;			
			break;
		case 4:
			iconColor=0xff00aa38;
			bgRes=R.drawable.sel_bg_check_detailtask_r4;			
			break;
		}			
		updateStatus();
		return this;
	}
	
	public CWRankCheckBt setIconColor(int color){		
		iconColor=color;
		updateStatus();
		return this;
	}
	
	public CWRankCheckBt setChecked(boolean isCheck){
		isChecked=isCheck;
		updateStatus();
		return this;
	}
	
	public boolean isChecked(){
		return isChecked;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		super.setOnClickListener(getNewOnClickListener(listener));
	}
	
	/**
	 * The toggle runs before the caller's listener, so isChecked() there already returns the new
	 * state.
	 */
	private OnClickListener getNewOnClickListener(final OnClickListener listener){
		return new OnClickListener(){

			@Override
			public void onClick(View v) {
				CWRankCheckBt.this.setChecked(!isChecked);
				
				if(listener!=null){
					listener.onClick(v);
				}
			}
			
		};
	}
	
}
