/*
 * Checks that AlertHelper.checkAndSetAlarm schedules an AlarmManager alarm at the task's start
 * minus the alert time, with an intent to CoreService that carries the alert uid. It also checks
 * that a reminder whose time has passed leaves no alarm. The schedule map comes first, then null,
 * then the alert map, and Robolectric's ShadowAlarmManager exposes what was scheduled.
 */
package net.renretix.fdtodolist.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlertHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void setsTheReminderAtStartMinusAlertTimeAndNoneForAPastOne() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Two hours ahead, in seconds, so start minus 600 is still in the future.
		long start = System.currentTimeMillis() / 1000 + 2 * 3600;
		// As CWTaskAlertBar hands it over: 10 minutes before a timed task.
		AlertHelper.checkAndSetAlarm(context, map("start_at", "" + start, "is_all_day", "0", "is_repeat", "0"), null,
				map("alert_time", "600", "rowid", "7", "uid", "alert-1"));

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The trigger is in milliseconds: start 1,000,000 gives (1,000,000 − 600) × 1000 =
		// 999,400,000.
		assertEquals((start - 600) * 1000, alarm.getTriggerAtMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("net.renretix.fdtodolist.startalert", fired.getAction());
		assertEquals("net.renretix.fdtodolist.service.CoreService", fired.getComponent().getClassName());
		assertEquals("alert-1", fired.getStringExtra("uid"));

		// The task moved to an hour ago: its reminder has passed, so no alarm is left.
		AlertHelper.checkAndSetAlarm(context, map("start_at", "" + (start - 3 * 3600), "is_all_day", "0", "is_repeat", "0"),
				null, map("alert_time", "600", "rowid", "7", "uid", "alert-1"));
		// The reminder time is now an hour and ten minutes past; the empty list shows the first
		// call's alarm is gone too, not only that no new one was set.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
