/*
 * Shows a task's time-management review text, stored as an attached content row of type 1 linked
 * by the task uid. `review` caches the row. Outside New mode, updateContent loads it
 * asynchronously when nothing is cached, and showContent hides the bar when there is no text.
 * setReviewData updates, deletes or inserts the row in View mode, keeping "uid" in the map, and
 * only caches in other modes. save inserts the cached text as a new row.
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
 * 时间总结条
 * 
 * 任务时间管理的总结
 */
public class CWTaskReviewBar extends CWTaskBaseBar {
	/**
	 * Shows the review text, up to 16 lines and cut off with an ellipsis.
	 */
	private TextView tvContent;
	/**
	 * Cached review row with "content" and, when stored, "uid". Null means not loaded or no
	 * review.
	 */
	private Map<String, String> review = null;

	public CWTaskReviewBar(Context context) {
		super(context);
	}

	public CWTaskReviewBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskReviewBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The icon is pinned to the top so it stays beside the first line of wrapped text.
	 */
	@Override
	public void init(TaskData data) {
		super.init(data);

		LayoutInflater.from(getContext()).inflate(
				R.layout.ez_cw_task_icontextbar, this);

		ImageView ivIcon = (ImageView) findViewById(R.id.icon);
		ivIcon.setImageResource(R.drawable.icon_renwu_zongjie);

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
		// Clearing the cache before the base refresh forces a fresh lookup for the new task.
		review = null;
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
		if (review == null) {
			// A New task has nothing stored, so the bar is hidden through showContent.
			if (data.getOpenMode() == TkEmOpenMode.New) {
				showContent();
			} else {
				// Looks up the type 1 row for this task's uid. The callback caches the result and
				// redraws.
				MAttachedContent mAttachedContent = new MAttachedContent(
						data.getSpaceId()) {
					@Override
					public void receFindResult(Map<String, String> rsMap,
							int searchID) {
						super.receFindResult(rsMap, searchID);
						CWTaskReviewBar.this.review = rsMap;
						CWTaskReviewBar.this.showContent();
					}
				};

				// 类型 1 为总结
				Condition c = new Condition();
				c.rawAdd("task_id",
						data.getTaskAttrAsStr("uid"))
						.rawAdd("type", 1);
				mAttachedContent.find(c, true);
			}
		} else {
			showContent();
		}
	}

	@Override
	public void setOnItemClick(OnClickListener listener) {
		super.setOnItemClick(listener);
		setTag(TkEmProperty.ReviewBar);
		setOnClickListener(listener);
	}

	/**
	 * newReview must be non-null, and the space id must parse as a long. Database writes happen
	 * only in View mode.
	 */
	public void setReviewData(Map<String, String> newReview) {
		MAttachedContent mAttachedContent = new MAttachedContent(
				Long.parseLong(data.getSpaceId()));
		mAttachedContent.setSync(true);
		if (data.getOpenMode() == TkEmOpenMode.View) {
			String id = newReview.get("uid");

			if (!TextUtils.isEmpty(id)) {
				// UID存在，也就说明之前有时间管理描述
				Condition c = new Condition();
				c.rawAdd("uid", id);

				String content = newReview.get("content");
				// An update is written only when a cached review exists and its text differs; the
				// same text writes nothing.
				if (!TextUtils.isEmpty(content)) {
					// 修改了内容，则进行更新
					if (review != null
							&& !review.get("content")
									.equals(content)) {
						mAttachedContent.setData("content",
								content);
						mAttachedContent.update(c);
					}
				} else {
					// Empty text deletes the row and drops "uid", so a later non-empty edit is
					// inserted again.
					mAttachedContent.delete(c);
					newReview.remove("uid");
				}
			} else {
				// UID不存在，也就说明之前时间管理为空
				String content = newReview.get("content");
				if (!TextUtils.isEmpty(content)) {
					mAttachedContent
							.setData("content", content)
							.setData("task_id",
									data.getTaskAttrAsStr("uid"))
							.setData(
									"user_id",
									DUserInfo.getInstance().getUserIdAsStr())
							.setData("type", 1);
					// The generated uid goes on the row before add and into the map, so later
					// edits target this row.
					String uid = mAttachedContent.getUID();
					mAttachedContent.setData("uid", uid)
							.add();
					newReview.put("uid", uid);
				}
			}
		}

		// Cached in every mode; outside View mode the edit is kept only here until save.
		review = newReview;
	}

	public Map<String, String> getReview() {
		return review;
	}

	private void showContent() {
		// Hidden when there is no review or its text is empty.
		if (review == null) {
			// 没有总结则隐藏
			setVisibility(View.GONE);
		} else {
			String temp = review.get("content");
			if (!TextUtils.isEmpty(temp)) {
				setVisibility(View.VISIBLE);
				tvContent.setText(temp);
			} else {
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Inserts a new type 1 row from the cached text with no uid, and only when the text is
	 * non-empty. Unlike the remark bar's save, it sets no team_id.
	 */
	public void save() {
		if (review != null) {
			String content = review.get("content");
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
						.setData("type", 1).add();
			}
		}
	}
}
