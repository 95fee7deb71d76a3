package net.renretix.fdtodolist.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaltedor.ggg.R;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.common.ApiUrl;
import net.renretix.fdtodolist.common.StatusWeb;

import org.json.JSONObject;

/**
 * One call to the web service through Volley: GET parameters go in the query, POST parameters in
 * the form body. The answer's "status" decides: StatusWeb.Success hands the whole answer to
 * onSucess, any other status (or no answer) goes to onError with the status; when onError
 * returns false the loader is dismissed and StatusWeb's message for the status is shown.
 */
public class WebUtil {

	/**
	 * The setting (a system property) that sends the requests to another server: its value, e.g.
	 * "http://127.0.0.1:8080", replaces the scheme and host of every URL. Unset, the URLs stay as
	 * written.
	 */
	public static final String ServiceBaseKey = "fdtodolist.service.base";

	private Context mContext;
	private RequestQueue mQueue;
	private int method = Request.Method.POST;
	private String url;
	private Map<String, String> params;
	private DialogFragment loader;
	private WebCommListener listener;

	public interface WebCommListener {
		void onSucess(String response, DialogFragment loader);

		/**
		 * @return true when handled here (the loader dismissed by the listener)
		 */
		boolean onError(String status, String response, DialogFragment loader);
	}

	public WebUtil(Context context, RequestQueue queue) {
		mContext = context;
		mQueue = queue;
	}

	public WebUtil setMethod(int method) {
		this.method = method;
		return this;
	}

	public WebUtil setUrl(String url) {
		this.url = url;
		return this;
	}

	public WebUtil setParams(Map<String, String> params) {
		this.params = params;
		return this;
	}

	public WebUtil setLoader(DialogFragment loader) {
		this.loader = loader;
		return this;
	}

	public WebUtil setWebCommListener(WebCommListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * The URL with the scheme and host of the ServiceBaseKey setting, if set.
	 */
	public static String getServiceUrl(String url) {
		String base = System.getProperty(ServiceBaseKey);
		if (TextUtils.isEmpty(base) || url == null) {
			return url;
		}
		return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]+", base.endsWith("/") ? base.substring(0,
				base.length() - 1) : base);
	}

	public static boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public void startNetComm() {
		String target = getServiceUrl(url);
		if (method == Request.Method.GET && params != null && !params.isEmpty()) {
			StringBuilder sb = new StringBuilder(target).append(target.contains("?") ? "&" : "?");
			try {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (e.getValue() != null) {
						sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
					}
				}
			} catch (Exception e) {
			}
			target = sb.substring(0, sb.length() - 1);
		}
		StringRequest request = new StringRequest(method, target, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("ICY", "web error:" + url + "," + error);
				handleError(StatusWeb.ExceptionError, String.valueOf(error));
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> body = new HashMap<String, String>();
				if (params != null) {
					for (Map.Entry<String, String> e : params.entrySet()) {
						if (e.getValue() != null) {
							body.put(e.getKey(), e.getValue());
						}
					}
				}
				return body;
			}
		};
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1));
		mQueue.add(request);
	}

	private void handleResponse(String response) {
		String status;
		try {
			status = new JSONObject(response).optString("status", StatusWeb.ExceptionError);
		} catch (Exception e) {
			status = StatusWeb.ExceptionError;
		}
		if (StatusWeb.Success.equals(status)) {
			if (listener != null) {
				listener.onSucess(response, loader);
			}
		} else {
			if (StatusWeb.LoginExpired.equals(status)) {
				// the token is no longer good: sign in again from the stored account
				new WebUtil(mContext, mQueue).silenceLogin();
			}
			handleError(status, response);
		}
	}

	private void handleError(String status, String response) {
		boolean handled = false;
		if (listener != null) {
			handled = listener.onError(status, response, loader);
		}
		if (!handled) {
			if (loader != null) {
				try {
					loader.dismiss();
				} catch (Exception e) {
				}
			}
			String msg = StatusWeb.ErrorCode.get(status);
			try {
				if (TextUtils.isEmpty(msg)) {
					Toast.makeText(mContext, R.string.web_net_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Signs in again, without any screen, from the stored account (email and password, or the
	 * social account), and keeps the new token.
	 */
	public void silenceLogin() {
		final DUserInfo userInfo = DUserInfo.getInstance();
		if (!userInfo.isLogin()) {
			return;
		}
		Map<String, String> p = new HashMap<String, String>();
		p.put("dev_id", DeviceUtil.getInitDevId(mContext));
		p.put("_data", DeviceUtil.getDevInfo(mContext).toString());
		String target;
		String accountType = userInfo.getAsStr(DUserInfo.LOGIN_ACCOUNT_TYPE);
		if (TextUtils.isEmpty(accountType) || accountType.equals("-1")) {
			if (TextUtils.isEmpty(userInfo.getPassword())) {
				return;
			}
			p.put("email", userInfo.getAsStr(DUserInfo.EMAIL));
			p.put("password", userInfo.getPassword());
			target = ApiUrl.Login;
		} else {
			try {
				JSONObject open = new JSONObject(userInfo.getAsStr(DUserInfo.OPEN_ACCOUNT_INFO));
				p.put("open_type", open.optString("open_type", accountType));
				p.put("open_id", open.optString("open_id"));
				p.put("_openData", String.valueOf(open.optJSONObject("_openData")));
			} catch (Exception e) {
				return;
			}
			target = ApiUrl.UpdateToken;
		}
		new WebUtil(mContext, mQueue).setMethod(Request.Method.POST).setLoader(null).setUrl(target)
				.setParams(p).setWebCommListener(new WebCommListener() {
					@Override
					public void onSucess(String response, DialogFragment loader) {
						try {
							if (new JSONObject(response).optString("user_id").equals(userInfo.getUserIdAsStr())) {
								LogRegiHelper.processResult(response, true, false);
							}
						} catch (Exception e) {
						}
					}

					@Override
					public boolean onError(String status, String response, DialogFragment loader) {
						return true;
					}
				}).startNetComm();
	}
}
