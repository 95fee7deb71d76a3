// Stand-in for net.simonvt.datepicker.TimePicker (android-datepicker library, not served by any
// registry): year, month, day, hour and minute spinners built on NumberPicker, the last two hidden
// for an all-day time, reporting each change the user makes. Only the members the app calls.
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

public class TimePicker extends DateSpinners {

	public interface OnDateChangedListener {
		/** monthOfYear counts from 0, as in Calendar. */
		void onDateChanged(TimePicker view, int year, int monthOfYear, int dayOfMonth, int hourOfDay,
				int minute);
	}

	private OnDateChangedListener mListener;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}

	/** This picker has spinners only and no calendar view, so there is nothing to show. */
	public void setCalendarViewShown(boolean shown) {
	}

	/** An all-day time hides the hour and minute spinners. */
	public void toggleIsAllDay(boolean isAllDay) {
		int v = isAllDay ? View.GONE : View.VISIBLE;
		hour.setVisibility(v);
		colon.setVisibility(v);
		min.setVisibility(v);
	}

	/** Sets the time without telling the listener, then keeps the listener for later changes. */
	public void init(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute,
			OnDateChangedListener listener) {
		set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
		mListener = listener;
	}

	@Override
	void onDateChanged() {
		if (mListener != null) {
			mListener.onDateChanged(this, current.get(Calendar.YEAR), current.get(Calendar.MONTH),
					current.get(Calendar.DAY_OF_MONTH), current.get(Calendar.HOUR_OF_DAY),
					current.get(Calendar.MINUTE));
		}
	}
}
