package net.renretix.fdtodolist.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.fdtodolist.fdlist.SwipeTouchListener;

/**
 * Touches on a timeline list. A vertical drag at the list's top opens the head loader (the time
 * before), at its bottom the foot loader (the time after), as the pull mode allows; the
 * ListPullListener hears the prepare, tip and trigger distances and, released past the trigger,
 * onStartRefresh. A horizontal swipe on a task row whose check button is usable moves the row with
 * the finger; released past the trigger it goes back and onStartAction gets the distance and the
 * list position, then onFinished. Its scroll listener reports the row at the top of the list to a
 * FirstItemTimeChangedListener.
 */
public class TimeLineTouchListener extends SwipeTouchListener {
	private final TimeLineListView list;
	private FirstItemTimeChangedListener firstTimeChangeListener;
	private int pullMode = TimeLineListView.PULL_MODE_BOTH;

	private int swipePosition;
	private View swipeRow;

	private Object firstItem;

	public TimeLineTouchListener(TimeLineListView list) {
		super(list);
		this.list = list;
	}

	public void setFirstTimeChangeListener(FirstItemTimeChangedListener firstTimeChangeListener) {
		this.firstTimeChangeListener = firstTimeChangeListener;
	}

	/** One of TimeLineListView's PULL_MODE_*: none, both ends, pull up (foot), pull down (head). */
	public void setPullMode(int pullMode) {
		this.pullMode = pullMode;
	}

	/** The swipe distances, from the dimensions (the pull distances are set as the board's). */
	public void setDis(Context context) {
		Resources res = context.getResources();
		setSwipeDisRule(res.getDimensionPixelSize(R.dimen.ez_g_swipeaction_preparedis),
				res.getDimensionPixelSize(R.dimen.ez_g_swipeaction_showtipdis),
				res.getDimensionPixelSize(R.dimen.ez_g_swipeaction_triggerdis));
	}

	public void setHeadLoadingTip(String tip) {
		setTip(headLoader, tip);
	}

	public void setFootLoadingTip(String tip) {
		setTip(footLoader, tip);
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstTimeChangeListener == null || visibleItemCount == 0) {
					return;
				}
				Object item = view.getItemAtPosition(firstVisibleItem);
				if (item instanceof Map && item != firstItem) {
					firstItem = item;
					firstTimeChangeListener.onTimeChange((Map<String, String>) item);
				}
			}
		};
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && (ev.getPointerCount() > 1 || isPinching())) {
			// a second finger: this gesture is neither a pull nor a swipe, the list keeps it
			super.onTouch(v, ev);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				list.resetScrolling();
			}
			return false;
		}
		// an event of another kind during a swipe is the swipe's too
		return super.onTouch(v, ev) || swiping;
	}

	@Override
	protected boolean canPullHead() {
		if (pullMode != TimeLineListView.PULL_MODE_BOTH && pullMode != TimeLineListView.PULL_MODE_DOWN) {
			return false;
		}
		if (list.getCount() == 0 || list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean canPullFoot() {
		if (pullMode != TimeLineListView.PULL_MODE_BOTH && pullMode != TimeLineListView.PULL_MODE_UP) {
			return false;
		}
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

	/** Only a task row whose check button shows and may be used can be swiped. */
	@Override
	protected void findSwipeItem(MotionEvent ev) {
		swipeRow = null;
		swipePosition = list.pointToPosition((int) ev.getX(), (int) ev.getY());
		if (swipePosition == TimeLineListView.INVALID_POSITION) {
			return;
		}
		View row = list.getChildAt(swipePosition - list.getFirstVisiblePosition());
		if (row != null) {
			View tbt = row.findViewById(R.id.timeline_tbt);
			if (tbt != null && tbt.getVisibility() == View.VISIBLE && tbt.isEnabled()) {
				swipeRow = row;
			}
		}
	}

	@Override
	protected boolean canSwipe(float dx) {
		return swipeRow != null;
	}

	@Override
	protected void updateSwipe(float dx) {
		ViewHelper.setTranslationX(swipeRow, dx);
		swipedTo(dx);
	}

	@Override
	protected void finishSwipe() {
		putItemBack();
		if (swipeListener != null) {
			if (Math.abs(swipeDis) >= swipeTriggerDis) {
				swipeListener.onStartAction(swipeDis, swipePosition);
			} else {
				swipeListener.onCancel(swipeDis);
			}
			swipeListener.onFinished(swipeDis);
		}
	}

	@Override
	protected void putItemBack() {
		if (swipeRow != null) {
			ViewHelper.setTranslationX(swipeRow, 0);
		}
	}

	/** The loader's first text view shows the tip. */
	private static void setTip(View loader, String tip) {
		TextView tv = firstTextView(loader);
		if (tv != null) {
			tv.setText(tip);
		}
	}

	private static TextView firstTextView(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView tv = firstTextView(group.getChildAt(i));
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}
}
