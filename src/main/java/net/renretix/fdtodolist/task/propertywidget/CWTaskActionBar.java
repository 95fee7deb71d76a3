/*
 * Task action bar that inflates a row of image buttons, shows or hides them based on the task's
 * open mode and space type, and passes their clicks to caller listeners. init stores the task
 * through the base class, inflates the layout and looks up every button. setOnItemClick,
 * setOnSaveClick and the non-View branch of updateStatus use those button fields, so init must run
 * first.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;

public class CWTaskActionBar extends CWTaskBaseBar {

	private ImageButton ibtOk;
	private ImageButton ibtTag;
	private ImageButton ibtPosition;
	private ImageButton ibtSubtask;
	private ImageButton ibtRemark;
	private ImageButton ibtAlert;
	private ImageButton ibtWeight;

	public CWTaskActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CWTaskActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskActionBar(Context context) {
		super(context);
	}

	@Override
	public void updateStatus() {
		// In View mode the whole bar is hidden and the buttons are left as they were.
		if (data.getOpenMode() == TkEmOpenMode.View) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			// Space type 11 shows all six property buttons; any other type hides alert and weight.
			// Neither branch touches the save button.
			if (data.getSpaceType() == 11) {
				ibtTag.setVisibility(View.VISIBLE);
				ibtPosition.setVisibility(View.VISIBLE);
				ibtSubtask.setVisibility(View.VISIBLE);
				ibtRemark.setVisibility(View.VISIBLE);
				ibtAlert.setVisibility(View.VISIBLE);
				ibtWeight.setVisibility(View.VISIBLE);
			} else {
				ibtTag.setVisibility(View.VISIBLE);
				ibtPosition.setVisibility(View.VISIBLE);
				ibtSubtask.setVisibility(View.VISIBLE);
				ibtRemark.setVisibility(View.VISIBLE);
				ibtAlert.setVisibility(View.GONE);
				ibtWeight.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void updateContent() {

	}

	@Override
	public void init(TaskData data) {
		super.init(data);

		// A 1 px top padding leaves a strip where children do not cover the background.
		setClickable(false);
		setBackgroundResource(R.drawable.bg_topline_light_gray);
		setPadding(0, 1, 0, 0);

		// Inflated with attachToRoot true, so the layout's views become children of this bar and
		// the findViewById calls below can reach them.
		LayoutInflater
				.from(getContext())
				.inflate(R.layout.ez_cw_task_actionbar, this, true);

		ibtOk = (ImageButton) this.findViewById(R.id.ok);
		ibtTag = (ImageButton) this.findViewById(R.id.ibt_tag);
		ibtPosition = (ImageButton) this.findViewById(R.id.ibt_position);
		ibtSubtask = (ImageButton) this.findViewById(R.id.ibt_subtask);
		ibtRemark = (ImageButton) this.findViewById(R.id.ibt_remark);
		ibtAlert = (ImageButton) this.findViewById(R.id.ibt_alert);
		ibtWeight = (ImageButton) this.findViewById(R.id.ibt_weight);

		updateDisplay();
	}

	@Override
	public void setOnItemClick(View.OnClickListener listener) {
		// Each button carries a TkEmProperty tag, so one listener can branch on getTag(). The save
		// button gets no tag and takes its own listener through setOnSaveClick.
		ibtTag.setTag(TkEmProperty.TagBar);
		ibtTag.setOnClickListener(listener);

		ibtPosition.setTag(TkEmProperty.PositionBar);
		ibtPosition.setOnClickListener(listener);

		ibtSubtask.setTag(TkEmProperty.AddSubTask);
		ibtSubtask.setOnClickListener(listener);

		ibtRemark.setTag(TkEmProperty.RemarkBar);
		ibtRemark.setOnClickListener(listener);

		ibtAlert.setTag(TkEmProperty.AlertBar);
		ibtAlert.setOnClickListener(listener);

		ibtWeight.setTag(TkEmProperty.WeightBar);
		ibtWeight.setOnClickListener(listener);
	}

	public void setOnSaveClick(View.OnClickListener listener) {
		ibtOk.setOnClickListener(listener);
	}
}
