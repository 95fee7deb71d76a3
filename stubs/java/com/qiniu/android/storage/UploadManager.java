// Stand-in for Qiniu's upload client com.qiniu.android.storage.UploadManager (Qiniu's storage is a
// server that can't be had here). put sends the bytes in the shape of Qiniu's base64 upload: a POST
// of the base64 text to <upload host>/putb64/<size>/key/<URL-safe base64 of the key>, with the
// header "Authorization: UpToken <token>". The upload host goes through the service setting
// (WebUtil.ServiceBaseKey), as the app's own URLs do: set, the web service stand-in takes the
// upload and keeps the bytes under the key; unset, Qiniu's host stays as written.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.qiniu.android.http.ResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.renretix.fdtodolist.util.WebUtil;

import org.json.JSONObject;

public final class UploadManager {

	private static final String UP_HOST = "http://upload.qiniu.com";

	public void put(final byte[] data, final String key, final String token, final UpCompletionHandler handler,
			UploadOptions options) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResponseInfo info;
				JSONObject response = null;
				try {
					String url = WebUtil.getServiceUrl(UP_HOST) + "/putb64/" + data.length + "/key/"
							+ Base64.encodeToString(key.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Authorization", "UpToken " + token);
					c.setRequestProperty("Content-Type", "application/octet-stream");
					OutputStream out = c.getOutputStream();
					out.write(Base64.encode(data, Base64.NO_WRAP));
					out.close();
					int status = c.getResponseCode();
					String body = read(status < 400 ? c.getInputStream() : c.getErrorStream());
					if (status == 200) {
						response = new JSONObject(body);
						info = new ResponseInfo(status, null);
					} else {
						info = new ResponseInfo(status, body);
					}
					c.disconnect();
				} catch (Exception e) {
					info = new ResponseInfo(-1, e.toString());
				}
				final ResponseInfo done = info;
				final JSONObject answer = response;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.complete(key, done, answer);
					}
				});
			}
		}).start();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				bo.write(b, 0, n);
			}
			in.close();
		}
		return bo.toString("UTF-8");
	}
}
