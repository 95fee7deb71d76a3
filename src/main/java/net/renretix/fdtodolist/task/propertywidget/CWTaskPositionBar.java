/*
 * Shows the name of the location linked to a task and hides the bar when there is none.
 * updateContent looks up the position row by the task's position_id, and the callback stores the
 * result and calls showContent. setPositionData records a newly chosen position; for a task that
 * already exists it updates the task row only when the id actually changed.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MPosition;
import cn.fenvefen.xsqlite.model.MTask;

import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;

public class CWTaskPositionBar extends CWTaskBaseBar {

	private TextView tvContent;
	private ImageButton ibtView;
	/**
	 * Loaded position row keyed by column name; null means no position, and the bar is hidden.
	 */
	private Map<String, String> position = null;

	public CWTaskPositionBar(Context context) {
		super(context);
	}

	public CWTaskPositionBar(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public CWTaskPositionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init(TaskData data) {
		super.init(data);
		LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_task_positionbar, this);
		tvContent = (TextView) findViewById(R.id.content);
		tvContent.setHint(R.string.hint_task_position_bar);
		ibtView = (ImageButton) findViewById(R.id.view);
		setBackgroundResource(R.drawable.sel_bg_taskproperbar);
		updateDisplay();
	}

	@Override
	public void refresh(TaskData data) {
		position = null;
		super.refresh(data);
	}

	/**
	 * 更新状态
	 */
	@Override
	public void updateStatus() {
		if (data.canEdit()) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
		// Applies a 1-pixel bottom padding every time the status is updated.
		this.setPadding(0, 0, 0, 1);
	}

	/**
	 * 更新内容
	 */
	@Override
	public void updateContent() {
		if (TextUtils.isEmpty(data.getTaskAttrAsStr("position_id"))) {
			position = null;
			showContent();
		} else if (data.getTaskAttrAsStr("position_id").equals("")) {
			position = null;
			showContent();
		} else {
			// A null find result clears position, so showContent hides the bar.
			MPosition mPosition = new MPosition(data.getSpaceId()) {
				@Override
				public void receFindResult(Map<String, String> rsMap, int searchID) {
					super.receFindResult(rsMap, searchID);
					position = rsMap;
					// 显示更新后的内容
					showContent();
				}
			};
			Condition c = new Condition();
			c.rawAdd("uid", data.getTaskAttrAsStr("position_id"));
			mPosition.find(c, true);
		}

	}

	/**
	 * 设置Item的点击事件
	 */
	@Override
	public void setOnItemClick(View.OnClickListener listener) {
		super.setOnItemClick(listener);
		// Tapping the bar carries PositionBar and tapping the view button carries ViewPosition,
		// both sent to the same listener.
		setTag(TkEmProperty.PositionBar);
		ibtView.setTag(TkEmProperty.ViewPosition);
		setOnClickListener(listener);
		ibtView.setOnClickListener(listener);
	}

	/**
	 * position must be non-null. The field is stored but showContent is not called. A new task
	 * only gets its in-memory position_id set. Otherwise the id is compared with the stored one,
	 * and a null stored id counts as "". Example: stored "" and chosen "" writes nothing; a
	 * non-empty stored id and chosen "" blanks the attribute and updates the task row.
	 */
	public void setPositionData(Map<String, String> position) {
		this.position = position;
		if (data.getOpenMode() == TkEmOpenMode.New) {
			if (TextUtils.isEmpty(position.get("uid"))) {
				data.setTaskAttr("position_id", "");
			} else {
				data.setTaskAttr("position_id", position.get("uid"));
			}
		} else {
			String orgPositionId = TextUtils.isEmpty(data.getTaskAttrAsStr("position_id")) ? "" : data.getTaskAttrAsStr("position_id");
			boolean isChanged = false;
			if (TextUtils.isEmpty(position.get("uid"))) {
				if (!orgPositionId.equals("")) {
					data.setTaskAttr("position_id", "");
					isChanged = true;
				}
			} else {
				if (!orgPositionId.equals(position.get("uid"))) {
					data.setTaskAttr("position_id", position.get("uid"));
					isChanged = true;
				}
			}
			// 非新建任务时操作数据库，如果没有修改则不进行操作
			if (isChanged) {
				// The task model is built from the task's team_id, and the update is limited to
				// rows whose uid matches this task.
				MTask mTask = new MTask(data.getTaskAttrAsInt("team_id"));
				mTask.setSync(true);
				Condition c = new Condition();
				c.rawAdd("uid", data.getTaskAttrAsStr("uid"));
				mTask.setData("position_id", data.getTaskAttrAsStr("position_id")).update(c);
			}
		}
	}

	/**
	 * Null until a position is loaded or set.
	 */
	public Map<String, String> getPositionData() {
		return this.position;
	}

	private void showContent() {
		if (position != null) {
			this.setVisibility(VISIBLE);
			tvContent.setText(position.get("name"));
		} else {
			this.setVisibility(GONE);
		}
	}
}
