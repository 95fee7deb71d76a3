package net.renretix.olddatatrans;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import net.renretix.fdtodolist.util.WebUtil;

public class HttpHelper {
	private static final int Timeout = 15000;

	public static boolean isNetworkConnected(Context context) {
		return WebUtil.isNetworkConnected(context);
	}

	/**
	 * Posts the parameters as a form body (every caller sets Key_ConnectType_Post) to the URL as
	 * WebUtil's setting turns it, and returns the answer's text.
	 *
	 * @throws IOException when there is no answer or its HTTP status is not 200
	 */
	static String request(HttpData hd) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : hd.params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(WebUtil.getServiceUrl(hd.Url)).openConnection();
		try {
			conn.setConnectTimeout(Timeout);
			conn.setReadTimeout(Timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("http " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				bo.write(b, 0, n);
			}
			in.close();
			return new String(bo.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
