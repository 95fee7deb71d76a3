/*
 * A task property row with an icon and the task's weight, shown as a decimal with one fractional
 * digit. The weight is held in `data` as an integer in tenths. Visibility depends on both the
 * space type and the weight value. `setTaskWeight` writes to the store at once in View mode and
 * always updates `data`.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MTask;

import com.zaltedor.ggg.R;

import java.text.DecimalFormat;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;

public class CWTaskWeightBar extends CWTaskBaseBar {

	public CWTaskWeightBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CWTaskWeightBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskWeightBar(Context context) {
		super(context);
	}

	@Override
	public void init(TaskData data) {
		super.init(data);
		LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_task_icontextbar, this);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		icon.setImageResource(R.drawable.icon_renwu_weight);

		this.setBackgroundResource(R.drawable.sel_bg_taskproperbar);

		updateDisplay();
	}

	@Override
	public void updateStatus() {
		// Space type 1 hides the row, and otherwise it is enabled only when canEdit holds.
		// updateContent also sets visibility, so a later call with a positive weight shows the row
		// again.
		if (data.getSpaceType() == 1) {
			this.setVisibility(View.GONE);
		} else {
			if (data.canEdit()) {
				setEnabled(true);
			} else {
				setEnabled(false);
			}
		}
	}

	@Override
	public void updateContent() {
		// A weight of 0 hides the row; a negative weight leaves visibility and text unchanged.
		if (data.getTaskAttrAsInt("weight") == 0) {
			this.setVisibility(View.GONE);
		} else if (data.getTaskAttrAsInt("weight") > 0) {
			this.setVisibility(View.VISIBLE);
			TextView tvContent = (TextView) findViewById(R.id.content);
			DecimalFormat df = new DecimalFormat("###,##0.0");
			// The stored tenths are divided by 10 and grouped, so 125 shows "12.5" and 12345 shows
			// "1,234.5".
			tvContent.setText(df.format(data.getTaskAttrAsInt("weight")/10.0f));
		}
	}

	@Override
	public void setOnItemClick(View.OnClickListener listener) {
		super.setOnItemClick(listener);
		// The tag lets one shared click listener tell which property row was tapped.
		this.setTag(TkEmProperty.WeightBar);
		this.setOnClickListener(listener);
	}

	/**
	 * View mode persists only a changed value, keyed by the task uid with sync enabled. Nothing
	 * here refreshes the shown text, so updateContent must run afterwards.
	 */
	public void setTaskWeight(int tweight) {
		if(data.getOpenMode() == TkEmOpenMode.View){
			if (data.getTaskAttrAsInt("weight") != tweight) {
				MTask mTask = new MTask(Long.parseLong(data.getSpaceId()));
				mTask.setSync(true);
				Condition c = new Condition();
				c.rawAdd("uid", data.getTaskAttrAsStr("uid"));
				mTask.setData("weight", tweight).update(c);
			}
		}
		data.setTaskAttr("weight", tweight + "");
	}

	public int getTaskWeight() {
		return data.getTaskAttrAsInt("weight");
	}
}
