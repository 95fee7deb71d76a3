/*
 * TextView that forces itself square by setting both layout dimensions to the larger of its width
 * and height after each size change, e.g. 40x24 becomes 40x40.
 */
package net.renretix.fdtodolist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CWMsgTv extends TextView {
	/**
	 * #	保证其为正圆
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CWMsgTv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CWMsgTv(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CWMsgTv(Context context) {
		super(context);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int bigger=Math.max(w, h);
		// The cast requires a RelativeLayout parent, otherwise it throws ClassCastException.
		RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) getLayoutParams();
		lp.height=bigger;
		lp.width=bigger;
		requestLayout();
	}
}
