package net.renretix.olddatatrans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the older version's web service: its method, URL and form parameters. The URL is
 * sent through the same setting as WebUtil's (see HttpHelper).
 */
public class HttpData {
	public static final int Key_ConnectType_Post = 1;

	public int ConnectType;
	public String Url;
	final Map<String, String> params = new LinkedHashMap<String, String>();

	public void addParams(String key, String value) {
		params.put(key, value);
	}
}
