// Stand-in for net.simonvt.datepicker.DatePicker (android-datepicker library, not served by any
// registry): year, month and day spinners built on NumberPicker, reporting each change the user
// makes. Only the members the app calls.
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

public class DatePicker extends DateSpinners {

	public interface OnDateChangedListener {
		/** monthOfYear counts from 0, as in Calendar. */
		void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private OnDateChangedListener mListener;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs, false);
	}

	/** This picker has spinners only and no calendar view, so there is nothing to show. */
	public void setCalendarViewShown(boolean shown) {
	}

	/** Which of the year, month and day spinners are shown. */
	public void setShowItem(boolean showYear, boolean showMonth, boolean showDay) {
		year.setVisibility(showYear ? View.VISIBLE : View.GONE);
		month.setVisibility(showMonth ? View.VISIBLE : View.GONE);
		day.setVisibility(showDay ? View.VISIBLE : View.GONE);
	}

	/** Sets the date without telling the listener, then keeps the listener for later changes. */
	public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener listener) {
		set(year, monthOfYear, dayOfMonth, 0, 0);
		mListener = listener;
	}

	/** Sets the date and tells the listener when it changed. */
	public void updateDate(int year, int monthOfYear, int dayOfMonth) {
		long before = current.getTimeInMillis();
		set(year, monthOfYear, dayOfMonth, 0, 0);
		if (current.getTimeInMillis() != before) {
			onDateChanged();
		}
	}

	/** Dates before minDate cannot be picked. */
	public void setMinDate(long minDate) {
		setMin(minDate);
	}

	@Override
	void onDateChanged() {
		if (mListener != null) {
			mListener.onDateChanged(this, current.get(Calendar.YEAR), current.get(Calendar.MONTH),
					current.get(Calendar.DAY_OF_MONTH));
		}
	}
}
