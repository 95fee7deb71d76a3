/*
 * One subtask row that inflates a layout holding a text view and a toggle, and shows the subtask
 * name. The full display variant wires the toggle to a caller listener and tags it with the
 * subtask uid. Clicking anywhere on the row flips the toggle, which then fires that listener.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zaltedor.ggg.R;

import java.util.Map;

public class CWSubTaskItem extends LinearLayout {

	private TextView tvContent;
	private ToggleButton tbtStatus;

	public CWSubTaskItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CWSubTaskItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CWSubTaskItem(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);

		LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_subtask,
				this, true);

		tvContent = (TextView) this.findViewById(R.id.tv_content);
		tbtStatus = (ToggleButton) findViewById(R.id.tbt_status);
		tvContent.setBackgroundResource(R.drawable.sel_bg_bottomline_dash_light_gray);
	}

	/**
	 * Shows only the name and unchecks; the enabled state, tag and listener stay as earlier calls
	 * left them.
	 */
	public void display(Map<String, String> data) {
		tvContent.setText(data.get("name"));
		tbtStatus.setChecked(false);
	}

	public void display(Map<String, String> data, int status, boolean checkable,
			CompoundButton.OnCheckedChangeListener listener) {
		tvContent.setText(data.get("name"));
		tbtStatus.setEnabled(checkable);
		tbtStatus.setChecked(false);
		// The uid tag lets a shared listener tell which subtask was toggled.
		tbtStatus.setTag(data.get("uid"));
		// Only status 1 checks the toggle; any other value leaves it unchecked.
		if (status == 1) {
			tbtStatus.setChecked(true);
		}
		// Attached after the setChecked calls, so setting the initial state does not reach this
		// new listener, though a listener from an earlier call is still attached at that point.
		tbtStatus.setOnCheckedChangeListener(listener);
		setBackgroundResource(R.drawable.sel_bg_trans_gray);
		setOnClickListener(onItemClick);
		// Disabling the row as well as the toggle stops row clicks from flipping it.
		setEnabled(checkable);
	}
	
	/**
	 * Replaces the dashed bottom-line background set in init.
	 */
	public void cancelTvUnderLine(){
		tvContent.setBackgroundResource(R.drawable.sel_bg_trans_gray);
	}

	private View.OnClickListener onItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			tbtStatus.setChecked(!tbtStatus.isChecked());
		}

	};

}
