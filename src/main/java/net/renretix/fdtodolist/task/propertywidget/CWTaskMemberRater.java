/*
 * Shows a member's rating as a single letter in a full-width, centred text row. When there is no
 * grade, the text is left empty and a faint hint string shows instead.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltedor.ggg.R;

public class CWTaskMemberRater extends LinearLayout {

    private TextView tvTip;

    public CWTaskMemberRater(Context context) {
        super(context);
        init();
    }

    public CWTaskMemberRater(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CWTaskMemberRater(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        tvTip = new TextView(getContext());
        // The text view takes its pressed and selected states from the parent, so its selector
        // background follows the row.
        tvTip.setDuplicateParentStateEnabled(true);
        tvTip.setBackgroundResource(R.drawable.sel_bg_member_rate_tv);
        tvTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTip.setHint(R.string.tip_check_score_ungive);
        tvTip.setHintTextColor(0x33000000);
        tvTip.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams tvLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        addView(tvTip, tvLP);
    }

    /**
     * Only four scores map to a letter: 100→A, 80→B, 60→C and 30→D. Any other value, for example
     * 90 or -1, sets empty text and so shows the hint.
     */
    public void setScore(int score) {
        String tip;
        if (score == 100) {
            tip = "A";
        } else if (score == 80) {
            tip = "B";
        } else if (score == 60) {
            tip = "C";
        } else if (score == 30) {
            tip = "D";
        } else if (score == -1) {
            tip = "";
        } else {
            tip = "";
        }

        tvTip.setText(tip);
    }

}
