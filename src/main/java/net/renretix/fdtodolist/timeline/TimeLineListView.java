/*
 * Decides for each gesture whether the list scrolls vertically or a row is swiped horizontally,
 * and feeds touches to a `TimeLineTouchListener`. A down event records the start point and is
 * never intercepted. Moves past the system touch slop pick the horizontal or vertical state, and
 * only the vertical state lets the list take the gesture.
 */
package net.renretix.fdtodolist.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class TimeLineListView extends ListView {

	public final static int PULL_MODE_NONE = 0;
	public final static int PULL_MODE_BOTH = 1;
	public final static int PULL_MODE_UP = 2;
	public final static int PULL_MODE_DOWN = 3;

	public final static int SWIPE_MODE_NONE = 0;
	public final static int SWIPE_MODE_BOTH = 1;
	public final static int SWIPE_MODE_RIGHT = 2;
	public final static int SWIPE_MODE_LEFT = 3;

	public final static int SWIPE_ACTION_DISMISS = 0;
	public final static int SWIPE_ACTION_TOGGLECHECK = 1;

	private static final int TOUCH_STATE_REST = 0;

	private static final int TOUCH_STATE_SCROLLING_X = 1;

	private static final int TOUCH_STATE_SCROLLING_Y = 2;

	private TimeLineTouchListener myTouchListener;
	private float lastMotionX;
	private float lastMotionY;
	private int touchSlop;
	
	/**
	 * Leaves the horizontal state only through `resetScrolling`, because in that state every event
	 * goes straight to the listener.
	 */
	private int touchState = TOUCH_STATE_REST;

	public TimeLineListView(Context context) {
		super(context);
		init();
	}

	public TimeLineListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimeLineListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * Must be called before any touch arrives, because `onInterceptTouchEvent` uses the listener
	 * without a null check.
	 */
	public void setMytouchListener(TimeLineTouchListener listener) {
		myTouchListener = listener;
		setOnTouchListener(myTouchListener);
		setOnScrollListener(myTouchListener.makeScrollListener());
	}

	//处理拦截事件
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		boolean intercept=true;
		if(touchState==TOUCH_STATE_SCROLLING_X){
			// During a horizontal swipe every event, including a new down or cancel, goes only to
			// the listener, and its return value decides interception.
			intercept=myTouchListener.onTouch(this, ev);
		}else{
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				// The list intercepts only after a vertical move is detected; until then children
				// keep the events.
				checkInMoving(x, y);
				if(touchState==TOUCH_STATE_SCROLLING_Y)
					intercept=true;
				else
					intercept=false;
				break;
			case MotionEvent.ACTION_UP:
				 myTouchListener.onTouch(this, ev);
				 if(touchState==TOUCH_STATE_SCROLLING_Y)
					intercept=true;
				else
					intercept=false;
				break;
			case MotionEvent.ACTION_CANCEL:
				touchState=TOUCH_STATE_REST;
				intercept=super.onInterceptTouchEvent(ev);
				break;
			case MotionEvent.ACTION_DOWN:
				super.onInterceptTouchEvent(ev);
				 // The base class sees the down so its own scrolling can start later, and
				 // returning false leaves the press with the child rows.
				 myTouchListener.onTouch(this, ev);
				 touchState=TOUCH_STATE_REST;
				 lastMotionX = x;
				lastMotionY = y;
				return false;
			default:
				intercept=super.onInterceptTouchEvent(ev);
				break;
			}
		}
		
		return intercept;
	}
	
	public void resetScrolling(){
		touchState=TOUCH_STATE_REST;
	}

	private void checkInMoving(float x, float y) {
		// The last point moves only when a threshold is crossed, so the distance adds up from the
		// down point: with a slop of 8 px, two 5 px moves give 10 and switch the state.
		final int xDiff = (int) Math.abs(x - lastMotionX);
		final int yDiff = (int) Math.abs(y - lastMotionY);
		final int touchSlop = this.touchSlop;

		boolean xMoved = xDiff > touchSlop;
		boolean yMoved = yDiff > touchSlop;

		if (xMoved) {
			touchState = TOUCH_STATE_SCROLLING_X;
			lastMotionX = x;
			lastMotionY = y;
		}
		// Checked after the horizontal test, so a move past both thresholds ends in the vertical
		// state.
		if (yMoved) {
			touchState = TOUCH_STATE_SCROLLING_Y;
			lastMotionX = x;
			lastMotionY = y;
		}

	}
}
