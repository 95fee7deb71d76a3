package net.renretix.fdtodolist.fdlist;

import android.view.MotionEvent;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.listener.ListSwipeListener;

/**
 * Touches on the list of a board: pulls at the list's top or bottom as FDListBoardTouchListener
 * handles them on a board, and, when the swipe mode allows it, a horizontal swipe on an item. The
 * swiped item (its at_fd_level1 part) follows the finger over its at_fd_swipebg; released past the
 * trigger distance the item is taken off the list (onStartAction, then onDismiss with its list
 * position, headers counted), short of it the item goes back (onCancel, onFinished). Swipes that
 * begin within the left margin of the screen are left alone, for the drawer.
 */
public class FDListTouchListener extends FDListBoardTouchListener {
	/** Swipe modes, as TimeLineListView names them: none, both ways, to the right, to the left. */
	private static final int SWIPE_MODE_NONE = 0;
	private static final int SWIPE_MODE_BOTH = 1;
	private static final int SWIPE_MODE_RIGHT = 2;

	private final FDListView list;
	private ListSwipeListener swipeListener;
	private int swipeMode = SWIPE_MODE_NONE;
	private float swipePrepareDis;
	private float swipeShowtipDis;
	private float swipeTriggerDis;
	private float swipeLeftMargin;

	private float downRawX;
	private int swipePosition;
	private View swipeItem;
	private View swipeBg;
	private boolean swiping;
	private boolean verticalSeen;
	private float swipeDis;
	private int swipeStep;

	public FDListTouchListener(FDListView list) {
		super(list);
		this.list = list;
	}

	public void setSwipeDisRule(float prepareDis, float showtipDis, float triggerDis) {
		swipePrepareDis = prepareDis;
		swipeShowtipDis = showtipDis;
		swipeTriggerDis = triggerDis;
	}

	public void setSwipeLeftMargin(float swipeLeftMargin) {
		this.swipeLeftMargin = swipeLeftMargin;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeListener(ListSwipeListener swipeListener) {
		this.swipeListener = swipeListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			super.onTouch(v, ev);
			downRawX = ev.getRawX();
			swiping = false;
			verticalSeen = false;
			findSwipeItem(ev);
			return false;
		}
		if (ev.getPointerCount() > 1 || isPinching()) {
			return super.onTouch(v, ev);
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (swiping) {
				updateSwipe(ev.getX() - downX);
				return true;
			}
			if (!verticalSeen && !isPulling()) {
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canSwipe(dx)) {
					swiping = true;
					swipeDis = 0;
					swipeStep = 0;
					updateSwipe(dx);
					return true;
				}
				if (Math.abs(dy) > touchSlop) {
					verticalSeen = true;
				}
			}
			return super.onTouch(v, ev);
		case MotionEvent.ACTION_UP:
			list.resetScrolling();
			if (swiping) {
				finishSwipe();
				return true;
			}
			return super.onTouch(v, ev);
		case MotionEvent.ACTION_CANCEL:
			list.resetScrolling();
			return super.onTouch(v, ev);
		}
		return super.onTouch(v, ev);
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
	protected void cancelGesture() {
		super.cancelGesture();
		if (swiping) {
			float dis = swipeDis;
			putItemBack();
			if (swipeListener != null) {
				swipeListener.onCancel(dis);
				swipeListener.onFinished(dis);
			}
		}
	}

	private void findSwipeItem(MotionEvent ev) {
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

	private boolean canSwipe(float dx) {
		if (swipeMode == SWIPE_MODE_NONE || swipeItem == null || downRawX < swipeLeftMargin) {
			return false;
		}
		if (swipeMode == SWIPE_MODE_BOTH) {
			return true;
		}
		return swipeMode == SWIPE_MODE_RIGHT ? dx > 0 : dx < 0;
	}

	private void updateSwipe(float dx) {
		if (swipeMode == SWIPE_MODE_RIGHT) {
			dx = Math.max(0, dx);
		} else if (swipeMode != SWIPE_MODE_BOTH) {
			dx = Math.min(0, dx);
		}
		swipeDis = dx;
		ViewHelper.setTranslationX(swipeItem, dx);
		if (swipeBg != null) {
			swipeBg.setVisibility(dx == 0 ? View.GONE : View.VISIBLE);
		}

		float abs = Math.abs(dx);
		int step = abs >= swipeTriggerDis ? 3 : abs >= swipeShowtipDis ? 2 : abs >= swipePrepareDis ? 1 : 0;
		if (step != swipeStep) {
			swipeStep = step;
			if (swipeListener != null) {
				if (step == 1) {
					swipeListener.onPrepare(dx);
				} else if (step == 2) {
					swipeListener.onShowSwipeTip(dx);
				} else if (step == 3) {
					swipeListener.onSwipeTrigger(dx);
				}
			}
		}
	}

	private void finishSwipe() {
		float dis = swipeDis;
		swiping = false;
		if (Math.abs(dis) >= swipeTriggerDis) {
			// the item stays out: the adapter puts a row back in place when it binds it again
			if (swipeListener != null) {
				swipeListener.onStartAction(dis, swipePosition);
				swipeListener.onDismiss(swipePosition);
			}
		} else {
			putItemBack();
			if (swipeListener != null) {
				swipeListener.onCancel(dis);
				swipeListener.onFinished(dis);
			}
		}
	}

	private void putItemBack() {
		swiping = false;
		swipeDis = 0;
		swipeStep = 0;
		if (swipeItem != null) {
			ViewHelper.setTranslationX(swipeItem, 0);
		}
		if (swipeBg != null) {
			swipeBg.setVisibility(View.GONE);
		}
	}
}
