// Stand-in for me.imid.swipebacklayout.lib.SwipeBackLayout (SwipeBackLayout library, not served by
// any registry): holds an activity's content; a drag that starts at a tracked edge slides the content
// away and, past the threshold, finishes the activity. Only the members the app calls.
package me.imid.swipebacklayout.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeBackLayout extends FrameLayout {

	/** Tracks drags that start at the left edge. */
	public static final int EDGE_LEFT = 1;

	public static final int STATE_IDLE = 0;
	public static final int STATE_DRAGGING = 1;
	public static final int STATE_SETTLING = 2;

	private static final float SCROLL_THRESHOLD = 0.3f;
	private static final int EDGE_SIZE_DP = 20;

	public interface SwipeListener {
		void onScrollStateChange(int state, float scrollPercent);

		void onEdgeTouch(int edgeFlag);

		void onScrollOverThreshold();

		void onBeforeFinish();
	}

	private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
	private Activity activity;
	private View content;
	private int edgeFlags = EDGE_LEFT;
	private final int edgeSize;
	private boolean tracking;
	private boolean overThreshold;
	private float downX;
	private float downY;
	private final int touchSlop;
	private float percent;

	public SwipeBackLayout(Context context) {
		super(context);
		edgeSize = (int) (EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setEdgeTrackingEnabled(int edgeFlags) {
		this.edgeFlags = edgeFlags;
	}

	public void addSwipeListener(SwipeListener listener) {
		listeners.add(listener);
	}

	/** Moves the activity's content under this layout. */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content);
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tracking = false;
			if ((edgeFlags & EDGE_LEFT) != 0 && ev.getX() <= edgeSize && content != null) {
				tracking = true;
				overThreshold = false;
				downX = ev.getX();
				downY = ev.getY();
				for (SwipeListener l : listeners) {
					l.onEdgeTouch(EDGE_LEFT);
				}
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!tracking) {
				return false;
			}
			float dx = ev.getX() - downX;
			float dy = Math.abs(ev.getY() - downY);
			if (dx > touchSlop && dx > dy) {
				return true;
			}
			if (dy > touchSlop) {
				// A vertical move is left to the content.
				tracking = false;
			}
			return false;
		default:
			tracking = false;
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!tracking) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float dx = Math.max(0, ev.getX() - downX);
			content.setTranslationX(dx);
			percent = getWidth() > 0 ? dx / getWidth() : 0;
			for (SwipeListener l : listeners) {
				l.onScrollStateChange(STATE_DRAGGING, percent);
			}
			if (!overThreshold && percent >= SCROLL_THRESHOLD) {
				overThreshold = true;
				for (SwipeListener l : listeners) {
					l.onScrollOverThreshold();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			settle(ev.getActionMasked() == MotionEvent.ACTION_UP && percent >= SCROLL_THRESHOLD);
			break;
		}
		return true;
	}

	private void settle(final boolean finish) {
		ValueAnimator anim = ValueAnimator.ofFloat(content.getTranslationX(), finish ? getWidth() : 0);
		anim.setDuration(200);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				float x = (Float) a.getAnimatedValue();
				content.setTranslationX(x);
				for (SwipeListener l : listeners) {
					l.onScrollStateChange(STATE_SETTLING, getWidth() > 0 ? x / getWidth() : 0);
				}
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				percent = 0;
				for (SwipeListener l : listeners) {
					l.onScrollStateChange(STATE_IDLE, finish ? 1f : 0f);
				}
				if (finish && activity != null && !activity.isFinishing()) {
					for (SwipeListener l : listeners) {
						l.onBeforeFinish();
					}
					activity.finish();
					activity.overridePendingTransition(0, 0);
				}
			}
		});
		anim.start();
	}
}
