/*
 * Posts the request on the main looper after the given delay; every call posts its own, so calls
 * are not merged. compare reads the installed versionCode and parses the answer. It then either
 * reports the app as current (mode 2 only) or builds the dialog, whose buttons act through the url
 * and the listener given to setForceQuitListener.
 */
package net.renretix.fdtodolist.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.common.ApiUrl;

import org.json.JSONObject;

/**
 * Compares the version text on the site (intro/v.txt: JSON with version_code, version_name,
 * force, intro and url) with the app's versionCode. A newer version is offered in a dialog whose
 * button opens the url; when the update is forced, declining it quits through ForceUpdateQuit.
 * Mode 1 is the check at start, silent when there is nothing new; mode 2 is the user's check,
 * which also says when the app is up to date.
 */
public class SoftUpdateHelper {

	public interface ForceUpdateQuit {
		void quitAppWithOutUpdate();
	}

	private Context mContext;
	private ForceUpdateQuit forceQuitListener;
	/**
	 * Static, so all instances share one queue, created from the application context on the first
	 * request.
	 */
	private static RequestQueue sRequestQueue;

	public SoftUpdateHelper(Context context) {
		mContext = context;
	}

	public void setForceQuitListener(ForceUpdateQuit listener) {
		forceQuitListener = listener;
	}

	public void checkUpdate(int mode) {
		checkUpdate(mode, 0);
	}

	public void checkUpdate(final int mode, int delayMs) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				request(mode);
			}
		}, delayMs);
	}

	private void request(final int mode) {
		StringRequest request = new StringRequest(Request.Method.GET, WebUtil.getServiceUrl(ApiUrl.SoftVersionInfo),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						compare(mode, response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors are reported only for mode 2; the start check fails
						// silently.
						if (mode == 2) {
							Toast.makeText(mContext, R.string.web_net_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
		// Caching is off, so every check reads the version text as it is now.
		request.setShouldCache(false);
		if (sRequestQueue == null) {
			sRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
		}
		sRequestQueue.add(request);
	}

	private void compare(int mode, String versionText) {
		int current = 0;
		try {
			// If the package info cannot be read, current stays 0 and any positive version_code
			// counts as newer.
			current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		JSONObject version;
		try {
			version = new JSONObject(versionText.trim());
		} catch (Exception e) {
			// Unreadable version text ends the check silently in both modes.
			return;
		}
		// An equal code counts as current: version_code 11 against an installed 11 shows nothing
		// new, while 12 shows the dialog.
		if (version.optInt("version_code") <= current) {
			if (mode == 2) {
				Toast.makeText(mContext, R.string.web_update_newest, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// A finishing activity gets no dialog; a non-activity context goes on to the builder.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		final boolean force = version.optInt("force") == 1;
		final String url = version.optString("url");
		try {
			// A forced update makes the dialog non-cancelable, so back cannot dismiss it and only
			// the buttons close it. Any failure while building or showing it is dropped.
			new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.web_update_title, version.optString("version_name")))
					.setMessage(version.optString("intro")).setCancelable(!force)
					.setPositiveButton(R.string.web_update_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With an empty url the button only closes the dialog; a url that no
							// activity can open is ignored.
							if (!TextUtils.isEmpty(url)) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(intent);
								} catch (Exception e) {
								}
							}
						}
					})
					.setNegativeButton(force ? R.string.web_update_quit : R.string.web_update_later,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Declining quits only for a forced update with a listener
									// set; otherwise the button just closes the dialog.
									if (force && forceQuitListener != null) {
										forceQuitListener.quitAppWithOutUpdate();
									}
								}
							}).show();
		} catch (Exception e) {
		}
	}
}
