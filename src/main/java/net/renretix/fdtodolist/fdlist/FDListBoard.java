/*
 * LinearLayout that makes itself clickable in each constructor, so touches that reach it are
 * consumed by it rather than passing through to views behind the board.
 */
package net.renretix.fdtodolist.fdlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FDListBoard extends LinearLayout {

    public FDListBoard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FDListBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FDListBoard(Context context) {
        super(context);
        init();
    }

    private void init() {
        setClickable(true);
    }
}
