package net.renretix.customwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The round background of MultiStateRlBt in a rank's colours: a rim of status_rim_width in the
 * dark colour, filled with the light colour while the task is finished or while a finger is down
 * on the button, and hollow otherwise.
 */
public class MultiStateBg extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int rimWidth;
	private int color;
	private int colorLight;
	private int status;
	private boolean pressed;

	public MultiStateBg(Context context, int color, int colorLight, int status) {
		super(context);
		this.color = color;
		this.colorLight = colorLight;
		this.status = status;
		rimWidth = getResources().getDimensionPixelSize(R.dimen.status_rim_width);
	}

	public void setColor(int color, int colorLight) {
		this.color = color;
		this.colorLight = colorLight;
		invalidate();
	}

	public void setStatus(int status) {
		this.status = status;
		invalidate();
	}

	/** A touch shows the filled state from the down until the finger lifts, leaves or is cancelled. */
	public void setStatus(int status, MotionEvent ev) {
		this.status = status;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			pressed = ev.getX() >= 0 && ev.getY() >= 0 && ev.getX() < getWidth() && ev.getY() < getHeight();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			break;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(cx, cy) - rimWidth / 2f;
		if (r <= 0) {
			return;
		}
		if (pressed || status == MultiStateRlBt.FDTaskStatus_Finished) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(colorLight);
			canvas.drawCircle(cx, cy, r, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(rimWidth);
		paint.setColor(color);
		canvas.drawCircle(cx, cy, r, paint);
	}
}
