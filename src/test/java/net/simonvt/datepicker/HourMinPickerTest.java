/*
 * Initialises an HourMinPicker to 09:30 with a listener and reads the time back. It then lays the
 * picker out and scrolls its hour NumberPicker, checking that the hour becomes 10 and the listener
 * hears exactly one change.
 */
package net.simonvt.datepicker;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.ContextThemeWrapper;
import android.view.View.MeasureSpec;

import net.simonvt.numberpicker.NumberPicker;

@RunWith(RobolectricTestRunner.class)
public class HourMinPickerTest {

	@Test
	public void holdsTheTimeItIsGivenAndReportsATurnedSpinner() {
		HourMinPicker picker = new HourMinPicker(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				com.zaltedor.ggg.R.style.AppTheme));
		final List<String> reported = new ArrayList<String>();
		picker.init(9, 30, new HourMinPicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(HourMinPicker view, int year, int monthOfYear, int dayOfMonth,
					int hourOfDay, int minOfHour) {
				// Records each change as year-month-day hour:min; the expected list shows this
				// picker reports 0 for the date fields.
				reported.add(year + "-" + monthOfYear + "-" + dayOfMonth + " " + hourOfDay + ":" + minOfHour);
			}
		});
		assertEquals(9, picker.getHourOfDay());
		assertEquals(30, picker.getMin());

		// Measuring and laying out gives the hour wheel a real height; before layout getHeight()
		// is 0, so the scroll below would move nothing.
		picker.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));
		picker.layout(0, 0, 600, picker.getMeasuredHeight());
		NumberPicker hour = (NumberPicker) picker.findViewById(R.id.hour);
		// One step of the wheel upwards brings the next hour into the middle.
		hour.scrollBy(0, -hour.getHeight() / 3);
		// The scroll of -height/3 (a 300 px wheel gives -100) turns 9 into 10, and the minutes
		// stay 30.
		assertEquals(10, picker.getHourOfDay());
		// Exactly one report: the scroll fired the listener once, and init itself fired nothing.
		assertEquals("[0-0-0 10:30]", reported.toString());
	}
}
