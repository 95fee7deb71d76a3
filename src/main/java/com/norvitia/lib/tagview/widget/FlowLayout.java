package com.norvitia.lib.tagview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, left to right and top to bottom: a child that does not fit in what is left of the row, or that asks for
 * layout_newLine, starts the next row. Children are spaced by horizontalSpacing and
 * verticalSpacing (by default the library's tag_horizontal_spacing and tag_vertical_spacing),
 * which a child's layout_horizontalSpacing and layout_verticalSpacing replace for the gap after
 * it; rows are as thick as their thickest child.
 */
public class FlowLayout extends ViewGroup {

	private int horizontalSpacing;
	private int verticalSpacing;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		try {
			horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing,
					getResources().getDimensionPixelSize(R.dimen.tag_horizontal_spacing));
			verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing,
					getResources().getDimensionPixelSize(R.dimen.tag_vertical_spacing));
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int lengthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

		int lineLength = 0; // where the next child of the row starts
		int lineThickness = 0;
		int lineSpacing = 0; // gap before the next row, the largest a child of this row asks for
		int prevSpacing = 0; // gap the previous child of the row asks for after itself
		int linePosition = 0; // where this row starts across the rows
		int maxLength = 0;
		boolean lineEmpty = true;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.measure(
					getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
			int childLength = child.getMeasuredWidth();
			int childThickness = child.getMeasuredHeight();
			int spacingAlong = lp.horizontalSpacing >= 0 ? lp.horizontalSpacing : horizontalSpacing;
			int spacingAcross = lp.verticalSpacing >= 0 ? lp.verticalSpacing : verticalSpacing;

			int start = lineEmpty ? 0 : lineLength + prevSpacing;
			if (!lineEmpty && (lp.newLine || (bounded && start + childLength > lengthSize))) {
				linePosition += lineThickness + lineSpacing;
				lineThickness = 0;
				lineSpacing = 0;
				start = 0;
			}
			lp.along = start;
			lp.across = linePosition;
			lineLength = start + childLength;
			prevSpacing = spacingAlong;
			lineThickness = Math.max(lineThickness, childThickness);
			lineSpacing = Math.max(lineSpacing, spacingAcross);
			maxLength = Math.max(maxLength, lineLength);
			lineEmpty = false;
		}
		int totalThickness = lineEmpty ? 0 : linePosition + lineThickness;

		int w = maxLength + getPaddingLeft() + getPaddingRight();
		int h = totalThickness + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int x = getPaddingLeft() + lp.along;
			int y = getPaddingTop() + lp.across;
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** Starts a new row with this child. */
		public boolean newLine = false;
		/** Replaces the layout's spacing after this child when 0 or more. */
		public int horizontalSpacing = -1;
		public int verticalSpacing = -1;
		int along;
		int across;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
			try {
				newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
				horizontalSpacing = a.getDimensionPixelSize(
						R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
				verticalSpacing = a.getDimensionPixelSize(
						R.styleable.FlowLayout_LayoutParams_layout_verticalSpacing, -1);
			} finally {
				a.recycle();
			}
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
