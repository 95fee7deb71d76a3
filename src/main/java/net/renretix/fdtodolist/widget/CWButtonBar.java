/*
 * Two-button horizontal bar whose buttons and separator come from an inflated layout, with every
 * setter returning the bar so calls can be chained. Each constructor runs init, which inflates the
 * layout into this view and caches the two buttons and the separator, so every setter relies on
 * those ids existing in that layout.
 */
package net.renretix.fdtodolist.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaltedor.ggg.R;

public class CWButtonBar extends LinearLayout {

	/**
	 * bt1 is the view with id bt_negative and bt2 the one with bt_positive; each pair-taking
	 * method applies its first argument to bt1 and its second to bt2.
	 */
	private Button bt1, bt2;
	private LinearLayout line;

	public CWButtonBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CWButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CWButtonBar(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Passing this as the root attaches the inflated content to the bar itself, which is why
		// findViewById below can find the buttons.
		LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_buttonbar,
												  this);
		bt1 = (Button) findViewById(R.id.bt_negative);
		bt2 = (Button) findViewById(R.id.bt_positive);
		line = (LinearLayout) findViewById(R.id.line);
	}

	public CWButtonBar setButtonLabel(int v1, int v2) {
		bt1.setText(v1);
		bt2.setText(v2);
		return this;
	}

	/**
	 * A null or empty label hides that button with GONE instead of showing blank text, e.g. ("",
	 * "OK") leaves only bt2; the separator is not touched here, only showButton changes it.
	 */
	public CWButtonBar setButtonLabel(String v1, String v2) {
		if (!TextUtils.isEmpty(v1)) {
			bt1.setText(v1);
			bt1.setVisibility(View.VISIBLE);
		} else {
			bt1.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(v2)) {
			bt2.setText(v2);
			bt2.setVisibility(View.VISIBLE);
		} else {
			bt2.setVisibility(View.GONE);
		}
		return this;
	}

	public CWButtonBar showButton(boolean v1, boolean v2) {
		bt1.setVisibility(v1 ? View.VISIBLE : View.GONE);
		bt2.setVisibility(v2 ? View.VISIBLE : View.GONE);
		// The separator only makes sense between two buttons, so it is shown only when both are
		// visible.
		if (v1 && v2) {
			line.setVisibility(View.VISIBLE);
		} else {
			line.setVisibility(View.GONE);
		}
		return this;
	}

	public CWButtonBar setButtonEnable(boolean v1, boolean v2) {
		bt1.setEnabled(v1);
		bt2.setEnabled(v2);
		return this;
	}

	public CWButtonBar setOnButtonClickListener(OnClickListener listener) {
		bt1.setOnClickListener(listener);
		bt2.setOnClickListener(listener);
		return this;
	}

	public CWButtonBar setBottomLine() {
		setBackgroundResource(R.drawable.bg_bottomline_light_gray);
		// One pixel of bottom padding stops the children short of the bottom edge, leaving that
		// strip of the background visible; setTopLine does the same at the top.
		setPadding(0, 0, 0, 1);
		return this;
	}

	public CWButtonBar setTopLine() {
		setBackgroundResource(R.drawable.bg_topline_light_gray);
		setPadding(0, 1, 0, 0);
		return this;
	}

	/**
	 * These are color values, not resource ids, unlike setButtonLabel(int, int), which takes
	 * string resource ids.
	 */
	public CWButtonBar setTextColors(int v1, int v2) {
		bt1.setTextColor(v1);
		bt2.setTextColor(v2);
		return this;
	}

}
