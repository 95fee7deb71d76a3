/*
 * Draws a spinning ring as a filled background circle with four colored quarter-arcs on top.
 * onSizeChanged calls setupBounds and setupPaints to work out the drawing rectangles, the paints
 * and a shared alpha, and onDraw reads those values with startAngle. The constructors and
 * parseAttributes split each rim color into channel fields, and onDraw rebuilds each arc color
 * from its red, green and blue with that shared alpha. spin() starts a Handler message loop that
 * moves startAngle forward and repaints. stopSpinning() and onDetachedFromWindow() clear the
 * pending message, and onAttachedToWindow() restarts the loop if isSpinning is still true.
 */
package net.renretix.progresswheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * 风车菊花旋转控件
 */
public class FDProgress extends View {

	// 指定4中颜色
	private int rimColor1 = Color.rgb(255, 51, 0);
	private int rimColor2 = Color.rgb(255, 204, 0);
	private int rimColor3 = Color.rgb(0, 153, 255);
	private int rimColor4 = Color.rgb(153, 204, 51);
	private int bgColor = Color.WHITE;
	private int rimWidth = 6;
	private int rimGap = 16;
	private int spinSpeed = 1;
	/**
	 * Rotation offset in degrees, shared by all four arcs. The spin loop raises it without
	 * wrapping, and resetCount() sets it back to 180.
	 */
	private int startAngle = 180;
	private Paint rimPaint = new Paint();
	private Paint bgPaint = new Paint();
	private int layout_height = 0;
	private int layout_width = 0;
	private int paddingTop = 0;
	private int paddingBottom = 0;
	private int paddingLeft = 0;
	private int paddingRight = 0;
	/**
	 * The loop reschedules with this delay, so at 0 each step is queued at once and the rotation
	 * rate depends on how fast the message queue runs.
	 */
	private int delayMillis = 0;

	/**
	 * Package-private flag that the handler checks before it reschedules. stopSpinning() clears
	 * it.
	 */
	boolean isSpinning = false;

	private RectF rectBounds = new RectF();
	private RectF rimBounds = new RectF();

