/*
 * Shows a task's remark text, stored as an attached content row of type 2 linked by the task uid.
 * The row is cached in `remark`. Outside New mode, updateContent loads it asynchronously when
 * nothing is cached, and showContent hides the bar whenever the text is empty. setRemarkData takes
 * an edited remark: in View mode it updates, deletes or inserts the row and keeps "uid" in the map
 * in step; in any other mode it only caches. save inserts the cached text as a new row, apart from
 * those writes.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MAttachedContent;

import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;

/**
 * 备注任务条
 * 
 * 任务的备注内容
 */
public class CWTaskRemarkBar extends CWTaskBaseBar {

	/**
	 * Shows the remark text, up to 16 lines and cut off with an ellipsis.
	 */
	private TextView tvContent;
	/**
	 * Cached remark row with "content" and, when stored, "uid". Null means not loaded or no
	 * remark.
	 */
	private Map<String, String> remark = null;

	public CWTaskRemarkBar(Context context) {
		super(context);
	}

	public CWTaskRemarkBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskRemarkBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The icon is pinned to the top so it stays beside the first line when the text wraps.
	 */
	@Override
	public void init(TaskData data) {
		super.init(data);

		LayoutInflater.from(getContext()).inflate(
				R.layout.ez_cw_task_icontextbar, this);

		ImageView ivIcon = (ImageView) findViewById(R.id.icon);
		ivIcon.setImageResource(R.drawable.icon_renwu_remark);

		setBackgroundResource(R.drawable.sel_bg_taskproperbar);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivIcon
				.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.TRUE);
		ivIcon.requestLayout();

		tvContent = (TextView) findViewById(R.id.content);
		tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvContent.setTextColor(0x88000000);
		tvContent.setMaxLines(16);
		tvContent.setEllipsize(TextUtils.TruncateAt.END);

		setPadding(0, paddingSmall, 0, paddingSmall);
		updateDisplay();
	}

	@Override
	public void refresh(TaskData data) {
		// Clearing the cache before the base refresh makes updateContent look up the new task's
		// remark.
		remark = null;
		super.refresh(data);
	}

	@Override
	public void updateStatus() {
		if (data.canEdit()) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

	@Override
	public void updateContent() {
		// A New task has no stored remark, so showContent runs with a null cache and hides the
		// bar.
		if (remark == null) {
			if (data.getOpenMode() == TkEmOpenMode.New) {
				showContent();
			} else {
				// Looks up the type 2 row for this task's uid. The callback caches the result,
				// null included, and redraws.
				MAttachedContent mAttachedContent = new MAttachedContent(
						data.getSpaceId()) {
					@Override
					public void receFindResult(Map<String, String> rsMap,
							int searchID) {
						super.receFindResult(rsMap, searchID);
						CWTaskRemarkBar.this.remark = rsMap;
						CWTaskRemarkBar.this.showContent();
					}
				};

				// 类型 2 为备注
				Condition c = new Condition();
				c.rawAdd("task_id",
						data.getTaskAttrAsStr("uid"))
						.rawAdd("type", 2);
				mAttachedContent.find(c, true);
			}
		} else {
			showContent();
		}
	}

	@Override
	public void setOnItemClick(OnClickListener listener) {
		super.setOnItemClick(listener);
		setTag(TkEmProperty.RemarkBar);
		setOnClickListener(listener);
	}

	/**
	 * newRemark must be non-null, and the space id must parse as a long. In View mode the outcome
	 * depends on whether the map carries a "uid".
	 */
	public void setRemarkData(Map<String, String> newRemark) {
		MAttachedContent mAttachedContent = new MAttachedContent(
				Long.parseLong(data.getSpaceId()));
		mAttachedContent.setSync(true);
		if (data.getOpenMode() == TkEmOpenMode.View) {
			String id = newRemark.get("uid");

			if (!TextUtils.isEmpty(id)) {
				// UID存在，也就说明之前有备注描述
				Condition c = new Condition();
				c.rawAdd("uid", id);

				String content = newRemark.get("content");
				// Non-empty text updates the row only if a cached remark exists and its text
				// differs. Example: cached "a" and new "b" writes; new "a" writes nothing.
				if (!TextUtils.isEmpty(content)) {
					// 修改了内容，则进行更新
					if (remark != null
							&& !remark.get("content")
									.equals(content)) {
						mAttachedContent.setData("content",
								content);
						mAttachedContent.update(c);
					}
				} else {
					// Empty text deletes the row and drops "uid", so the next non-empty edit takes
					// the insert branch.
					mAttachedContent.delete(c);
					newRemark.remove("uid");
				}
			} else {
				// UID不存在，也就说明之前备注为空
				String content = newRemark.get("content");
				if (!TextUtils.isEmpty(content)) {
					mAttachedContent
							.setData("content", content)
							.setData("task_id",
									data.getTaskAttrAsStr("uid"))
							.setData(
									"user_id",
									DUserInfo.getInstance().getUserIdAsStr())
							.setData("type", 2);
					// The generated uid is set on the row before add and copied into the map, so a
					// later edit updates this row instead of adding another.
					String uid = mAttachedContent.getUID();
					mAttachedContent.setData("uid", uid)
							.add();
					newRemark.put("uid", uid);
				}
			}
		}
		// Cached in every mode; outside View mode the edit exists only here until save.
		remark = newRemark;
	}

	public Map<String, String> getRemark() {
		return remark;
	}

	/**
	 * Returns "" when there is no remark or no "content" key.
	 */
	public String getRemarkContent() {
		String remarkContent = "";

		if (remark != null) {
			if (remark.containsKey("content")) {
				remarkContent = remark.get("content");
			}
		}

		return remarkContent;
	}

	private void showContent() {
		// Hidden when there is no remark or its text is empty.
		if (remark == null) {
			// 没有备注则隐藏
			setVisibility(View.GONE);
		} else {
			String temp = remark.get("content");
			if (!TextUtils.isEmpty(temp)) {
				setVisibility(View.VISIBLE);
				tvContent.setText(temp);
			} else {
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Inserts a new type 2 row from the cached text, also setting team_id to the space id. It sets
	 * no uid and does nothing when the text is empty.
	 */
	public void save() {
		if (remark != null) {
			String content = remark.get("content");
			if (!TextUtils.isEmpty(content)) {
				MAttachedContent mAttachedContent = new MAttachedContent(
						Long.parseLong(data.getSpaceId()));
				mAttachedContent.setSync(true);
				mAttachedContent
						.setData("content", content)
						.setData("task_id",
								data.getTaskAttrAsStr("uid"))
						.setData("user_id",
								DUserInfo.getInstance().getUserIdAsStr())
						.setData("type", 2)
						.setData("team_id",
								data.getSpaceId()).add();
			}
		}
	}
}
