/*
 * A clickable bar that shows the name of the project a task belongs to. The matching project row
 * is cached in `project`. updateContent reads project_id from the task data; if there is an id but
 * nothing cached, it looks up the project with MProject.find, and the overridden receFindResult
 * stores the row and redraws. setProjectData feeds in a chosen project: in New mode it only sets
 * project_id on the task data, otherwise it also writes the task row in the database, but only if
 * the id really changed.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MProject;
import cn.fenvefen.xsqlite.model.MTask;

import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;

/**
 * 任务项目条
 */
public class CWTaskProjectBar extends CWTaskBaseBar {
	/**
	 * Shows the project name, or the hint when empty; it is set in init, which must run before
	 * showContent.
	 */
	private TextView tvContent;
	/**
	 * Cached project row, keyed by column name; showContent reads "name". Null means the task has
	 * no project or the row is not loaded yet.
	 */
	private Map<String, String> project = null;

	public CWTaskProjectBar(Context context) {
		super(context);
	}

	public CWTaskProjectBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskProjectBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Inflates the shared icon-and-text layout into this bar and then redraws through the base
	 * bar's updateDisplay.
	 */
	@Override
	public void init(TaskData data) {
		super.init(data);
		LayoutInflater.from(getContext()).inflate(
				R.layout.ez_cw_task_icontextbar, this);

		ImageView ivIcon = (ImageView) findViewById(R.id.icon);
		ivIcon.setImageResource(R.drawable.icon_renwu_project);

		tvContent = (TextView) findViewById(R.id.content);
		tvContent.setHint(R.string.hint_task_project_bar);

		setBackgroundResource(R.drawable.sel_bg_taskproperbar);
		updateDisplay();
	}

	@Override
	public void refresh(TaskData data) {
		// Dropping the cached row before the base refresh keeps the old task's project from
		// showing and makes the next updateContent query again.
		project = null;
		super.refresh(data);
	}

	@Override
	public void updateStatus() {
		// An editable bar is enabled and taller; a read-only bar is disabled, so its click
		// listener does not fire, and gets the small padding.
		if (data.canEdit()) {
			setEnabled(true);
			setPadding(0, paddingBig, 0, paddingBig);
		} else {
			setEnabled(false);
			setPadding(0, paddingSmall, 0, paddingSmall);
		}
	}

	@Override
	public void updateContent() {
		// An empty id means no project, so the cache is cleared and showContent shows a blank bar
		// or hides it.
		if (TextUtils.isEmpty(data.getTaskAttrAsStr("project_id"))) {
			project = null;
			showContent();
		} else if (data.getTaskAttrAsStr("project_id").equals("")) {
			project = null;
			showContent();
		} else if (project != null) {
			showContent();
		} else {
			// 异步查询项目，结果返回后再显示
			MProject mProject = new MProject(data.getSpaceId()) {
				// Runs when the lookup returns: the result becomes the cache and the bar redraws.
				@Override
				public void receFindResult(Map<String, String> rsMap,
						int searchID) {
					super.receFindResult(rsMap, searchID);
					CWTaskProjectBar.this.project = rsMap;
					CWTaskProjectBar.this.showContent();
				}
			};

			// Matches the project's uid against the task's project_id.
			Condition c = new Condition();
			c.rawAdd("uid",
					data.getTaskAttrAsStr("project_id"));
			mProject.find(c, true);
		}
	}

	@Override
	public void setOnItemClick(OnClickListener listener) {
		super.setOnItemClick(listener);
		// The tag lets one listener shared by several bars tell that the project bar was clicked.
		setTag(TkEmProperty.ProjectBar);
		setOnClickListener(listener);
	}

	/**
	 * The cache is set first in every mode; project must be non-null. Example in View mode: stored
	 * id "7" and chosen uid "7" leaves isChanged false and returns without a write, while a chosen
	 * uid "" clears project_id and updates the row.
	 */
	public void setProjectData(Map<String, String> project) {
		this.project = project;
		if (data.getOpenMode() == TkEmOpenMode.New) {
			if (TextUtils.isEmpty(project.get("uid"))) {
				data.setTaskAttr("project_id", "");
			} else {
				data.setTaskAttr("project_id",
						project.get("uid"));
			}
		} else {
			// A missing id is treated as "" so the equals checks below never see null.
			String orgProjectId = TextUtils.isEmpty(data.getTaskAttrAsStr("project_id")) ? "" : data.getTaskAttrAsStr("project_id");

			boolean isChanged = false;

			if (TextUtils.isEmpty(project.get("uid"))) {
				// 若为空，则代表不属于任何项目，根据之前数据判断是否要改为空
				if (!orgProjectId.equals("")) {
					data.setTaskAttr("project_id", "");
					isChanged = true;
				}
			} else {
				// 判断项目是否已变化
				if (!orgProjectId.equals(project.get("uid"))) {
					data.setTaskAttr("project_id",
							project.get("uid"));
					isChanged = true;
				}
			}

			// If nothing changed, the database write below is skipped.
			if (!isChanged) {
				return;
			}

			// 更新数据库
			MTask mTask = new MTask(data.getTaskAttrAsInt("team_id"));
			mTask.setSync(true);
			Condition c = new Condition();
			c.rawAdd("uid", data.getTaskAttrAsStr("uid"));
			mTask.setData("project_id",
					data.getTaskAttrAsStr("project_id")).update(c);
		}
	}

	/**
	 * May be null; see the project field.
	 */
	public Map<String, String> getProjectData() {
		return project;
	}

	private void showContent() {

		// Without a project, an editable bar stays visible with empty text so the hint shows, and
		// a read-only bar is hidden.
		if (project != null) {
			tvContent.setText(project.get("name"));
			setVisibility(View.VISIBLE);
		} else {
			if (data.canEdit()) {
				tvContent.setText("");
				setVisibility(View.VISIBLE);
			} else {
				tvContent.setText("");
				setVisibility(View.GONE);
			}
		}
	}

}
