package net.renretix.fdtodolist.fdlist;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.listener.ListPullListener;

/**
 * Pulls on a board of the day board. A vertical drag opens the head loader (drag down: the day
 * before) or the foot loader (drag up: the day after) by the distance dragged and tells the
 * ListPullListener as it passes the prepare, tip and trigger distances; released past the trigger
 * it asks for the refresh. A tap is left to the board's click listener. A second finger ends the
 * pull and the gesture goes to the MutiTouchBoard as a pinch.
 */
public class FDListBoardTouchListener implements View.OnTouchListener {
	private static final int PULL_NONE = 0;
	private static final int PULL_HEAD = 1;
	private static final int PULL_FOOT = 2;

	protected final int touchSlop;
	protected FrameLayout headLoader;
	protected FrameLayout footLoader;
	private MutiTouchBoard board;
	private ListPullListener pullListener;

	private float pullPrepareDis;
	private float pullShowtipDis;
	private float pullTriggerDis;

	protected float downX;
	protected float downY;
	private int pullState = PULL_NONE;
	private float pullStartY;
	private float pullDis;
	private int pullStep;
	/** Set by a second finger, until the last finger is up. */
	private boolean pinching = false;

	public FDListBoardTouchListener(FDListBoard listBoard) {
		this((View) listBoard);
	}

	protected FDListBoardTouchListener(View view) {
		touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		Resources res = view.getResources();
		setPullDisRule(res.getDimensionPixelSize(R.dimen.ez_g_pullrefresh_preparedis),
				res.getDimensionPixelSize(R.dimen.ez_g_pullrefresh_showtipdis),
				res.getDimensionPixelSize(R.dimen.ez_g_pullrefresh_triggerdis));
	}

	public void setPullDisRule(float prepareDis, float showtipDis, float triggerDis) {
		pullPrepareDis = prepareDis;
		pullShowtipDis = showtipDis;
		pullTriggerDis = triggerDis;
	}

	public void setHeadLoader(FrameLayout headLoader) {
		this.headLoader = headLoader;
	}

	public void setFootLoader(FrameLayout footLoader) {
		this.footLoader = footLoader;
	}

	public void setBoard(MutiTouchBoard board) {
		this.board = board;
	}

	public void setPullListener(ListPullListener pullListener) {
		this.pullListener = pullListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			pullState = PULL_NONE;
			pinching = false;
			return false;
		}
		if (ev.getPointerCount() > 1 && !pinching) {
			// a pinch: whatever this view was doing stops, the board gets the fingers
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			v.onTouchEvent(cancel);
			cancel.recycle();
			cancelGesture();
			pinching = true;
		}
		if (pinching) {
			if (board != null && ev.getPointerCount() > 1) {
				board.onTouchEvent(ev);
			}
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (pullState == PULL_NONE) {
				float dy = ev.getY() - downY;
				if (Math.abs(dy) > touchSlop) {
					if (dy > 0 && canPullHead()) {
						startPull(v, ev, PULL_HEAD);
					} else if (dy < 0 && canPullFoot()) {
						startPull(v, ev, PULL_FOOT);
					}
				}
			}
			if (pullState != PULL_NONE) {
				updatePull(ev.getY());
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			if (pullState != PULL_NONE) {
				finishPull();
				return true;
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			cancelGesture();
			return false;
		}
		return pullState != PULL_NONE;
	}

	/** A board has nothing to scroll: it can always be pulled. */
	protected boolean canPullHead() {
		return true;
	}

	protected boolean canPullFoot() {
		return true;
	}

	protected boolean isPinching() {
		return pinching;
	}

	protected boolean isPulling() {
		return pullState != PULL_NONE;
	}

	/** Ends a gesture without its action: the loaders close. */
	protected void cancelGesture() {
		if (pullState != PULL_NONE) {
			float dis = pullDis;
			closeLoaders();
			if (pullListener != null) {
				pullListener.onCancel(dis);
				pullListener.onFinished(dis);
			}
		}
	}

	private void startPull(View v, MotionEvent ev, int state) {
		pullState = state;
		pullStartY = ev.getY();
		pullDis = 0;
		pullStep = 0;
		// the view's own handling (a pending click, the list's scroll) ends here
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		v.onTouchEvent(cancel);
		cancel.recycle();
	}

	private void updatePull(float y) {
		float dis = y - pullStartY;
		FrameLayout loader;
		if (pullState == PULL_HEAD) {
			dis = Math.max(0, dis);
			loader = headLoader;
		} else {
			dis = Math.min(0, dis);
			loader = footLoader;
		}
		pullDis = dis;
		setLoaderHeight(loader, (int) Math.abs(dis));

		float abs = Math.abs(dis);
		int step = abs >= pullTriggerDis ? 3 : abs >= pullShowtipDis ? 2 : abs >= pullPrepareDis ? 1 : 0;
		if (step != pullStep) {
			pullStep = step;
			if (pullListener != null) {
				if (step == 1) {
					pullListener.onPrepare(dis);
				} else if (step == 2) {
					pullListener.onShowPullTip(dis);
				} else if (step == 3) {
					pullListener.onRefreshTrigger(dis);
				}
			}
		}
	}

	private void finishPull() {
		float dis = pullDis;
		boolean refresh = Math.abs(dis) >= pullTriggerDis;
		closeLoaders();
		if (pullListener != null) {
			if (refresh) {
				pullListener.onStartRefresh(dis);
			} else {
				pullListener.onCancel(dis);
			}
			pullListener.onFinished(dis);
		}
	}

	private void closeLoaders() {
		pullState = PULL_NONE;
		pullDis = 0;
		pullStep = 0;
		setLoaderHeight(headLoader, 0);
		setLoaderHeight(footLoader, 0);
	}

	private static void setLoaderHeight(FrameLayout loader, int height) {
		if (loader == null) {
			return;
		}
		ViewGroup.LayoutParams lp = loader.getLayoutParams();
		if (lp != null && lp.height != height) {
			lp.height = height;
			loader.requestLayout();
		}
	}
}
