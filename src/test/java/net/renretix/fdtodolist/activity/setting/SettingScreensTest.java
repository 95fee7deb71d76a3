/*
 * Runs the settings screens under Robolectric and checks their effects on the shared DUserInfo
 * singleton and on the alarm manager. The open-password screen is driven through its keypad with
 * type, and the system screen through its list dialog and switch. On the alert screen, pick fills
 * in and confirms the time dialog, and alarmOf reads back the scheduled alarm of one alert type as
 * minutes since midnight. A value written to info before setup is what the screen reads when it
 * starts.
 */
package net.renretix.fdtodolist.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;

import java.util.Calendar;

import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.util.AlertHelper;
import net.simonvt.datepicker.HourMinPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, each started as AcSettings and AcSettingSystem start them. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same singleton the screens write, so reading it after a click shows what they stored.
	 */
	private final DUserInfo info = DUserInfo.getInstance();

	private static void type(Activity ac, int... keys) {
		// One click per id, in the order given, as a user tapping the keypad.
		for (int k : keys)
			ac.findViewById(k).performClick();
	}

	@Test
	public void theOpenPasswordIsStoredWhenEnteredTwiceAlike() {
		Activity ac = Robolectric.buildActivity(AcSettingOpenPw.class).setup().get();
		// Eight taps make a four-digit password, 1234, and a confirmation, 5678; they differ, so
		// nothing is stored and the screen stays open.
		type(ac, R.id.bt_1, R.id.bt_2, R.id.bt_3, R.id.bt_4, R.id.bt_5, R.id.bt_6, R.id.bt_7, R.id.bt_8);
		assertEquals(app.getString(R.string.tip_set_open_pw_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", info.getAsStr(DUserInfo.ACCESS_PASSWORD));
		assertFalse(ac.isFinishing());

		// On the same screen, 2026 entered twice matches, so it is stored and the screen closes.
		type(ac, R.id.bt_2, R.id.bt_0, R.id.bt_2, R.id.bt_6, R.id.bt_2, R.id.bt_0, R.id.bt_2, R.id.bt_6);
		assertEquals("2026", info.getAsStr(DUserInfo.ACCESS_PASSWORD));
		assertTrue(ac.isFinishing());
	}

	@Test
	public void switchesTheStartViewAndTurnsOpenProtectionOff() {
		// Set before the screen starts, so the protect switch comes up checked.
		info.set(DUserInfo.ACCESS_PASSWORD, "2026");
		Activity ac = Robolectric.buildActivity(AcSettingSystem.class).setup().get();
		CompoundButton protect = (CompoundButton) ac.findViewById(R.id.sb_open_protect);
		assertTrue(protect.isChecked());

		ac.findViewById(R.id.lbt_mainface_type).performClick();
		// Choosing item 1 updates both the stored preference and the row's label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, info.getMainFacePref());
		assertEquals("时间线", ((TextView) ac.findViewById(R.id.tv_mainface_type)).getText().toString());

		protect.performClick();
		assertFalse(protect.isChecked());
		// Turning protection off clears the stored password to the empty string.
		assertEquals("", info.getAsStr(DUserInfo.ACCESS_PASSWORD));
	}

	@Test
	public void aPauseLeavesTheOpenPasswordAtFourDigits() {
		Activity ac = Robolectric.buildActivity(AcSettingOpenPw.class).setup().pause().resume().get();
		// After the pause and resume, the same eight taps must still store exactly the four digits
		// 2026.
		type(ac, R.id.bt_2, R.id.bt_0, R.id.bt_2, R.id.bt_6, R.id.bt_2, R.id.bt_0, R.id.bt_2, R.id.bt_6);
		assertEquals("2026", info.getAsStr(DUserInfo.ACCESS_PASSWORD));
	}

	/** The time picked in the dialog the row opens. */
	private static void pick(FragmentActivity ac, int row, int hour, int minute) {
		ac.findViewById(row).performClick();
		// Idling lets the dialog fragment commit; it is then found under the empty tag it was
		// shown with.
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) ac.getSupportFragmentManager().findFragmentByTag("");
		((HourMinPicker) dialog.getView().findViewById(R.id.hourminpicker)).init(hour, minute, null);
		dialog.getView().findViewById(R.id.bt_positive).performClick();
	}

	/** Hour and minute of the alarm of that type, -1 when none is set. */
	private int alarmOf(int type) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			// Scans the scheduled alarms for the one whose PendingIntent carries this type in
			// Key_SysAlertType; the first match wins.
			if (shadowOf(a.operation).getSavedIntent().getIntExtra(AlertHelper.Key_SysAlertType, -1) == type) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(a.getTriggerAtMs());
				// Minutes since midnight, the same unit the stored times use: 7:30 gives 7*60+30 =
				// 450.
				return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
			}
		}
		return -1;
	}

	@Test
	public void theDayPlanAndReviewTimesAreSetAndTheirAlarmsArranged() {
		FragmentActivity ac = Robolectric.buildActivity(AcSettingAlert.class).setup().get();
		// Before any pick, the row shows the closed label.
		assertEquals(app.getString(R.string.label_regular_alert_close),
				((TextView) ac.findViewById(R.id.tv_dayplan)).getText().toString());

		pick(ac, R.id.lbt_dayplan, 7, 30);
		// Stored as minutes since midnight: 7*60+30 = 450, and the alarm is set for the same
		// minute.
		assertEquals(7 * 60 + 30, info.getDayPlanTime());
		assertEquals("每天 07:30", ((TextView) ac.findViewById(R.id.tv_dayplan)).getText().toString());
		assertEquals(7 * 60 + 30, alarmOf(AlertHelper.Sys_DayPlan));

		pick(ac, R.id.lbt_dayreview, 0, 0); // midnight is a time, not off
		assertEquals(0, info.getDayReviewTime());
		assertEquals("每天 00:00", ((TextView) ac.findViewById(R.id.tv_dayreview)).getText().toString());
		// alarmOf gives 0 rather than -1, so the review alarm really is scheduled.
		assertEquals(0, alarmOf(AlertHelper.Sys_DayReview));
	}
}
