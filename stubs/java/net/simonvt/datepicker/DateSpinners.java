// Part of the stand-in for net.simonvt.datepicker's DatePicker and TimePicker (android-datepicker
// library, not served by any registry): the row of NumberPicker spinners both are built from.
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.simonvt.numberpicker.NumberPicker;

import java.util.Calendar;

/**
 * Year, month and day spinners, and with withTime also hour and minute, kept in step with one
 * Calendar. A spinner turned by the user sets its field (the day is cut to the month's length and
 * the whole date to the minimum date) and calls onDateChanged.
 */
abstract class DateSpinners extends LinearLayout {

	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;

	final Calendar current = Calendar.getInstance();
	private long minDate = Long.MIN_VALUE;
	final NumberPicker year, month, day, hour, min;
	final TextView colon;

	DateSpinners(Context context, AttributeSet attrs, boolean withTime) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		year = spinner(context, "%d年");
		month = spinner(context, null);
		month.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return (value + 1) + "月";
			}
		});
		day = spinner(context, "%d日");
		if (withTime) {
			hour = spinner(context, null);
			hour.setFormatter(NumberPicker.getTwoDigitFormatter());
			colon = new TextView(context);
			colon.setText(":");
			addView(colon);
			min = spinner(context, null);
			min.setFormatter(NumberPicker.getTwoDigitFormatter());
			hour.setMinValue(0);
			hour.setMaxValue(23);
			min.setMinValue(0);
			min.setMaxValue(59);
		} else {
			hour = null;
			min = null;
			colon = null;
		}
		year.setMinValue(START_YEAR);
		year.setMaxValue(END_YEAR);
		updateSpinners();
	}

	private NumberPicker spinner(Context context, final String format) {
		NumberPicker p = new NumberPicker(context);
		if (format != null) {
			p.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int value) {
					return String.format(format, value);
				}
			});
		}
		p.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				spinnerChanged(picker, newVal);
			}
		});
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = (int) (4 * context.getResources().getDisplayMetrics().density);
		lp.setMargins(margin, 0, margin, 0);
		addView(p, lp);
		return p;
	}

	private void spinnerChanged(NumberPicker picker, int value) {
		if (picker == year || picker == month) {
			int dayOfMonth = current.get(Calendar.DAY_OF_MONTH);
			current.set(Calendar.DAY_OF_MONTH, 1);
			current.set(picker == year ? Calendar.YEAR : Calendar.MONTH, value);
			current.set(Calendar.DAY_OF_MONTH,
					Math.min(dayOfMonth, current.getActualMaximum(Calendar.DAY_OF_MONTH)));
		} else if (picker == day) {
			current.set(Calendar.DAY_OF_MONTH, value);
		} else if (picker == hour) {
			current.set(Calendar.HOUR_OF_DAY, value);
		} else {
			current.set(Calendar.MINUTE, value);
		}
		clampToMin();
		updateSpinners();
		onDateChanged();
	}

	abstract void onDateChanged();

	void set(int y, int m, int d, int h, int mi) {
		current.set(y, m, 1, h, mi);
		current.set(Calendar.DAY_OF_MONTH, Math.min(d, current.getActualMaximum(Calendar.DAY_OF_MONTH)));
		clampToMin();
		updateSpinners();
	}

	void setMin(long minDate) {
		this.minDate = minDate;
		clampToMin();
		updateSpinners();
	}

	private void clampToMin() {
		if (current.getTimeInMillis() < minDate) {
			current.setTimeInMillis(minDate);
		}
	}

	/** Spinner ranges stop at the minimum date, as far as the fields above it equal its own. */
	private void updateSpinners() {
		Calendar minC = null;
		if (minDate != Long.MIN_VALUE) {
			minC = Calendar.getInstance();
			minC.setTimeInMillis(minDate);
		}
		int y = current.get(Calendar.YEAR);
		int m = current.get(Calendar.MONTH);
		boolean sameYear = minC != null && minC.get(Calendar.YEAR) == y;
		boolean sameMonth = sameYear && minC.get(Calendar.MONTH) == m;
		year.setMinValue(minC != null ? Math.max(START_YEAR, minC.get(Calendar.YEAR)) : START_YEAR);
		month.setMinValue(sameYear ? minC.get(Calendar.MONTH) : 0);
		month.setMaxValue(11);
		day.setMinValue(sameMonth ? minC.get(Calendar.DAY_OF_MONTH) : 1);
		day.setMaxValue(current.getActualMaximum(Calendar.DAY_OF_MONTH));
		year.setValue(y);
		month.setValue(m);
		day.setValue(current.get(Calendar.DAY_OF_MONTH));
		if (hour != null) {
			hour.setValue(current.get(Calendar.HOUR_OF_DAY));
			min.setValue(current.get(Calendar.MINUTE));
		}
	}
}
