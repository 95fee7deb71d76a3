/*
 * Turns a task's stored reminder setting into display text. The string overload parses the two
 * stored fields and shows the no-alert text if either fails to parse or is negative. The numeric
 * overload maps preset offsets in seconds to resource strings and formats values beyond three days
 * as a local date and time.
 */
package net.renretix.fdtodolist.common;

import android.content.Context;

import com.zaltedor.ggg.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MyAlert {
	
	public static String getAlertDis(String ct_alert_time, String ct_is_allday,
			Context context) {

	    long alertTime = -1;
	    int isAllday = -1;

	    try {
	        // If the time parses but the all-day flag does not, isAllday stays -1 and the guard
	        // below still rejects the pair.
	        alertTime = Long.parseLong(ct_alert_time);
	        isAllday = Integer.parseInt(ct_is_allday);
	    } catch (Exception e) {

	    }

	    String alertDis = context.getString(R.string.label_alert_no);

	    // For example "300" and "0" pass, and 300 seconds selects the five-minutes-before text.
	    if (alertTime >= 0 && isAllday >= 0) {
	    	alertDis = getAlertDis(alertTime, isAllday, context);
	    }

	    return alertDis;
	}

	/**
	 * 根据参数返回提醒时间文本
	 */
	public static String getAlertDis(long ctAlertTime, int ctIsAllday,
			Context context) {
		String alertTip = "";

		// A time of 0 means on-time only when the all-day flag is 0 and day-of only when it is 1;
		// any other flag, such as 2, falls through to no alert.
		if (ctAlertTime == 0 && ctIsAllday == 0) {
			alertTip = context.getString(R.string.label_alert_ontime);
		} else if (ctAlertTime == 5 * 60) {
			alertTip = context.getString(R.string.label_alert_5min_pre);
		} else if (ctAlertTime == 10 * 60) {
			alertTip = context.getString(R.string.label_alert_10min_pre);
		} else if (ctAlertTime == 15 * 60) {
			alertTip = context.getString(R.string.label_alert_15min_pre);
		} else if (ctAlertTime == 30 * 60) {
			alertTip = context.getString(R.string.label_alert_30min_pre);
		} else if (ctAlertTime == 60 * 60) {
			alertTip = context.getString(R.string.label_alert_60min_pre);
		} else if (ctAlertTime == 0 && ctIsAllday == 1) {
			alertTip = context.getString(R.string.label_alert_9_theday);
		} else if (ctAlertTime == 1440 * 60) {
			alertTip = context.getString(R.string.label_alert_9_1daypre);
		} else if (ctAlertTime == 2880 * 60) {
			alertTip = context.getString(R.string.label_alert_9_2daypre);
		} else if (ctAlertTime == 4320 * 60) {
			alertTip = context.getString(R.string.label_alert_9_3daypre);
		} else if (ctAlertTime > 4320 * 60) {
			// Larger values are an absolute time in seconds
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",
					Locale.getDefault());
			// Values above 259200 seconds (three days) are taken as epoch seconds and multiplied
			// by 1000 to get the milliseconds the formatter expects.
			alertTip = df.format(ctAlertTime * 1000);
		} else {
			// Reached for negative values and for offsets between presets, such as 120 seconds.
			alertTip = context.getString(R.string.label_alert_no);
		}

		return alertTip;
	}
}
