/*
 * A clickable vertical cell for the navigation strip: a mark view stacked over a single-line name,
 * both sized and faded according to whether the cell is current. setCurState jumps straight to the
 * selected or unselected size, while setCurStateWithAni tweens the mark from its present width to
 * the target. Both cancel any running tween first, and both pass the size through calculateAlpha
 * so mark and text opacity track the mark's size. The mark's LayoutParams object is kept and
 * changed in place, so its width doubles as the cell's current size.
 */
package net.renretix.fdtodolist.nav;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.widget.SimpleSpaceMark;

public class NavSpaceItem extends LinearLayout {
    private boolean isSelected = false;
    /**
     * Mark edge lengths in pixels for the unselected and selected states; bigSize also sets the
     * name width and is the divisor in calculateAlpha.
     */
    private int smallSize;
    private int bigSize;
    private int strokeWidth;
    private SimpleSpaceMark spaceMark;
    private TextView tvSpaceName;
    /**
     * Kept so size changes can edit the mark's params in place and then call requestLayout, and so
     * markLP.width can be read back as the current size, including a size left partway by a
     * cancelled tween.
     */
    private LinearLayout.LayoutParams markLP;
    private LinearLayout.LayoutParams nameLP;
    /**
     * The tween started by setCurStateWithAni, or null; either state setter cancels it and clears
     * it.
     */
    private ValueAnimator curAnimator;
    
    public NavSpaceItem(Context context) {
        super(context);
        init();
    }

    public NavSpaceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        this.setBackgroundResource(R.drawable.sel_bg_nav_space_item);
        this.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.nav_spacelist_item_padding_bottom));
        smallSize = getResources().getDimensionPixelSize(R.dimen.nav_spacelist_mark_size_small);
        bigSize = getResources().getDimensionPixelSize(R.dimen.nav_spacelist_mark_size_big);
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.nav_spacelist_item_stroke_width);
        spaceMark = new SimpleSpaceMark(getContext());
        // Every cell starts unselected, at the small size and its matching alpha.
        markLP = new LinearLayout.LayoutParams(smallSize,smallSize);
        spaceMark.setLayoutParams(markLP);
        spaceMark.setSpaceMarkAttr(0xFFFFFFFF, strokeWidth, 0x00000000);
        ViewHelper.setAlpha(spaceMark, calculateAlpha(smallSize));
        this.addView(spaceMark);
        tvSpaceName = new TextView(getContext());
        tvSpaceName.setTextColor(0xFFFFFFFF);
        tvSpaceName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.nav_spacelist_item_tv_size));
        tvSpaceName.setGravity(Gravity.CENTER);
        tvSpaceName.setSingleLine(true);
        tvSpaceName.setEllipsize(TextUtils.TruncateAt.END);
        ViewHelper.setAlpha(tvSpaceName, calculateAlpha(smallSize));
        // The name is as wide as the large mark, with an end ellipsis so long names stay on one
        // line.
        nameLP = new LinearLayout.LayoutParams(bigSize,LinearLayout.LayoutParams.WRAP_CONTENT);
        tvSpaceName.setLayoutParams(nameLP);
        tvSpaceName.setPadding(getResources().getDimensionPixelSize(R.dimen.nav_spacelist_item_tv_padding_right_left), 0, getResources().getDimensionPixelSize(R.dimen.nav_spacelist_item_tv_padding_right_left), 0);
        this.addView(tvSpaceName);
    }
    
    public boolean getCurState() {
        return isSelected;
    }
    
    public void setSpaceMarkUrl(String markUrl) {
        spaceMark.setSpaceMarkUrl(markUrl);
    }
    
    public void setSpaceName(String name) {
        tvSpaceName.setText(name);
    }
    
    public void setCurState(boolean isCur) {
        // Cancel first so a running tween can't overwrite the size set below on its next frame.
        if (curAnimator != null) {
            curAnimator.cancel();
            curAnimator = null;
        }
        isSelected = isCur;
        this.setSelected(isSelected);
        int curV = markLP.width;
        int newV = isSelected?bigSize:smallSize;
        // No layout or alpha change when the size already matches, e.g. when the current cell is
        // selected again.
        if(curV != newV) {
            markLP.height = newV;
            markLP.width = newV;
            spaceMark.requestLayout();
            ViewHelper.setAlpha(spaceMark, calculateAlpha(newV));
            ViewHelper.setAlpha(tvSpaceName, calculateAlpha(newV));
        }
    }
    
    public void setCurStateWithAni(final boolean isCur) {
        if (curAnimator != null) {
            curAnimator.cancel();
            curAnimator = null;
        }
        isSelected = isCur;
        this.setSelected(isSelected);
        int curV = markLP.width;
        int newV = isSelected?bigSize:smallSize;
        if(curV != newV) {
            // Starting from markLP.width means reversing mid-tween continues from the partial size
            // instead of jumping.
            ValueAnimator animatorP = ValueAnimator.ofInt(curV, newV);
            animatorP.setDuration(360);
            animatorP.setInterpolator(new DecelerateInterpolator());
            animatorP.addListener(new AnimatorListenerAdapter(){
                @Override
                public void onAnimationEnd(Animator animation) {
 
                }
            });
            animatorP.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame resizes the mark and recomputes both alphas from the same
                    // animated value.
                    markLP.height = (Integer)valueAnimator.getAnimatedValue();
                    markLP.width = (Integer)valueAnimator.getAnimatedValue();
                    spaceMark.requestLayout();
                    ViewHelper.setAlpha(spaceMark, calculateAlpha((Integer)valueAnimator.getAnimatedValue()));
                    ViewHelper.setAlpha(tvSpaceName, calculateAlpha((Integer)valueAnimator.getAnimatedValue()));
                }
            });
            curAnimator = animatorP;
            animatorP.start();
        }
    }
    
    /**
     * Linear opacity from mark size: value/bigSize*1.2 - 0.2. At bigSize it gives 1.0; if
     * smallSize were half of bigSize it would give 0.4; sizes below a sixth of bigSize give a
     * negative result.
     */
    private float calculateAlpha(int value) {
        final float diff = 1.2f;
        return value/(float)bigSize * diff - diff + 1;
    }

}
