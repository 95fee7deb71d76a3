/*
 * Edits one team text field chosen by contentKey in a single-line screen and sends the new value
 * to the server. newInstance packs the team id, field key, current value and title into the
 * arguments, and initUI unpacks them to fill the title and input. The OK button runs submitEdit,
 * which checks the input and then posts the change. On success, submitEditListener copies the
 * returned team fields into the local MTeam row and closes the container through actionListener.
 */
package net.renretix.fdtodolist.space;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MTeam;

import com.android.volley.Request;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.fdtodolist.common.MyInputLengthFilter;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;

import org.json.JSONObject;

/**
 * 单行直接编辑的内容
 */
public class FgSpaceDetailSingleTvItem extends FgSpaceDetail {
	/**
	 * These key strings equal the literal keys that newInstance writes and initUI reads; the team
	 * id uses the separate key "id".
	 */
	public final static String Key_Title = "title";// 输入框提示内容
	public final static String Key_Content = "content";// 输入框内容
	public final static String Key_ContentKey = "content_key";// 修改内容时的字段

	private EditText etContent;

	/** 小组存储数据库实例 */
	private MTeam mTeam;

	/**
	 * Filled from the arguments in initUI; content keeps the original value so submitEdit can skip
	 * a request when nothing changed.
	 */
	private String spaceId = null, contentKey = null;
	private String content = null, title = null;

	/**
	 * spaceId is sent as team_id and also used as the local row id; contentKey becomes the JSON
	 * field name in the update.
	 */
	public static FgSpaceDetailSingleTvItem newInstance(String spaceId, String contentKey, String content, String title) {
		FgSpaceDetailSingleTvItem f = new FgSpaceDetailSingleTvItem();

		Bundle args = new Bundle();
		args.putString("id", spaceId);
		args.putString("title", title);
		args.putString("content", content);
		args.putString("content_key", contentKey);
		f.setArguments(args);
		return f;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_space_detail_singletv_item, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 统计页面
		String pageTag = "Group_Name_Intro_Notice";
		// An empty, null or unlisted contentKey keeps the default page tag.
		if (!TextUtils.isEmpty(contentKey)) {
			if (contentKey.equals("name")) {
				pageTag = "GroupNameEdit";
			} else if (contentKey.equals("notice")) {
				pageTag = "GroupIntroEdit";
			} else if (contentKey.equals("intro")) {
				pageTag = "GroupNoticeEdit";
			}
		}
		MobclickAgent.onPageStart(pageTag);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 统计页面，与onResume中的页面名称保持一致
		String pageTag = "Group_Name_Intro_Notice";
		if (!TextUtils.isEmpty(contentKey)) {
			if (contentKey.equals("name")) {
				pageTag = "GroupNameEdit";
			} else if (contentKey.equals("notice")) {
				pageTag = "GroupIntroEdit";
			} else if (contentKey.equals("intro")) {
				pageTag = "GroupNoticeEdit";
			}
		}
		MobclickAgent.onPageEnd(pageTag);
	}

	@Override
	protected void initUI() {
		super.initUI();

		// Created here and written later by submitEditListener after a successful request.
		mTeam = new MTeam();

		// 获取传递过来的内容
		Bundle data = getArguments();
		// Each value is read back from the same key newInstance stored it under.
		if (data != null) {
			spaceId = data.getString("id");
			title = data.getString("title");
			content = data.getString("content");
			contentKey = data.getString("content_key");
		}
		TextView tvTitle = (TextView) getView().findViewById(R.id.title);
		tvTitle.setFocusable(true);
		tvTitle.setFocusableInTouchMode(true);
		tvTitle.requestFocus();
		tvTitle.setText(title);

		etContent = (EditText) getView().findViewById(R.id.et_content);
		etContent.setHint(String.format(getString(R.string.please_input_the_content), title));
		etContent.setText(content);
		// Only the "name" key gets the 100-character limit; every other key gets 500. setFilters
		// replaces any filters the layout declared.
		if (contentKey.equals("name")) {
			// 名字的输入长度限制
			InputFilter lengthFilter = new MyInputLengthFilter(getActivity(), getString(R.string.tip_space_name_max_length, 100), 100);
			etContent.setFilters(new InputFilter[] { lengthFilter });
		} else {
			// 简介、公告的输入长度的限制
			InputFilter lengthFilter = new MyInputLengthFilter(getActivity(), getString(R.string.tip_space_intro_notice_max_length, 500), 500);
			etContent.setFilters(new InputFilter[] { lengthFilter });
		}

		// ok按钮点击事件
		ImageButton ibtOk = (ImageButton) getView().findViewById(R.id.ok);
		ibtOk.setOnClickListener(onbtOkClick);

	}

