/*
 * Crosshair overlay that draws four translucent wedges pointing in from the view's edges toward a
 * central ring, plus a small cross inside the ring. All sizes come from half the medium touch size
 * dimension at init. The wedge paths and the center are rebuilt in onSizeChanged, and onDraw only
 * replays them.
 */
package net.renretix.fdtodolist.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.zaltedor.ggg.R;

public class CWMapAimTarget extends View {
	
	/** **  UI配置  ** **/
	private int edgeColor = 0x33FF0000;
	private int innerLineColor =0xEEFF0000;
	private int circleColor = 0x55FF0000;
	
	private Paint edgeLine, innerLine, circleLine;
	
	private int circleRadius,circleWidth;
	private int endWidth;
	
	/** **	UI互绘**	** **/
	private Path pUp,pDown,pLeft,pRight;
	private int cX,cY;
	
	public CWMapAimTarget(Context context) {
		super(context);
		init();
	}

	public CWMapAimTarget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CWMapAimTarget(Context context,
						  AttributeSet attrs,
						  int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init(){
		circleRadius = getResources().getDimensionPixelSize(R.dimen.ez_touchsize_medium)/2;
		// Integer division: a 56px dimension gives radius 28, stroke 28/14 = 2 and wedge base 14;
		// a radius under 14 gives stroke 0, which Paint draws as a hairline.
		circleWidth = circleRadius/14;
		endWidth = circleRadius/2;
		
		edgeLine = new Paint();
		innerLine = new Paint();
		circleLine = new Paint();
		
		edgeLine.setStyle(Paint.Style.FILL);
		edgeLine.setAntiAlias(true);
		edgeLine.setColor(edgeColor);
		innerLine.setStyle(Paint.Style.STROKE);
		innerLine.setAntiAlias(true);
		innerLine.setColor(innerLineColor);
		innerLine.setStrokeWidth(1);
		circleLine.setStyle(Paint.Style.STROKE);
		circleLine.setAntiAlias(true);
		circleLine.setColor(circleColor);
		circleLine.setStrokeWidth(circleWidth);
		
		pUp=new Path();
		pDown=new Path();
		pLeft=new Path();
		pRight = new Path();
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		
		pUp.reset();
		// Each wedge is a triangle with its base, endWidth wide, centered on one edge and its tip
		// on the ring; e.g. for a 200x200 view, radius 28 and endWidth 14, the up wedge runs from
		// (93,0) to a tip at (100,72) and back to (107,0).
		pUp.moveTo(w/2-endWidth/2, 0);
		pUp.lineTo(w/2, h/2-circleRadius);
		pUp.lineTo(w/2+endWidth/2, 0);
		pUp.close();
		
		pDown.reset();
		pDown.moveTo(w/2-endWidth/2, h);
		pDown.lineTo(w/2, h/2+circleRadius);
		pDown.lineTo(w/2+endWidth/2, h);
		pDown.close();
		
		pLeft.reset();
		pLeft.moveTo(0, h/2-endWidth/2);
		pLeft.lineTo(w/2-circleRadius, h/2);
		pLeft.lineTo(0, h/2+endWidth/2);
		pLeft.close();
		
		pRight.reset();
		pRight.moveTo(w, h/2-endWidth/2);
		pRight.lineTo(w/2+circleRadius, h/2);
		pRight.lineTo(w, h/2+endWidth/2);
		pRight.close();
		
		cX=w/2;
		cY=h/2;
		
		// Redraws so onDraw uses the rebuilt paths and center.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/** **	draw edges	** **/
		canvas.drawPath(pUp, edgeLine);
		canvas.drawPath(pDown, edgeLine);
		canvas.drawPath(pLeft, edgeLine);
		canvas.drawPath(pRight, edgeLine);
		
		/** **	draw center	** **/
		canvas.drawCircle(cX, cY, circleRadius, circleLine);
		// The cross arms reach half the radius each way from the center, staying inside the ring.
		canvas.drawLine(cX-circleRadius/2, cY, cX+circleRadius/2, cY, innerLine);
		canvas.drawLine(cX, cY-circleRadius/2, cX, cY+circleRadius/2, innerLine);
	}
}
