/*
 * Shows a task's comments in a pull-to-refresh list and lets the user post new ones. onCreate
 * reads the task id, team id and open mode from the extras, then init wires the views and starts
 * the first load. Pulling from the top asks for newer comments ("up"), anchored on the id at index
 * 0. Pulling from the bottom asks for older ones ("down"), anchored on the last id. List replies
 * and send replies all go through processResult, which puts up results at the head and down
 * results at the tail of the shared commentsData list behind the adapter.
 */
package net.renretix.fdtodolist.task;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.adapter.AdapterTaskComments;
import net.renretix.fdtodolist.common.MyInputLengthFilter;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.fdtodolist.widget.CWEmptyView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务评论：查看评论列表并发表评论
 */
public class EzAcTaskComments extends EzAcTaskPropertyBase {
	/**
	 * Bundle keys read in onCreate for the task id, the team id and the open mode.
	 */
	public static final String Key_OpenMode = "openmode";
	public static final String Key_TaskId = "taskid";
	public static final String Key_TeamId = "teamid";
	/**
	 * Values sent as the list request's type: up fetches comments newer than the first item, down
	 * fetches older ones after the last item.
	 */
	public static final String LoadType_Down = "down";
	public static final String LoadType_Up = "up";
	/**
	 * Open modes: add mode gives the input box focus at start; view mode, the default held in
	 * mode, moves focus to the window title instead.
	 */
	public static final int OpenMode_AddComment = 0;
	public static final int OpenMode_ViewComment = 1;
	private PullToRefreshListView commentList;
	private EditText etComment;
	private ImageButton ibtSend;
	private AdapterTaskComments adapter;
	/**
	 * Comments shown by the adapter, newest at index 0; its first and last ids anchor every list
	 * and send request.
	 */
	private ArrayList<JSONObject> commentsData;
	private Context mContext;
	private String taskId, teamId;
	private int mode = OpenMode_ViewComment;
	/**
	 * Volley queue shared by every request of this screen, created in onCreate and stopped in
	 * onDestroy.
	 */
	private RequestQueue mQueue;
	private String loadType = LoadType_Up;