	private View.OnClickListener onbtOkClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 提交编辑的内容
			submitEdit();
		}
	};

	/**
	 * 提交编辑内容
	 */
	private void submitEdit() {
		// Input that is only whitespace counts as empty and shows the same prompt as the hint.
		if (etContent.getText().toString().trim().length() == 0) {
			Toast.makeText(mContext, String.format(getString(R.string.please_input_the_content), title), Toast.LENGTH_LONG).show();
			return;
		}
		// The comparison is made after trimming, so "abc " against an original "abc" counts as
		// unchanged and closes without a request.
		if (etContent.getText().toString().trim().equals(content)) {// 值没改变，不修改
			if (actionListener != null) {
				actionListener.finishContainer();
			}
			return;
		}
		// 检测网络
		if (!WebUtil.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, R.string.net_not_find_please_set, Toast.LENGTH_LONG).show();
			return;
		}
		// The loader shown here is handed to WebUtil and dismissed in onSucess.
		showLoader(R.string.net_wait);

		// 发送数据到服务器
		Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
		params.put("team_id", spaceId);
		// The request is sent as a POST that carries a _method field naming PUT.
		params.put("_method", "PUT");
		JSONObject data = new JSONObject();
		try {
			// _data carries only the edited field; e.g. contentKey "notice" and input " hi " give
			// {"notice":"hi"}. A JSON error is ignored and leaves the field out.
			data.put(contentKey, etContent.getText().toString().trim());
		} catch (Exception e) {
		}
		params.put("_data", data.toString());

		// 同步 上传
		WebUtil webUtil = new WebUtil(mContext, mQueue);
		webUtil.setMethod(Request.Method.POST).setLoader(loaderDialog).setUrl("https://www.app-server.example/api/v6/team/base").setWebCommListener(submitEditListener).setParams(params).startNetComm();
	}

	/**
	 * 提交请求的回调函数
	 */
	private WebUtil.WebCommListener submitEditListener = new WebUtil.WebCommListener() {

		@Override
		public void onSucess(String msg, DialogFragment loader) {

			dismissLoader();
			Toast.makeText(mContext, R.string.modify_sucess, Toast.LENGTH_LONG).show();
			try {
				// The response's data object supplies every team column kept locally, so the row
				// takes the server's values and not just the edited field. optString yields an
				// empty string for absent keys. If parsing throws, the local update is skipped.
				JSONObject json = new JSONObject(msg);
				json = json.optJSONObject("data");
				mTeam.setData("name", json.optString("name"))
				.setData("icon", json.optString("icon"))
				.setData("intro", json.optString("intro"))
				.setData("notice", json.optString("notice"))
				.setData("type", json.optString("type"))
				.setData("total_size", json.optString("total_size"))
				.setData("real_size", json.optString("real_size"))
				.setData("user_id", json.optString("user_id"))
				.setData("status", json.optString("status"));
				// The update is limited to the row whose id equals spaceId.
				Condition c = new Condition();
				c.rawAdd("id", spaceId);
				mTeam.update(c);
			} catch (Exception e) {
			}
			// The screen closes after a successful request even if the local update was skipped.
			if (actionListener != null) {
				actionListener.finishContainer();
			}
		}

		@Override
		public boolean onError(String errorType, String message, DialogFragment loader) {
			return false;
		}
	};
}
