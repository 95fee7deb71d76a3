/*
 * Edits one account item chosen by the button id given to newInstance. initUI reads the id: the
 * change-password id shows three password fields, and the others show one text field and set
 * contentKey to "email", "nickname" or "intro", or leave it null for find-password. The ok button
 * dispatches on those same values to changePw, submitEdit or sendFindPwMail. The first two send
 * through putUserBase to ApiUrl.UserInfo, and the last posts to ApiUrl.FindPw. A loader dialog
 * shows during each request, and each success handler closes the window through finishContainer.
 */
package net.renretix.fdtodolist.account;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.common.ApiUrl;
import net.renretix.fdtodolist.common.StatusWeb;
import net.renretix.fdtodolist.common.WebTools;
import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.util.LogRegiHelper;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;

import org.json.JSONObject;

/**
 * AcAccountFgContainer里的一项编辑：找回密码发送邮件（user/mail），修改邮箱、昵称、简介
 * （user/base PUT，结果写回DUserInfo），修改密码（user/base PUT，原密码和新密码）。
 */
public class FgAccountItemEdit extends Fragment {
	private static final String Key_FgTypeTag = "fgtypetag";

	private int fgTypeTag;
	/** 修改的字段，找回密码和修改密码时为null */
	private String contentKey = null;
	/**
	 * Value shown at start; submitEdit compares the trimmed input with it to skip a request when
	 * nothing changed.
	 */
	private String content = "";

	private EditText etContent, etPwOld, etPwNew, etPwNew2;
	private RequestQueue mQueue;
	private FgLoaderDialog loaderDialog;

