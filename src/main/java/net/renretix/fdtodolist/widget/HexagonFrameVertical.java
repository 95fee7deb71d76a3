package net.renretix.fdtodolist.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 空间标记的六边形外框：竖直的六边形（上下为角，左右为竖边），与 NetworkImageViewHexagon2 的裁剪形状相同。
 * It fills the hexagon with the mask colour of its state (pressed, else selected, else normal),
 * draws the outline, and with the hint on draws a small dot at the lower right corner.
 */
public class HexagonFrameVertical extends View {

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path hexagon = new Path();

	private int lineColor = 0x33000000;
	private int lineWidth = 1;
	private int pressedMaskColor = 0x00ffffff;
	private int selectedMaskColor = 0x00ffffff;
	private int normalMaskColor = 0x00ffffff;
	private int hintColor = 0x33000000;
	private boolean showHint = false;

	public HexagonFrameVertical(Context context) {
		super(context);
		fillPaint.setStyle(Paint.Style.FILL);
		linePaint.setStyle(Paint.Style.STROKE);
	}

	public void setAttrs(int lineColor, int lineWidth, int pressedMaskColor, int selectedMaskColor,
			int normalMaskColor, int hintColor) {
		this.lineColor = lineColor;
		this.lineWidth = lineWidth;
		this.pressedMaskColor = pressedMaskColor;
		this.selectedMaskColor = selectedMaskColor;
		this.normalMaskColor = normalMaskColor;
		this.hintColor = hintColor;
		invalidate();
	}

	public void setShowHint(boolean showHint) {
		this.showHint = showHint;
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// The frame follows its parent's pressed and selected state.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// An upright hexagon of radius r is 2r high and r * sqrt(3) wide; the line stays inside.
		float r = Math.min(getHeight() / 2f, getWidth() / (float) Math.sqrt(3)) - lineWidth / 2f;
		if (r <= 0) {
			return;
		}
		hexagon.reset();
		for (int i = 0; i < 6; i++) {
			double a = Math.toRadians(90 + 60 * i);
			float x = cx + (float) (r * Math.cos(a));
			float y = cy - (float) (r * Math.sin(a));
			if (i == 0) {
				hexagon.moveTo(x, y);
			} else {
				hexagon.lineTo(x, y);
			}
		}
		hexagon.close();

		if (isPressed()) {
			fillPaint.setColor(pressedMaskColor);
		} else if (isSelected()) {
			fillPaint.setColor(selectedMaskColor);
		} else {
			fillPaint.setColor(normalMaskColor);
		}
		canvas.drawPath(hexagon, fillPaint);

		linePaint.setColor(lineColor);
		linePaint.setStrokeWidth(lineWidth);
		canvas.drawPath(hexagon, linePaint);

		if (showHint) {
			// The lower right corner, at -30 degrees.
			double a = Math.toRadians(-30);
			float dotR = Math.max(2f, r / 8);
			fillPaint.setColor(hintColor);
			canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy - (float) (r * Math.sin(a)), dotR, fillPaint);
		}
	}
}
