package net.renretix.olddatatrans.dbold;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The older version's settings (its SharedPreferences), such as the device id it signed in with
 * and the program password ("entrypw").
 */
public class SiDSetting {
	private static final String Pref_Name = "ezdo_setting";
	private static final String Key_DevId = "dev_id";

	private static SiDSetting instance;

	private SharedPreferences sp;

	public static synchronized SiDSetting getInstance() {
		if (instance == null) {
			instance = new SiDSetting();
		}
		return instance;
	}

	public void init(Context context) {
		sp = context.getApplicationContext().getSharedPreferences(Pref_Name, Context.MODE_PRIVATE);
	}

	/**
	 * The device id, made and kept the first time it is asked for.
	 */
	public String getDevId(Context context) {
		String devId = getStrValue(context, Key_DevId);
		if (devId.equals("")) {
			devId = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(Key_DevId, devId).commit();
		}
		return devId;
	}

	/**
	 * The setting's value, "" when unset.
	 */
	public String getStrValue(Context context, String key) {
		init(context);
		return sp.getString(key, "");
	}
}
