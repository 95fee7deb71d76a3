package net.renretix.fdtodolist.fdlist;

import android.view.MotionEvent;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.zaltedor.ggg.R;

/**
 * Touches on the list of a board: pulls at the list's top or bottom as FDListBoardTouchListener
 * handles them on a board, and, when the swipe mode allows it, a horizontal swipe on an item. The
 * swiped item (its at_fd_level1 part) follows the finger over its at_fd_swipebg; released past the
 * trigger distance the item is taken off the list (onStartAction, then onDismiss with its list
 * position, headers counted), short of it the item goes back (onCancel, onFinished). Swipes that
 * begin within the left margin of the screen are left alone, for the drawer.
 */
public class FDListTouchListener extends SwipeTouchListener {
	/** Swipe modes, as TimeLineListView names them: none, both ways, to the right, to the left. */
	private static final int SWIPE_MODE_NONE = 0;
	private static final int SWIPE_MODE_BOTH = 1;
	private static final int SWIPE_MODE_RIGHT = 2;

	private final FDListView list;
	private int swipeMode = SWIPE_MODE_NONE;
	private float swipeLeftMargin;

	private float downRawX;
	private int swipePosition;
	private View swipeItem;
	private View swipeBg;

	public FDListTouchListener(FDListView list) {
		super(list);
		this.list = list;
	}

	public void setSwipeLeftMargin(float swipeLeftMargin) {
		this.swipeLeftMargin = swipeLeftMargin;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	@Override
	protected boolean canPullHead() {
		if (list.getCount() == 0 || list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean canPullFoot() {
		if (list.getCount() == 0 || list.getChildCount() == 0) {
			return true;
		}
		return list.getLastVisiblePosition() == list.getCount() - 1
				&& list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	@Override
	protected void resetScrolling() {
		list.resetScrolling();
	}

	@Override
	protected void findSwipeItem(MotionEvent ev) {
		downRawX = ev.getRawX();
		swipeItem = null;
		swipeBg = null;
		swipePosition = list.pointToPosition((int) ev.getX(), (int) ev.getY());
		if (swipePosition == FDListView.INVALID_POSITION) {
			return;
		}
		View row = list.getChildAt(swipePosition - list.getFirstVisiblePosition());
		if (row != null) {
			// headers have no item part and can't be swiped
			swipeItem = row.findViewById(R.id.at_fd_level1);
			swipeBg = row.findViewById(R.id.at_fd_swipebg);
		}
	}

	@Override
	protected boolean canSwipe(float dx) {
		if (swipeMode == SWIPE_MODE_NONE || swipeItem == null || downRawX < swipeLeftMargin) {
			return false;
		}
		if (swipeMode == SWIPE_MODE_BOTH) {
			return true;
		}
		return swipeMode == SWIPE_MODE_RIGHT ? dx > 0 : dx < 0;
	}

	@Override
	protected void updateSwipe(float dx) {
		if (swipeMode == SWIPE_MODE_RIGHT) {
			dx = Math.max(0, dx);
		} else if (swipeMode != SWIPE_MODE_BOTH) {
			dx = Math.min(0, dx);
		}
		ViewHelper.setTranslationX(swipeItem, dx);
		if (swipeBg != null) {
			swipeBg.setVisibility(dx == 0 ? View.GONE : View.VISIBLE);
		}
		swipedTo(dx);
	}

	@Override
	protected void finishSwipe() {
		if (Math.abs(swipeDis) >= swipeTriggerDis) {
			// the item stays out: the adapter puts a row back in place when it binds it again
			if (swipeListener != null) {
				swipeListener.onStartAction(swipeDis, swipePosition);
				swipeListener.onDismiss(swipePosition);
			}
		} else {
			cancelSwipe();
		}
	}

	@Override
	protected void putItemBack() {
		if (swipeItem != null) {
			ViewHelper.setTranslationX(swipeItem, 0);
		}
		if (swipeBg != null) {
			swipeBg.setVisibility(View.GONE);
		}
	}
}
