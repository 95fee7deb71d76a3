package net.renretix.fdtodolist.common;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class WebTools {

	private static final Pattern Email_Pattern = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/**
	 * True for a plain address such as name@host.com; false for null, empty text or anything
	 * else.
	 */
	public static boolean validateEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			return false;
		}
		return Email_Pattern.matcher(email.trim()).matches();
	}
}
