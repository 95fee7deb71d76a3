package net.renretix.fdtodolist.widget;

import android.content.Context;
import android.graphics.DashPathEffect;

/**
 * HexagonFrameVertical drawn with a dotted outline, 2dp wide: the empty slot of the "add space"
 * button in the navigation's space list.
 */
public class HexagonFrameVerticalDot extends HexagonFrameVertical {

	private final int lineWidth;

	public HexagonFrameVerticalDot(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		lineWidth = Math.max(1, (int) (2 * density));
		linePaint.setPathEffect(new DashPathEffect(new float[] { 2 * lineWidth, 2 * lineWidth }, 0));
		setAttrs(0x33000000, lineWidth, 0x00ffffff, 0x00ffffff, 0x00ffffff, 0x33000000);
	}

	/** The colours of the outline, of the pressed, selected and normal masks, and of the hint dot. */
	public void setStateColors(int lineColor, int pressedMaskColor, int selectedMaskColor,
			int normalMaskColor, int hintColor) {
		setAttrs(lineColor, lineWidth, pressedMaskColor, selectedMaskColor, normalMaskColor, hintColor);
	}
}
