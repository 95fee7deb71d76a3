package net.renretix.fdtodolist.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

/**
 * Device id, device description and manifest meta-data, for login and the push service.
 */
public class DeviceUtil {

	private static final String Pref_Name = "device";
	private static final String Pref_DevId = "dev_id";

	/**
	 * The id this install sends as dev_id. It is made once, from ANDROID_ID when there is one or
	 * else a random UUID, and kept in preferences, so every later call returns the same text.
	 */
	public static String getInitDevId(Context context) {
		SharedPreferences sp = context.getSharedPreferences(Pref_Name, Context.MODE_PRIVATE);
		String devId = sp.getString(Pref_DevId, null);
		if (TextUtils.isEmpty(devId)) {
			String androidId = null;
			try {
				androidId = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
			}
			if (!TextUtils.isEmpty(androidId)) {
				devId = androidId;
			} else {
				devId = UUID.randomUUID().toString().replace("-", "");
			}
			sp.edit().putString(Pref_DevId, devId).commit();
		}
		return devId;
	}

	/**
	 * The device as JSON: brand, model, OS version and API level, app version, language.
	 */
	public static JSONObject getDevInfo(Context context) {
		JSONObject info = new JSONObject();
		try {
			info.put("dev_brand", Build.BRAND);
			info.put("dev_model", Build.MODEL);
			info.put("os", "android");
			info.put("os_version", Build.VERSION.RELEASE);
			info.put("sdk_int", Build.VERSION.SDK_INT);
			info.put("language", Locale.getDefault().toString());
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				info.put("app_version", pi.versionName);
				info.put("app_version_code", pi.versionCode);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			Log.e("ICY", "getDevInfo error:" + e.toString());
		}
		return info;
	}

	/**
	 * The application's meta-data value under this name in the manifest, or null.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		String value = null;
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				value = ai.metaData.getString(metaKey);
			}
		} catch (Exception e) {
			Log.e("ICY", "getMetaValue error:" + e.toString());
		}
		return value;
	}
}