	private View.OnClickListener onSendClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Blank or whitespace-only input is rejected with a toast, and no request is made.
			String comment = etComment.getText().toString().trim();
			if (!TextUtils.isEmpty(comment)) {
				sendComment(comment);
			} else {
				Toast.makeText(mContext, R.string.tip_comment_empty_please_input, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 发表评论返回：清空输入框，并把返回的评论加到现有列表前端
	 */
	private WebUtil.WebCommListener commentSendListener = new WebUtil.WebCommListener() {

		@Override
		public boolean onError(String status, String info, DialogFragment loader) {

			return false;
		}

		@Override
		public void onSucess(String rs, DialogFragment loader) {
			// The input is cleared only on success, so after a failed send the text stays for
			// another try.
			etComment.setText("");
			// Handled as an up load: whatever comments come back are put at the head, in their
			// array order.
			processResult(rs, LoadType_Up);
		}
	};

	/**
	 * 评论列表拉新动作返回，处理数据，并加到现有列表前端
	 */
	private WebUtil.WebCommListener commentListListenerUp = new WebUtil.WebCommListener() {

		@Override
		public boolean onError(String status, String info, DialogFragment loader) {
			// The pull indicator is ended on failure as well, so the list does not keep showing
			// its refreshing header.
			commentList.onRefreshComplete();
			return false;
		}

		@Override
		public void onSucess(String rs, DialogFragment loader) {
			commentList.onRefreshComplete();
			processResult(rs, LoadType_Up);
		}
	};

	/**
	 * 评论列表加载更多动作返回，处理数据，并加到现有列表后端
	 */
	private WebUtil.WebCommListener commentListListenerDown = new WebUtil.WebCommListener() {

		@Override
		public boolean onError(String status, String info, DialogFragment loader) {
			commentList.onRefreshComplete();
			return false;
		}

		@Override
		public void onSucess(String rs, DialogFragment loader) {
			commentList.onRefreshComplete();
			// Older comments go to the tail of the list.
			processResult(rs, LoadType_Down);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_taskcomments);

		mContext = this;
		mQueue = Volley.newRequestQueue(mContext);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey(Key_TaskId)) {
				taskId = b.getString(Key_TaskId);
			}

			if (b.containsKey(Key_TeamId)) {
				teamId = b.getString(Key_TeamId);
			}

			if (b.containsKey(Key_OpenMode)) {
				mode = b.getInt(Key_OpenMode);
			}
		}

		// The list must exist before init, because init hands it to the adapter and starts the
		// first load.
		commentsData = new ArrayList<JSONObject>();
		init();
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			// Stopping the queue halts its dispatchers, so no queued request runs after the screen
			// is gone.
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void init() {
		setWinTitle(R.string.ez_task_comments_wintitle);

		etComment = (EditText) findViewById(R.id.et_comment);

		if (mode == OpenMode_ViewComment) {
			// The title is made focusable, including in touch mode, so that requestFocus can pull
			// focus away from the input box when the screen is only for viewing.
			TextView tvTitle = (TextView) findViewById(R.id.wintitle);
			tvTitle.setFocusable(true);
			tvTitle.setFocusableInTouchMode(true);
			tvTitle.requestFocus();
		} else {
			etComment.requestFocus();
		}

		// The filter is given a limit of 500 characters and a tip message formatted with that same
		// number.
		InputFilter lengthFilter = new MyInputLengthFilter(this, //
				getString(R.string.tip_task_comment_max_length, //
						500),
				500);
		etComment.setFilters(new InputFilter[] { lengthFilter });
		etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the IME send action or a hardware Enter key posts the comment; event is
				// null for plain IME actions, which is why it is checked before use.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String comment = v.getText().toString().trim();
					if (!TextUtils.isEmpty(comment)) {
						sendComment(comment);
					} else {
						Toast.makeText(mContext, R.string.tip_comment_empty_please_input, Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		});

		etComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 去掉末尾的换行符
				try {
					// Removes trailing newlines one at a time, so "ok" followed by two newlines
					// becomes "ok"; the loop stops at empty text or at a last character that is
					// not a newline.
					while (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equals("\n")) {
						s.replace(s.length() - 1, s.length(), "");
					}
				} catch (Exception e) {
				}
			}
		});

		commentList = (PullToRefreshListView) findViewById(R.id.list);
		// Scrolling during a refresh stays allowed, and both ends can be pulled: the start loads
		// newer comments and the end loads older ones.
		commentList.setScrollingWhileRefreshingEnabled(true);
		commentList.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);

		// Set a listener to be invoked when the list should be refreshed.
		commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					loadComment(LoadType_Up);
				} else {
					loadComment(LoadType_Down);
				}
			}
		});

		adapter = new AdapterTaskComments(mContext, R.layout.ez_at_task_commentitem, commentsData, teamId);
		commentList.getRefreshableView().setAdapter(adapter);
		// Until a result arrives, the empty view shows a loading text; processResult swaps in the
		// no-comments message if the list is still empty afterwards.
		commentList.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) findViewById(R.id.emptyview), null,
				getString(R.string.loading)));

		ibtSend = (ImageButton) findViewById(R.id.ibt_send);
		ibtSend.setOnClickListener(onSendClick);

		// The first load is an up load, and it sends comment_id 0 because the list is still empty.
		loadComment(LoadType_Up);
	}

	/**
	 * 发给服务器
	 */
	private void sendComment(String comment) {
		try {
			// The keyboard is hidden first; any failure there is ignored, so the send still goes
			// ahead.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
		} catch (Exception e) {
		}

		if (!WebUtil.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, R.string.net_not_find_please_set, Toast.LENGTH_LONG).show();
		} else {
			Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
			// 要这个任务
			params.put("task_id", taskId);
			// 在这个空间
			params.put("team_id", teamId);
			// 说这些话
			params.put("comment", comment);
			// 往上一条前面插
			if (commentsData.size() > 0) {
				// The request is anchored on the newest shown comment; when nothing is shown yet,
				// 0 is sent instead.
				params.put("comment_id", commentsData.get(0).optString("id"));
			} else {
				params.put("comment_id", "0");
			}

			// A new WebUtil is built for each call, all sharing mQueue; the reply goes to
			// commentSendListener.
			WebUtil webUtil = new WebUtil(mContext, mQueue);
			webUtil.setMethod(Request.Method.POST)//
					.setLoader(null)//
					.setUrl("https://www.tasks-app.example/api/v6/comment/create")//
					.setWebCommListener(commentSendListener)//
					.setParams(params)//
					.startNetComm();
		}
	}

	/**
	 * 对拉回来的数据进行处理
	 * 
	 * @param rs
	 *            从服务器返回的数据
	 * @param type
	 *            加载模式，是上拉新还是下拉旧
	 */
	private void processResult(String rs, String type) {
		try {
			// A parse failure, including a missing data array, is swallowed before anything is
			// added, so the list is left unchanged.
			JSONObject jData = new JSONObject(rs);
			JSONArray jsonArr = jData.optJSONArray("data");
			boolean isHead = false;
			if (type.equals(LoadType_Up)) {
				isHead = true;
			}

			// For up, items are taken from last to first and each is inserted at 0, so the array
			// order survives at the head. For example, [A,B,C] on top of [D] gives C,D, then
			// B,C,D, then A,B,C,D. For down, items are appended in order.
			for (int i = 0; i < jsonArr.length(); i++) {
				if (isHead) {
					commentsData.add(0, jsonArr.getJSONObject(jsonArr.length() - 1 - i));
				} else {
					commentsData.add(jsonArr.getJSONObject(i));
				}
			}
			adapter.notifyDataSetChanged();
			// Only a list that is still empty after processing replaces the loading view with the
			// no-comments message.
			if (commentsData.size() == 0) {
				commentList.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) findViewById(R.id.emptyview),
						R.string.tip_comment_list_empty_main, R.string.tip_comment_list_empty_sub));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 向服务器提交获取评论的请求，type为上拉刷新，根据请求的id向前增加评论。type为下拉增加，根据加载的指定id发送请求加载
	 * 
	 * @param type
	 *            加载模式
	 */
	private void loadComment(String type) {
		for (int i = 0; i < commentsData.size(); i++) {
			Log.d("ICY", "the comment is:" + i + "," + commentsData.get(i));
		}

		// When offline, only the pull indicator is reset and no request is made.
		if (!WebUtil.isNetworkConnected(mContext)) {
			commentList.onRefreshComplete();
		} else {
			Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
			// 要这个任务
			params.put("task_id", taskId);
			// 在这个空间
			params.put("team_id", teamId);
			// 加载多少条
			params.put("page_size", "10");
			// 加载类型
			params.put("type", type);

			// Up anchors on the first (newest) id and down on the last (oldest) id.
			if (type.equals(LoadType_Up)) {
				// 加载新评论，往上一条前面插
				if (commentsData.size() > 0) {
					params.put("comment_id", commentsData.get(0).optString("id"));
				} else {
					params.put("comment_id", "0");
				}
			} else {
				// 加载后面旧评论，往后一条后面插
				if (commentsData.size() > 0) {
					params.put("comment_id", commentsData.get(commentsData.size() - 1).optString("id"));
				} else {
					// 还没有评论时，等同拉新
					params.put("type", LoadType_Up);
					// With nothing loaded, a down request is sent as up from 0. The down listener
					// still handles the reply and appends, which for an empty list gives the same
					// order as prepending.
					params.put("comment_id", "0");
				}
			}

			WebUtil webUtil = new WebUtil(mContext, mQueue);
			webUtil.setMethod(Request.Method.POST)//
					.setLoader(null)//
					.setUrl("https://www.tasks-app.example/api/v6/comment/list")//
					.setParams(params);

			// The listener follows the requested type, not the possibly rewritten type parameter,
			// so results land at the end that was pulled.
			if (type.equals(LoadType_Up)) {
				webUtil.setWebCommListener(commentListListenerUp);
			} else {
				webUtil.setWebCommListener(commentListListenerDown);
			}

			webUtil.startNetComm();
		}
	}
}
