// Stand-in for com.kyleduo.switchbutton.SwitchButton (SwitchButton library, not served by any
// registry): a two-state switch drawn as a rounded track with a round thumb; a tap toggles it and
// the CompoundButton listener hears the change.
package com.kyleduo.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {

	private static final int COLOR_ON = 0xFF4CAF6A;
	private static final int COLOR_OFF = 0xFFCCCCCC;
	private static final int COLOR_THUMB = 0xFFFFFFFF;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private final float density;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		setClickable(true);
		setFocusable(true);
		setButtonDrawable(null);
		setBackgroundDrawable(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = (int) (48 * density) + getPaddingLeft() + getPaddingRight();
		int h = (int) (28 * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		float r = track.height() / 2;
		paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		paint.setAlpha(isEnabled() ? 255 : 110);
		canvas.drawRoundRect(track, r, r, paint);
		float inset = 2 * density;
		float cx = isChecked() ? track.right - r : track.left + r;
		paint.setColor(COLOR_THUMB);
		canvas.drawCircle(cx, track.centerY(), r - inset, paint);
	}

	/**
	 * The thumb jumps straight to its new end on the next draw, with no animation, unlike the
	 * library's SwitchButton, whose setChecked slides the thumb across.
	 */
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		invalidate();
	}
}
