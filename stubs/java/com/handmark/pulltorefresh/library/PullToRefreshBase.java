// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Android-PullToRefresh library,
// not served by any registry): a vertical holder of a refreshable view with a header and a footer
// label; a pull down at the start or up at the end, in the modes set, reports a refresh to the
// listener until onRefreshComplete. Only the members the app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The labels shown while pulling. */
	public interface ILoadingLayout {
		void setLastUpdatedLabel(CharSequence label);
	}

	private static final String TIP_PULL = "下拉刷新";
	private static final String TIP_PULL_END = "上拉加载更多";
	private static final String TIP_RELEASE = "松开刷新";
	private static final String TIP_REFRESHING = "正在刷新…";

	private final T mRefreshableView;
	private final TextView mHeader;
	private final TextView mFooter;
	private final int mTriggerDistance;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private CharSequence mLastUpdated;
	private float mDownY;
	private Mode mPulling;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTriggerDistance = (int) (64 * context.getResources().getDisplayMetrics().density);
		mHeader = makeLabel(context);
		mFooter = makeLabel(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addLoadingViews(wrap(mHeader), wrap(mFooter));
	}

	private static View wrap(TextView label) {
		FrameLayout frame = new FrameLayout(label.getContext());
		frame.addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		return frame;
	}

	/** Puts the header above and the footer below the refreshable view. */
	protected void addLoadingViews(View header, View footer) {
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView makeLabel(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(0x88000000);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(0, pad, 0, pad);
		tv.setVisibility(GONE);
		return tv;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first item at the top. */
	protected abstract boolean isReadyForPullStart();

	/** True when the refreshable view shows its last item at the bottom. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final Mode getCurrentMode() {
		return mCurrentMode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** Every caller lets the view scroll while it refreshes, which this one always does. */
	public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				mLastUpdated = label;
			}
		};
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mPulling = null;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	/** Starts a pull when the view moved by dy is at the end it is moved away from. */
	private boolean startPull(float dy) {
		if (dy > 0 && mMode.permitsStart() && isReadyForPullStart()) {
			mPulling = Mode.PULL_FROM_START;
		} else if (dy < 0 && mMode.permitsEnd() && isReadyForPullEnd()) {
			mPulling = Mode.PULL_FROM_END;
		}
		return mPulling != null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = null;
			break;
		case MotionEvent.ACTION_MOVE:
			return mPulling != null || startPull(ev.getY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child takes the touch, as over an empty list.
			mDownY = ev.getY();
			mPulling = null;
			return (mMode.permitsStart() && isReadyForPullStart())
					|| (mMode.permitsEnd() && isReadyForPullEnd());
		case MotionEvent.ACTION_MOVE:
			if (mPulling == null && !startPull(ev.getY() - mDownY)) {
				return true;
			}
			float distance = Math.abs(ev.getY() - mDownY);
			TextView label = mPulling == Mode.PULL_FROM_START ? mHeader : mFooter;
			label.setVisibility(VISIBLE);
			label.setText(labelText(distance >= mTriggerDistance ? TIP_RELEASE
					: mPulling == Mode.PULL_FROM_START ? TIP_PULL : TIP_PULL_END));
			return true;
		case MotionEvent.ACTION_UP:
			if (mPulling != null && Math.abs(ev.getY() - mDownY) >= mTriggerDistance) {
				mRefreshing = true;
				mCurrentMode = mPulling;
				(mPulling == Mode.PULL_FROM_START ? mHeader : mFooter).setText(labelText(TIP_REFRESHING));
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			} else {
				onRefreshComplete();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			onRefreshComplete();
			return true;
		}
		return true;
	}

	private CharSequence labelText(String tip) {
		return mLastUpdated == null ? tip : tip + "\n" + mLastUpdated;
	}
}
