/*
 * Shows a task's comment count and up to three comments fetched from the server. updateStatus
 * hides the bar for New tasks and space type 1, and updateContent loads only while the bar is
 * visible, so the base updateDisplay order matters. loadComment starts a spinner and posts a
 * request on a lazily created Volley queue. The listener stops the spinner and then either renders
 * the JSON through showComment or shows an error label. The queue is stopped and dropped when the
 * view detaches and rebuilt on the next load.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.progresswheel.FDProgress;

import org.json.JSONArray;
import org.json.JSONObject;

public class CWTaskCommentsBar extends CWTaskBaseBar {

	/**
	 * Caps both the requested page size and the number of rendered items.
	 */
	private static final int MaxCommentNum = 3;

	private RelativeLayout actionContainer;
	private FDProgress loaderProgress;
	private TextView tvLabel;
	private ImageButton ibtAdd;
	private LinearLayout commentContainer;
	private Button btViewAll;
	private RequestQueue mQueue;

	public CWTaskCommentsBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CWTaskCommentsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskCommentsBar(Context context) {
		super(context);
	}

	@Override
	public void init(TaskData data) {
		super.init(data);
		LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_task_commentbar, this);
		actionContainer = (RelativeLayout) findViewById(R.id.action);
		loaderProgress = (FDProgress) findViewById(R.id.loader);
		tvLabel = (TextView) findViewById(R.id.label);
		ibtAdd = (ImageButton) findViewById(R.id.add);
		commentContainer = (LinearLayout) findViewById(R.id.comment_container);
		btViewAll = (Button) findViewById(R.id.viewall);

		updateDisplay();
	}

	@Override
	public void updateStatus() {
		if (data.getOpenMode() == TkEmOpenMode.New || data.getSpaceType() == 1) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
		}
	}

	@Override
	public void updateContent() {
		if (getVisibility() == VISIBLE) {
			loadComment();
		}
	}

	@Override
	public void setOnItemClick(View.OnClickListener listener) {
		// Must run after init, which finds the add and view-all buttons; their tags let the shared
		// listener tell the two actions apart.
		super.setOnItemClick(listener);
		ibtAdd.setTag(TkEmProperty.AddComment);
		ibtAdd.setOnClickListener(listener);

		btViewAll.setTag(TkEmProperty.ViewComment);
		btViewAll.setOnClickListener(listener);
	}

	private void showComment(String src) {
		try {
			JSONObject jsonSrc = new JSONObject(src);
			// Expects an object with total_num and a data array; any exception, including a
			// missing data array when total_num is positive, ends with the load-error label.
			int totalNum = jsonSrc.optInt("total_num");
			tvLabel.setText(getContext().getString(R.string.tip_task_comment_num, totalNum));
			if (totalNum > 0) {
				actionContainer.setBackgroundResource(R.drawable.bg_bottomline_light_gray);
			} else {
				actionContainer.setBackgroundColor(Color.WHITE);
			}

			commentContainer.removeAllViews();
			if (totalNum > 0) {
				JSONArray jsonComment = jsonSrc.optJSONArray("data");
				for (int i = 0; i < jsonComment.length() && i < MaxCommentNum; i++) {
					CWTaskCommentItem item = new CWTaskCommentItem(getContext());
					// Example: total 5 with 3 entries gives lined items 0 and 1 and an unlined
					// item 2; with only 2 entries, item 1 is the last and is unlined.
					if ((i < jsonComment.length() - 1) && (i < MaxCommentNum - 1)) {
						item.setComment(jsonComment.optJSONObject(i), true);
					} else {
						item.setComment(jsonComment.optJSONObject(i), false);
					}

					commentContainer.addView(item);
				}

				// "View all" only when the total exceeds what is shown. With a total of 0, it is
				// hidden.
				if (totalNum > MaxCommentNum) {
					btViewAll.setVisibility(VISIBLE);
				} else {
					btViewAll.setVisibility(GONE);
				}
			} else {
				btViewAll.setVisibility(GONE);
			}
		} catch (Exception e) {
			loadCommentError(R.string.tip_task_comment_load_error);
		}
	}

	public void loadCommentSilent() {
		// Hides the spinner and leaves the label alone, so the error path can overwrite it
		// afterwards.
		loaderProgress.stopSpinning();
		loaderProgress.setVisibility(GONE);
	}

	public void loadCommentError(int res) {
		loadCommentSilent();
		tvLabel.setText(res);
	}

	private void loadComment() {
		// Without a connection no request is made and the label shows the no-network text.
		if (!WebUtil.isNetworkConnected(getContext())) {
			loadCommentError(R.string.tip_task_comment_no_net);
		} else {
			loaderProgress.setVisibility(VISIBLE);
			loaderProgress.spin();
			loaderProgress.setSpinSpeed(6);
			tvLabel.setText(R.string.tip_task_comment_loading);

			// Built once per attachment; onDetachedFromWindow stops it and clears the field.
			if (mQueue == null) {
				mQueue = Volley.newRequestQueue(getContext());
			}
			Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
			params.put("task_id", data.getTaskAttrAsStr("uid"));
			params.put("team_id", data.getTaskAttrAsStr("team_id"));
			// Requests a page of MaxCommentNum comments; type and comment_id are sent as fixed
			// values.
			params.put("page_size", "" + MaxCommentNum);
			params.put("type", "up");
			params.put("comment_id", "0");
			new WebUtil(getContext(), mQueue).setMethod(Request.Method.POST).setLoader(null)
					.setUrl("https://www.tasks.example/api/v6/comment/list").setWebCommListener(commentListListener)
					.setParams(params).startNetComm();
		}
	}

	private WebUtil.WebCommListener commentListListener = new WebUtil.WebCommListener() {

		@Override
		public void onSucess(String response, DialogFragment loader) {
			loadCommentSilent();
			showComment(response);
		}

		@Override
		public boolean onError(String status, String response, DialogFragment loader) {
			// Every error shows the same load-error label and returns true.
			loadCommentError(R.string.tip_task_comment_load_error);
			return true;
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stopping the queue on detach halts its dispatchers; clearing the field makes the next
		// loadComment create a new one.
		if (mQueue != null) {
			mQueue.stop();
			mQueue = null;
		}
	}
}
