// Stand-in for com.capricorn.ArcMenu (ArcMenu library, not served by any registry): a round control
// button in the bottom-right corner; a tap fans the items added to it out on a quarter arc to the
// left and up, and a tap on an item folds the menu and reports the click to the item's listener.
package com.capricorn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ArcMenu extends ViewGroup {

	private final int childSize;
	private final int controlSize;
	private final int radius;
	private final View control;
	private boolean expanded;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = context.getResources().getDisplayMetrics().density;
		childSize = (int) (40 * d);
		controlSize = (int) (48 * d);
		radius = (int) (96 * d);
		control = new ControlButton(context);
		control.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(!expanded);
			}
		});
		addView(control);
	}

	public void addItem(View item, final OnClickListener listener) {
		item.setVisibility(expanded ? VISIBLE : GONE);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(false);
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		addView(item);
	}

	private void setExpanded(boolean expanded) {
		this.expanded = expanded;
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
		}
		control.setRotation(expanded ? 45 : 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int spec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
		int cspec = MeasureSpec.makeMeasureSpec(controlSize, MeasureSpec.EXACTLY);
		control.measure(cspec, cspec);
		int size = radius + controlSize / 2 + childSize / 2 + Math.max(controlSize, childSize) / 2;
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cx = getWidth() - controlSize / 2;
		int cy = getHeight() - controlSize / 2;
		control.layout(cx - controlSize / 2, cy - controlSize / 2, cx + controlSize / 2, cy + controlSize / 2);
		int n = getChildCount() - 1;
		for (int i = 0; i < n; i++) {
			// From pointing left (180 degrees) to pointing up (270 degrees).
			double deg = 180 + (n == 1 ? 45 : 90.0 * i / (n - 1));
			int x = cx + (int) (radius * Math.cos(Math.toRadians(deg)));
			int y = cy + (int) (radius * Math.sin(Math.toRadians(deg)));
			getChildAt(i + 1).layout(x - childSize / 2, y - childSize / 2, x + childSize / 2, y + childSize / 2);
		}
	}

	/** A round button with a plus sign. */
	private static class ControlButton extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ControlButton(Context context) {
			super(context);
			setClickable(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float c = getWidth() / 2f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(isPressed() ? 0xFF4FB3E8 : 0xFF81D4FA);
			canvas.drawCircle(c, c, c, paint);
			paint.setColor(0xFFFFFFFF);
			paint.setStrokeWidth(c / 6);
			canvas.drawLine(c / 2, c, c * 3 / 2, c, paint);
			canvas.drawLine(c, c / 2, c, c * 3 / 2, paint);
		}

		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			invalidate();
		}
	}
}