	public static FgAccountItemEdit newInstance(int fgTypeTag) {
		FgAccountItemEdit fg = new FgAccountItemEdit();
		Bundle b = new Bundle();
		b.putInt(Key_FgTypeTag, fgTypeTag);
		fg.setArguments(b);
		return fg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_account_item_edit, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// One queue per view, created here and stopped in onDestroyView.
		mQueue = Volley.newRequestQueue(getActivity());
		fgTypeTag = getArguments().getInt(Key_FgTypeTag);
		initUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AccountItemEdit");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AccountItemEdit");
	}

	@Override
	public void onDestroyView() {
		if (mQueue != null)
			mQueue.stop();
		super.onDestroyView();
	}

	private void initUI() {
		View v = getView();
		ImageButton ibtBack = (ImageButton) v.findViewById(R.id.back);
		ibtBack.setOnClickListener(onBtClick);
		ImageButton ibtOk = (ImageButton) v.findViewById(R.id.ok);
		ibtOk.setOnClickListener(onBtClick);

		TextView tvTitle = (TextView) v.findViewById(R.id.title);
		TextView tvTip = (TextView) v.findViewById(R.id.tv_tip);
		etContent = (EditText) v.findViewById(R.id.et_content);
		etPwOld = (EditText) v.findViewById(R.id.et_pw_old);
		etPwNew = (EditText) v.findViewById(R.id.et_pw_new);
		etPwNew2 = (EditText) v.findViewById(R.id.et_pw_new2);

		DUserInfo userInfo = DUserInfo.getInstance();
		int titleRes;
		// Change password hides the single text field and the tip and keeps the three password
		// fields; every other id hides the password fields instead.
		if (fgTypeTag == R.id.lbt_changepw) {
			titleRes = R.string.account_detail_label_changepw;
			etContent.setVisibility(View.GONE);
			tvTip.setVisibility(View.GONE);
		} else {
			etPwOld.setVisibility(View.GONE);
			etPwNew.setVisibility(View.GONE);
			etPwNew2.setVisibility(View.GONE);
			if (fgTypeTag == R.id.lbt_email) {
				titleRes = R.string.account_detail_label_email;
				contentKey = "email";
				content = userInfo.getAsStr(DUserInfo.EMAIL);
			} else if (fgTypeTag == R.id.lbt_nick) {
				titleRes = R.string.account_detail_label_nick;
				contentKey = "nickname";
				content = userInfo.getAsStr(DUserInfo.NICKNAME);
			} else if (fgTypeTag == R.id.lbt_intro) {
				titleRes = R.string.account_detail_label_intro;
				contentKey = "intro";
				content = userInfo.getAsStr(DUserInfo.INTRO);
			} else {
				// 找回密码：已记住的邮箱先填上
				titleRes = R.string.wintitle_findpw;
				content = userInfo.getAsStr(DUserInfo.EMAIL);
			}
			// A null stored value becomes an empty string, so the field and the equals check in
			// submitEdit get text rather than null.
			if (content == null)
				content = "";
			// The tip shows only in find-password mode, the one field mode without a key.
			if (contentKey == null)
				tvTip.setText(R.string.tip_findpw_intro);
			else
				tvTip.setVisibility(View.GONE);
			// The hint is built from the field's own title, so each mode asks for its own item.
			etContent.setHint(getString(R.string.please_input_the_content, getString(titleRes)));
			etContent.setText(content);
		}
		tvTitle.setText(titleRes);
	}

	private View.OnClickListener onBtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.back) {
				finishContainer();
			} else if (v.getId() == R.id.ok) {
				// The change-password id also leaves contentKey null, so it must be tested before
				// the null check that stands for find password.
				if (fgTypeTag == R.id.lbt_changepw)
					changePw();
				else if (contentKey == null)
					sendFindPwMail();
				else
					submitEdit();
			}
		}
	};

	private void finishContainer() {
		// Inside the container the animated finish is used; in any other activity a plain finish;
		// with no activity nothing happens.
		if (getActivity() instanceof AcAccountFgContainer)
			((AcAccountFgContainer) getActivity()).finishContainer();
		else if (getActivity() != null)
			getActivity().finish();
	}

	private void showLoader() {
		// Kept in a field so that the request built right after can hand the same dialog to
		// WebUtil through setLoader.
		loaderDialog = FgLoaderDialog.newInstance(getString(R.string.net_wait));
		loaderDialog.show(getChildFragmentManager(), "dialog");
	}

	/**
	 * Callers check this before showLoader, so without a network only the toast appears and no
	 * dialog is left open.
	 */
	private boolean checkNet() {
		if (!WebUtil.isNetworkConnected(getActivity())) {
			Toast.makeText(getActivity(), R.string.net_not_find_please_set, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * 找回密码：把重置密码的邮件发到输入的邮箱
	 */
	private void sendFindPwMail() {
		String email = etContent.getText().toString().trim();
		// The address is trimmed first, so surrounding spaces do not make it invalid.
		if (!WebTools.validateEmail(email)) {
			Toast.makeText(getActivity(), R.string.tip_email_invalidate, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!checkNet())
			return;
		showLoader();
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		new WebUtil(getActivity(), mQueue).setMethod(Request.Method.POST).setLoader(loaderDialog)
				.setUrl(ApiUrl.FindPw).setWebCommListener(onFindPwResult).setParams(params).startNetComm();
	}

	private WebUtil.WebCommListener onFindPwResult = new WebUtil.WebCommListener() {
		@Override
		public void onSucess(String response, DialogFragment loader) {
			if (loader != null)
				loader.dismiss();
			Toast.makeText(getActivity(), R.string.tip_findpw_mail_sent, Toast.LENGTH_LONG).show();
			finishContainer();
		}

		@Override
		public boolean onError(String status, String response, DialogFragment loader) {
			// Only the not-registered status is handled here: the dialog is dismissed, a toast is
			// shown, and true is returned. Any other status returns false.
			if (StatusWeb.FindPwEmailNotRegistered.equals(status)) {
				if (loader != null)
					loader.dismiss();
				Toast.makeText(getActivity(), R.string.tip_findpw_email_not_registered, Toast.LENGTH_LONG).show();
				return true;
			}
			return false;
		}
	};

	/**
	 * 修改邮箱、昵称或简介；值没有改变时直接关闭
	 */
	private void submitEdit() {
		String text = etContent.getText().toString().trim();
		// Example: a stored nickname "Tom" and the input "  Tom " are equal after the trim, so the
		// window closes without a request.
		if (text.equals(content)) {
			finishContainer();
			return;
		}
		// An email must validate and a nickname must not be empty; an intro may be saved empty.
		if (contentKey.equals("email") && !WebTools.validateEmail(text)) {
			Toast.makeText(getActivity(), R.string.tip_email_invalidate, Toast.LENGTH_SHORT).show();
			return;
		}
		if (contentKey.equals("nickname") && TextUtils.isEmpty(text)) {
			Toast.makeText(getActivity(), getString(R.string.please_input_the_content,
					getString(R.string.account_detail_label_nick)), Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject data = new JSONObject();
		// JSONObject.put declares the checked JSONException, hence the try.
		try {
			data.put(contentKey, text);
		} catch (Exception e) {
		}
		putUserBase(data);
	}

	/**
	 * 修改密码：原密码、新密码（至少6位）和重复的新密码
	 */
	private void changePw() {
		String oldPw = etPwOld.getText().toString();
		String newPw = etPwNew.getText().toString();
		// The old password is not trimmed, so spaces count toward it.
		if (oldPw.length() == 0) {
			Toast.makeText(getActivity(), R.string.tip_input_old_pw, Toast.LENGTH_SHORT).show();
			return;
		}
		// Example: "abc12" has length 5 and is refused; "abc123" passes.
		if (newPw.length() < 6) {
			Toast.makeText(getActivity(), R.string.pw_tooshort, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!newPw.equals(etPwNew2.getText().toString())) {
			Toast.makeText(getActivity(), R.string.tip_pw_inconsistent, Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("old_password", oldPw);
			data.put("password", newPw);
		} catch (Exception e) {
		}
		putUserBase(data);
	}

	private void putUserBase(JSONObject data) {
		if (!checkNet())
			return;
		showLoader();
		Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
		// Sent as a POST that carries _method=PUT, with the changed fields as one JSON string in
		// _data next to the authority params from UserInfoUtil.
		params.put("_method", "PUT");
		params.put("_data", data.toString());
		new WebUtil(getActivity(), mQueue).setMethod(Request.Method.POST).setLoader(loaderDialog)
				.setUrl(ApiUrl.UserInfo).setWebCommListener(onEditResult).setParams(params).startNetComm();
	}

	private WebUtil.WebCommListener onEditResult = new WebUtil.WebCommListener() {
		@Override
		public void onSucess(String response, DialogFragment loader) {
			if (loader != null)
				loader.dismiss();
			// Any failure while storing the result is swallowed, so the success toast and the
			// closing still happen.
			try {
				// 用户信息写回本地，空间信息不动
				LogRegiHelper.processResult(response, false, true);
				// After a password change the new password is stored locally too, read again from
				// etPwNew.
				if (fgTypeTag == R.id.lbt_changepw)
					DUserInfo.getInstance().set(DUserInfo.PASSWORD, etPwNew.getText().toString());
			} catch (Exception e) {
			}
			Toast.makeText(getActivity(), R.string.modify_sucess, Toast.LENGTH_SHORT).show();
			finishContainer();
		}

		@Override
		public boolean onError(String status, String response, DialogFragment loader) {
			// Only an address already in use is handled here; every other status returns false.
			if (StatusWeb.EmailExist.equals(status)) {
				if (loader != null)
					loader.dismiss();
				Toast.makeText(getActivity(), R.string.email_exist_already, Toast.LENGTH_LONG).show();
				return true;
			}
			return false;
		}
	};
}
