package net.renretix.fdtodolist.fdlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * The list on one board of the day board. Like TimeLineListView it tells a horizontal gesture
 * (swipe on an item) from a vertical one (scroll or pull) and hands the events to its
 * FDListTouchListener; taps still reach the rows, and a touch beside them reaches the board.
 */
public class FDListView extends ListView {

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING_X = 1;
	private static final int TOUCH_STATE_SCROLLING_Y = 2;

	private FDListTouchListener myTouchListener;
	private float lastMotionX;
	private float lastMotionY;
	private int touchSlop;

	private int touchState = TOUCH_STATE_REST;

	public FDListView(Context context) {
		super(context);
		init();
	}

	public FDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FDListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void setMytouchListener(FDListTouchListener listener) {
		myTouchListener = listener;
		setOnTouchListener(myTouchListener);
	}

	/**
	 * A touch that begins on no task row (the empty area, a header or a footer) is left to the
	 * board, whose tap enlarges it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()) {
				return false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (myTouchListener == null) {
			return super.onInterceptTouchEvent(ev);
		}
		final float x = ev.getX();
		final float y = ev.getY();
		boolean intercept;
		if (touchState == TOUCH_STATE_SCROLLING_X) {
			// a swipe: the listener takes the gesture from the row once it has begun one
			intercept = myTouchListener.onTouch(this, ev);
		} else {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				super.onInterceptTouchEvent(ev);
				myTouchListener.onTouch(this, ev);
				touchState = TOUCH_STATE_REST;
				lastMotionX = x;
				lastMotionY = y;
				return false;
			case MotionEvent.ACTION_MOVE:
				checkInMoving(x, y);
				intercept = touchState == TOUCH_STATE_SCROLLING_Y;
				break;
			case MotionEvent.ACTION_UP:
				myTouchListener.onTouch(this, ev);
				intercept = touchState == TOUCH_STATE_SCROLLING_Y;
				break;
			case MotionEvent.ACTION_CANCEL:
				touchState = TOUCH_STATE_REST;
				intercept = super.onInterceptTouchEvent(ev);
				break;
			default:
				intercept = super.onInterceptTouchEvent(ev);
				break;
			}
		}
		return intercept;
	}

	public void resetScrolling() {
		touchState = TOUCH_STATE_REST;
	}

	private void checkInMoving(float x, float y) {
		final int xDiff = (int) Math.abs(x - lastMotionX);
		final int yDiff = (int) Math.abs(y - lastMotionY);
		if (xDiff > touchSlop) {
			touchState = TOUCH_STATE_SCROLLING_X;
			lastMotionX = x;
			lastMotionY = y;
		}
		if (yDiff > touchSlop) {
			touchState = TOUCH_STATE_SCROLLING_Y;
			lastMotionX = x;
			lastMotionY = y;
		}
	}
}