	// Redraws and, while spinning, advances the start angle and reschedules itself
	private Handler spinHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			FDProgress.this.invalidate();
			if (isSpinning) {
				// Each tick adds spinSpeed degrees: with speed 1 and a start of 180, the next
				// frame draws from 181.
				startAngle = startAngle + spinSpeed;
				FDProgress.this.spinHandler
						.sendEmptyMessageDelayed(0, delayMillis);
			}
		}
	};

	private int rimColor1_alpha;
	private int rimColor1_red;
	private int rimColor1_green;
	private int rimColor1_blue;
	private int rimColor2_alpha;
	private int rimColor2_red;
	private int rimColor2_green;
	private int rimColor2_blue;
	private int rimColor3_alpha;
	private int rimColor3_red;
	private int rimColor3_green;
	private int rimColor3_blue;
	private int rimColor4_alpha;
	private int rimColor4_red;
	private int rimColor4_green;
	private int rimColor4_blue;
	private int alpha;

	public FDProgress(Context context) {
		super(context);

		// The mask and unsigned shift pull out one byte per channel. Color.rgb(255, 51, 0) gives
		// alpha 255, red 255, green 51 and blue 0.
		rimColor1_alpha = (rimColor1 & 0xff000000) >>> 24;
		rimColor1_red = (rimColor1 & 0x00ff0000) >>> 16;
		rimColor1_green = (rimColor1 & 0x0000ff00) >>> 8;
		rimColor1_blue = (rimColor1 & 0x000000ff);

		rimColor2_alpha = (rimColor2 & 0xff000000) >>> 24;
		rimColor2_red = (rimColor2 & 0x00ff0000) >>> 16;
		rimColor2_green = (rimColor2 & 0x0000ff00) >>> 8;
		rimColor2_blue = (rimColor2 & 0x000000ff);

		rimColor3_alpha = (rimColor3 & 0xff000000) >>> 24;
		rimColor3_red = (rimColor3 & 0x00ff0000) >>> 16;
		rimColor3_green = (rimColor3 & 0x0000ff00) >>> 8;
		rimColor3_blue = (rimColor3 & 0x000000ff);

		rimColor4_alpha = (rimColor4 & 0xff000000) >>> 24;
		rimColor4_red = (rimColor4 & 0x00ff0000) >>> 16;
		rimColor4_green = (rimColor4 & 0x0000ff00) >>> 8;
		rimColor4_blue = (rimColor4 & 0x000000ff);

	}

	public FDProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		// parseAttributes recycles this TypedArray after reading it.
		this.parseAttributes(context.obtainStyledAttributes(attrs,
				R.styleable.FDProgress));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Stored before setupBounds, which reads both fields.
		this.layout_width = w;
		this.layout_height = h;

		setupBounds();
		setupPaints();
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isSpinning) {
			// Clearing first stops a second loop from running next to one that is already queued.
			// isSpinning survives a detach, so spinning resumes here.
			spinHandler.removeMessages(0);
			spinHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Leaves isSpinning unchanged, so reattaching picks the loop back up.
		spinHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}

	private void setupPaints() {
		this.bgPaint.setColor(this.bgColor);
		this.bgPaint.setAntiAlias(true);
		this.bgPaint.setStyle(Paint.Style.FILL);

		// onDraw sets a new color before each arc, so this color is replaced. The stroke width
		// also sets how far setupBounds insets rimBounds.
		this.rimPaint.setColor(this.rimColor1);
		this.rimPaint.setAntiAlias(true);
		this.rimPaint.setStyle(Paint.Style.STROKE);
		this.rimPaint.setStrokeWidth(this.rimWidth);
	}

	private void setupBounds() {
		int minValue = Math.min(this.layout_width, this.layout_height);

		// Offsets come from the view's current size. Example: a 300x200 view gives
		// min 200 and xOffset 100, adding 50 pixels to left and right padding to center a
		// 200-pixel square.
		int xOffset = this.layout_width - minValue;
		int yOffset = this.layout_height - minValue;

		this.paddingTop = this.getPaddingTop() + (yOffset / 2);
		this.paddingBottom = this.getPaddingBottom() + (yOffset / 2);

		this.paddingLeft = this.getPaddingLeft() + (xOffset / 2);
		this.paddingRight = this.getPaddingRight() + (xOffset / 2);

		// All operands are int, so the division truncates before the float conversion, and a
		// layout_width of 0 gives 0. Example: top padding 10, height 200 and
		// width 300 give 10*(400-300)/300 = 3.
		float tempTop = this.layout_width == 0 ? 0 : this.getPaddingTop()*(this.layout_height*2-this.layout_width)/this.layout_width;
		
		this.rectBounds = new RectF(this.paddingLeft, tempTop,
				this.layout_width - this.paddingRight,
				this.layout_height + tempTop
						- this.getPaddingTop() - this.getPaddingBottom());

		// Insets by half the stroke, because the stroke is centered on the oval edge. A rimWidth
		// of 6 gives an inset of 3 through integer division.
		this.rimBounds = new RectF(this.paddingLeft + this.rimWidth / 2,
				this.rimWidth / 2 + tempTop,
				this.layout_width - this.paddingRight
						- this.rimWidth / 2, this.layout_height + tempTop
						- this.getPaddingTop() - this.getPaddingBottom() - this.rimWidth / 2);
		
		// Example with zero padding and rimWidth 6: a 200x200 view gives rim width 194 over 194,
		// so alpha is 255. A 300x200 view gives 255*194/294, so alpha is 168 and a wider view
		// draws fainter arcs.
		alpha = (int) ((255.0f * this.rimBounds.width())/(this.layout_width-this.rimWidth));
	}

	private void parseAttributes(TypedArray a) {
		this.rimColor1 = a.getColor(R.styleable.FDProgress_rimcolor1,
				this.rimColor1);
		this.rimColor2 = a.getColor(R.styleable.FDProgress_rimcolor2,
				this.rimColor2);
		this.rimColor3 = a.getColor(R.styleable.FDProgress_rimcolor3,
				this.rimColor3);
		this.rimColor4 = a.getColor(R.styleable.FDProgress_rimcolor4,
				this.rimColor4);

		this.bgColor = a.getColor(R.styleable.FDProgress_bgcolor, this.bgColor);

		// getDimension returns pixels as a float, and the cast drops the fraction. spinSpeed below
		// is read the same way, so its degrees per tick are scaled like a dimension.
		this.rimWidth = (int) a.getDimension(R.styleable.FDProgress_rimwidth,
				this.rimWidth);
		this.rimGap = (int) a.getDimension(R.styleable.FDProgress_rimgap,
				this.rimGap);

		this.spinSpeed = (int) a.getDimension(R.styleable.FDProgress_spinspeed,
				this.spinSpeed);

		// Recomputed because the attributes may have replaced the default colors. This constructor
		// path does not run the channel code in the one-argument constructor.
		this.rimColor1_alpha = (this.rimColor1 & 0xff000000) >>> 24;
		this.rimColor1_red = (this.rimColor1 & 0x00ff0000) >>> 16;
		this.rimColor1_green = (this.rimColor1 & 0x0000ff00) >>> 8;
		this.rimColor1_blue = (this.rimColor1 & 0x000000ff);

		this.rimColor2_alpha = (this.rimColor2 & 0xff000000) >>> 24;
		this.rimColor2_red = (this.rimColor2 & 0x00ff0000) >>> 16;
		this.rimColor2_green = (this.rimColor2 & 0x0000ff00) >>> 8;
		this.rimColor2_blue = (this.rimColor2 & 0x000000ff);

		this.rimColor3_alpha = (this.rimColor3 & 0xff000000) >>> 24;
		this.rimColor3_red = (this.rimColor3 & 0x00ff0000) >>> 16;
		this.rimColor3_green = (this.rimColor3 & 0x0000ff00) >>> 8;
		this.rimColor3_blue = (this.rimColor3 & 0x000000ff);

		this.rimColor4_alpha = (this.rimColor4 & 0xff000000) >>> 24;
		this.rimColor4_red = (this.rimColor4 & 0x00ff0000) >>> 16;
		this.rimColor4_green = (this.rimColor4 & 0x0000ff00) >>> 8;
		this.rimColor4_blue = (this.rimColor4 & 0x000000ff);

		// Every read happens before recycle, because the TypedArray must not be used after it.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Centered in rectBounds with a radius of half its width.
		canvas.drawCircle(this.rectBounds.left + this.rectBounds.width() / 2.0f,
				this.rectBounds.top + this.rectBounds.height() / 2.0f,
				this.rectBounds.width() / 2.0f, this.bgPaint);

		this.rimPaint.setColor(Color.argb(alpha, rimColor1_red,
				rimColor1_green, rimColor1_blue));
		// Each arc starts at startAngle + k*90 + rimGap/2 and sweeps 90 - rimGap/2. With rimGap 16
		// the first arc covers 8 to 90 past startAngle and the next starts at 98, leaving an
		// 8-degree gap. Passing false for useCenter draws the stroke only, with no wedge.
		canvas.drawArc(this.rimBounds, this.startAngle + this.rimGap / 2,
				90 - this.rimGap / 2, false, this.rimPaint);

		this.rimPaint.setColor(Color.argb(alpha, rimColor2_red,
				rimColor2_green, rimColor2_blue));
		canvas.drawArc(this.rimBounds, this.startAngle + 90 + this.rimGap / 2,
				90 - this.rimGap / 2, false, this.rimPaint);

		this.rimPaint.setColor(Color.argb(alpha, rimColor3_red,
				rimColor3_green, rimColor3_blue));
		canvas.drawArc(this.rimBounds, this.startAngle + 90 + 90 + this.rimGap
				/ 2, 90 - this.rimGap / 2, false, this.rimPaint);

		this.rimPaint.setColor(Color.argb(alpha, rimColor4_red,
				rimColor4_green, rimColor4_blue));
		canvas.drawArc(this.rimBounds, this.startAngle + 90 + 90 + 90 +
				this.rimGap / 2, 90 - this.rimGap / 2, false, this.rimPaint);
	}

	public boolean isSpinning() {
		return isSpinning;
	}

	/**
	 * Moves the ring back to its starting angle without stopping or starting the loop.
	 */
	public void resetCount() {
		startAngle = 180;
		invalidate();
	}

	public void stopSpinning() {
		isSpinning = false;
		// The flag is cleared first, so any message that still runs will not reschedule.
		spinHandler.removeMessages(0);
		invalidate();
	}

	public void spin() {
		// The guard keeps repeated calls from starting a second message chain.
		if (!isSpinning) {
			isSpinning = true;
			spinHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Takes effect on the next tick because the handler reads the field each time.
	 */
	public void setSpinSpeed(int speed) {
		spinSpeed = speed;
	}
}
