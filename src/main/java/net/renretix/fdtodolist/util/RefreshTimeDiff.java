/*
 * Each refreshTime call starts its own thread. The thread reads the whole response body, parses it
 * as JSON and stores the difference only when the status is success and a time is present. Any
 * failure is logged and leaves the stored value as it was.
 */
package net.renretix.fdtodolist.util;

import android.util.Log;

import cn.fenvefen.xsqlite.data.DUserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.renretix.fdtodolist.common.ApiUrl;
import net.renretix.fdtodolist.common.StatusWeb;

import org.json.JSONObject;

/**
 * Asks the service for its time (time.php) and keeps the offset from the device's clock, in
 * seconds (server minus device), as "time_diff" in DUserInfo.
 */
public class RefreshTimeDiff {

	private static final String Key_TimeDiff = "time_diff";

	public void refreshTime() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					long before = System.currentTimeMillis();
					conn = (HttpURLConnection) new URL(WebUtil.getServiceUrl(ApiUrl.ServerTime)).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					byte[] b = new byte[1024];
					int n;
					while ((n = in.read(b)) > 0) {
						bo.write(b, 0, n);
					}
					in.close();
					JSONObject json = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
					if (StatusWeb.Success.equals(json.optString("status")) && json.has("time")) {
						// Takes the midpoint of the request in milliseconds, halving and dividing
						// by 1000 in one step. Before 1000000 and after 1002000 give 1001 s, and a
						// server time of 1011 then stores 10.
						long local = (before + System.currentTimeMillis()) / 2000;
						DUserInfo.getInstance().set(Key_TimeDiff, json.optLong("time") - local);
					}
				} catch (Exception e) {
					Log.d("ICY", "refresh time error:" + e.toString());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
