/*
 * RelativeLayout that forwards its resize events to an optional listener, skipping the first
 * layout pass.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CWKeyBoardListenerRelativeLayout extends RelativeLayout {

	private KeyBoardChangeListener keyBoardListener;

	public CWKeyBoardListenerRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CWKeyBoardListenerRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWKeyBoardListenerRelativeLayout(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 首次不回调
		if(oldh > 0){
			if(null != keyBoardListener){
				keyBoardListener.onKeyBoardChange(true);
			}
		}
	}
	

	/**
	 * Passing null stops the callbacks.
	 */
	public void setKeyBoardListener(KeyBoardChangeListener listener){
		this.keyBoardListener = listener;
	}
	
	public interface KeyBoardChangeListener{
		public void onKeyBoardChange(boolean shown);
	}

}
