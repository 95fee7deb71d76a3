package net.renretix.fdtodolist.fdlist;

import android.view.MotionEvent;
import android.view.View;

import net.renretix.fdtodolist.listener.ListSwipeListener;

/**
 * Touches on a list whose items can be swiped (FDListTouchListener, TimeLineTouchListener): pulls
 * as FDListBoardTouchListener handles them, and swipes. A move wider than the touch slop and than it
 * is high, before any vertical move and outside a pull, starts a swipe if the item under the finger
 * can go that way; from then on the item follows the finger and the ListSwipeListener hears the
 * prepare, tip and trigger distances as they are passed. The subclass ends the swipe on release; a
 * cancelled gesture puts the item back (onCancel, onFinished).
 */
public abstract class SwipeTouchListener extends FDListBoardTouchListener {
	protected ListSwipeListener swipeListener;
	private float swipePrepareDis;
	private float swipeShowtipDis;
	protected float swipeTriggerDis;

	protected boolean swiping;
	private boolean verticalSeen;
	protected float swipeDis;
	private int swipeStep;

	protected SwipeTouchListener(View list) {
		super(list);
	}

	public void setSwipeDisRule(float prepareDis, float showtipDis, float triggerDis) {
		swipePrepareDis = prepareDis;
		swipeShowtipDis = showtipDis;
		swipeTriggerDis = triggerDis;
	}

	public void setSwipeListener(ListSwipeListener swipeListener) {
		this.swipeListener = swipeListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			super.onTouch(v, ev);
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
			resetScrolling();
			if (swiping) {
				swiping = false;
				finishSwipe();
				return true;
			}
			return super.onTouch(v, ev);
		case MotionEvent.ACTION_CANCEL:
			resetScrolling();
			return super.onTouch(v, ev);
		}
		return super.onTouch(v, ev);
	}

	@Override
	protected void cancelGesture() {
		super.cancelGesture();
		if (swiping) {
			swiping = false;
			cancelSwipe();
		}
	}

	/** On a finger down: finds the item under it. */
	protected abstract void findSwipeItem(MotionEvent ev);

	/** Whether the item found can be swiped dx (its sign gives the way). */
	protected abstract boolean canSwipe(float dx);

	/** Moves the item dx from its place, then tells swipedTo how far it went. */
	protected abstract void updateSwipe(float dx);

	/** The finger is lifted from a swipe. */
	protected abstract void finishSwipe();

	/** The item goes back in its place. */
	protected abstract void putItemBack();

	/** The list's own idea of a horizontal or vertical gesture ends. */
	protected abstract void resetScrolling();

	/** The item is dx from its place: the listener hears each distance step it passes. */
	protected void swipedTo(float dx) {
		swipeDis = dx;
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

	/** The item goes back: the listener hears onCancel and onFinished. */
	protected void cancelSwipe() {
		putItemBack();
		if (swipeListener != null) {
			swipeListener.onCancel(swipeDis);
			swipeListener.onFinished(swipeDis);
		}
	}
}
