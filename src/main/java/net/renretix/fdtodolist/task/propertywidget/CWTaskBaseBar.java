/*
 * Base for the task property bars. init stores the task data and reads the padding and
 * minimum-height dimensions; subclasses then inflate their layout and call updateDisplay.
 * updateDisplay runs updateStatus before updateContent, so content code can rely on the visibility
 * just set. refresh removes child views before re-running init so a second inflation does not
 * stack duplicates, while setData swaps the data and redraws without inflating again.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.task.data.TaskData;

public class CWTaskBaseBar extends RelativeLayout {

	protected TaskData data;
	protected int paddingBig;
	protected int paddingSmall;

	public CWTaskBaseBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CWTaskBaseBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskBaseBar(Context context) {
		super(context);
	}

	public void init(TaskData data) {
		this.data = data;
		setClickable(true);
		paddingBig = getResources().getDimensionPixelSize(
				R.dimen.ez_cw_taskbar_topbottom_padding_big);
		paddingSmall = getResources().getDimensionPixelSize(
				R.dimen.ez_cw_taskbar_topbottom_padding_small);

		setMinimumHeight(getResources().getDimensionPixelSize(
				R.dimen.ez_task_propertybar_min_height));
	}

	public void refresh(TaskData data) {
		removeAllViews();
		init(data);
	}

	public void setOnItemClick(View.OnClickListener listener) {

	}

	public void setData(TaskData data) {
		this.data = data;
		updateDisplay();
	}

	public void updateStatus() {

	}

	public void updateContent() {

	}

	public void updateDisplay() {
		updateStatus();
		updateContent();
	}

}
