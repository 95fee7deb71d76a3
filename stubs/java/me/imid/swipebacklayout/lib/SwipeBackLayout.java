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

	private static final float SCROLL_THRESHOLD = 0.3f;
	private static final int EDGE_SIZE_DP = 20;

	/** The callers act on onBeforeFinish only; the other calls are not made here. */
	public interface SwipeListener {
		void onScrollStateChange(int state, float scrollPercent);

		void onEdgeTouch(int edgeFlag);

		void onScrollOverThreshold();

		void onBeforeFinish();
	}

	private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
	private Activity activity;
	private View content;
	private final int edgeSize;
	private boolean tracking;
	private float downX;
	private float downY;
	private final int touchSlop;

	public SwipeBackLayout(Context context) {
		super(context);
		edgeSize = (int) (EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Every caller tracks the left edge, the only one tracked here. */
	public void setEdgeTrackingEnabled(int edgeFlags) {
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
			tracking = ev.getX() <= edgeSize && content != null;
			downX = ev.getX();
			downY = ev.getY();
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
			content.setTranslationX(Math.max(0, ev.getX() - downX));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			settle(ev.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0
					&& content.getTranslationX() / getWidth() >= SCROLL_THRESHOLD);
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
				content.setTranslationX((Float) a.getAnimatedValue());
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				if (finish && !activity.isFinishing()) {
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
