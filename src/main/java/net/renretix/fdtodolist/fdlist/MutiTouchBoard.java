/*
 * Turns two-finger pinches over a LinearLayout into stepwise GuesterScale calls. A second pointer
 * going down stores the finger spacing as a baseline. Each move beyond SCALE_TRIGGER_DIS pixels
 * from that baseline fires one doScaleBig or doScaleSmall and moves the baseline to the current
 * spacing.
 */
package net.renretix.fdtodolist.fdlist;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MutiTouchBoard extends LinearLayout {
    /**
     * Baseline spacing in pixels, reset on each second-pointer down and after each reported step.
     */
    private float oldDist;
    private GuesterScale scaleListener;
    public static final int SCALE_TRIGGER_DIS = 150;

    public MutiTouchBoard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MutiTouchBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MutiTouchBoard(Context context) {
        super(context);
    }

    public interface GuesterScale {
        void doScaleSmall();

        void doScaleBig();
    }

    public void setScaleListener(GuesterScale scaleListener) {
        this.scaleListener = scaleListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting with the same logic lets children keep single-finger touches, but they lose
        // the gesture once two fingers are down.
        return onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int count = ev.getPointerCount();

        if (count <= 1) {
            return false;
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d("ICY", "muti touch-action down 2");
                oldDist = spacing(ev);
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                float dis = spacing(ev);
                // Example: with a baseline of 200, a spacing of 360 exceeds 350, so doScaleBig
                // fires and the baseline becomes 360; a later spacing of 205 is below 210 and
                // fires doScaleSmall.
                if (dis > oldDist + SCALE_TRIGGER_DIS && scaleListener != null) {
                    oldDist = dis;
                    scaleListener.doScaleBig();
                }

                if (dis < oldDist - SCALE_TRIGGER_DIS && scaleListener != null) {
                    oldDist = dis;
                    scaleListener.doScaleSmall();
                }

                break;
        }

        return (count > 1);
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

}
