package net.simonvt.datepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

public class HourMinPicker extends FrameLayout {

	private static final String LOG_TAG = HourMinPicker.class.getSimpleName();

	private static final String DATE_FORMAT = "MM/dd/yyyy";

	private static final boolean DEFAULT_CALENDAR_VIEW_SHOWN = true;

	private static final boolean DEFAULT_SPINNERS_SHOWN = true;

	private static final boolean DEFAULT_ENABLED_STATE = true;

	private static final int DEFAULT_START_YEAR = 1900;

	private static final int DEFAULT_END_YEAR = 2100;

	private final NumberPicker mHourSpinner;
	private final NumberPicker mMinSpinner;
	private final TextView mHourMinColon;

	private final DateFormat mDateFormat = new SimpleDateFormat(DATE_FORMAT);

	private Locale mCurrentLocale;

	private OnDateChangedListener mOnDateChangedListener;

	private boolean mIsEnabled = DEFAULT_ENABLED_STATE;

	/**
	 * The callback used to notify other date picker components of a change in
	 * selected date.
	 */
	public interface OnDateChangedListener {

		/**
		 * @param view
		 *            The picker associated with the dialog.
		 * @param year
		 *            The year that was set.
		 * @param monthOfYear
		 *            The month that was set (0-11) for compatibility with
		 *            {@link java.util.Calendar}.
		 * @param dayOfMonth
		 *            The day of the month that was set.
		 * @param hourOfDay
		 *            The hour of the day that was set.
		 * @param minOfHour
		 *            The min of the hour that was set.
		 */
		void onDateChanged(HourMinPicker view, int year, int monthOfYear,
				int dayOfMonth, int hourOfDay, int minOfHour);
	}

	public HourMinPicker(Context context) {
		this(context, null);
	}

	public HourMinPicker(Context context, AttributeSet attrs) {
		// The view styles itself from the datePickerStyle theme attribute and reads the DatePicker
		// styleable.
		this(context, attrs, R.attr.datePickerStyle);
	}

	public HourMinPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributesArray = context.obtainStyledAttributes(attrs,
				R.styleable.DatePicker, defStyle, 0);
		boolean spinnersShown = attributesArray.getBoolean(
				R.styleable.DatePicker_dp_spinnersShown, DEFAULT_SPINNERS_SHOWN);
		boolean calendarViewShown = attributesArray.getBoolean(
				R.styleable.DatePicker_dp_calendarViewShown,
				DEFAULT_CALENDAR_VIEW_SHOWN);
		int startYear = attributesArray.getInt(
				R.styleable.DatePicker_dp_startYear, DEFAULT_START_YEAR);
		int endYear = attributesArray.getInt(
				R.styleable.DatePicker_dp_endYear, DEFAULT_END_YEAR);
		String minDate = attributesArray
				.getString(R.styleable.DatePicker_dp_minDate);
		String maxDate = attributesArray
				.getString(R.styleable.DatePicker_dp_maxDate);
		int layoutResourceId = attributesArray.getResourceId(
				R.styleable.DatePicker_dp_internalLayout,
				R.layout.hour_min_picker);
		// The array must not be read after recycle, so every attribute is fetched first.
		attributesArray.recycle();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this FrameLayout lets the findViewById calls below find the hour, minute
		// and colon views.
		inflater.inflate(layoutResourceId, this, true);

		// One listener serves both spinners, so a change in either one fires notifyDateChanged.
		NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				notifyDateChanged();
			}
		};

		mHourSpinner = (NumberPicker) findViewById(R.id.hour);
		mHourSpinner.setMinValue(0);
		// Hours use the 24-hour range 0 to 23.
		mHourSpinner.setMaxValue(23);
		mHourSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
		// A held press steps the value every 100 ms.
		mHourSpinner.setOnLongPressUpdateInterval(100);
		mHourSpinner.setOnValueChangedListener(onChangeListener);

		mMinSpinner = (NumberPicker) findViewById(R.id.min);
		mMinSpinner.setMinValue(0);
		mMinSpinner.setMaxValue(59);
		mMinSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
		mMinSpinner.setOnLongPressUpdateInterval(100);		
		mMinSpinner.setOnValueChangedListener(onChangeListener);
		
		mHourMinColon = (TextView) findViewById(R.id.colon);

		// The listener is stored after the spinners are set, so a listener passed to init is not
		// handed the initial values. The view starts at 00:00 with no listener.
		init(0, 0, null);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// An unchanged state returns early, leaving the spinners untouched.
		if (mIsEnabled == enabled) {
			return;
		}
		super.setEnabled(enabled);
		mHourSpinner.setEnabled(enabled);
		mMinSpinner.setEnabled(enabled);
		mIsEnabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return mIsEnabled;
	}

	/**
	 * Initialize the state and update the spinners.
	 * 
	 * @param hour
	 *            The initial hour of the day.
	 * @param min
	 *            The initial minute.
	 * @param onDateChangedListener
	 *            How user is notified date is changed by user, can be null.
	 */
	public void init(int hour, int min,
			OnDateChangedListener onDateChangedListener) {
		updateSpinners(hour, min);
		mOnDateChangedListener = onDateChangedListener;
	}

	private void updateSpinners(int hour, int min) {
		mHourSpinner.setValue(hour);
		mMinSpinner.setValue(min);
	}

	/**
	 * @return The selected hour.
	 */
	public int getHourOfDay() {
		return mHourSpinner.getValue();
	}

	/**
	 * @return The selected min.
	 */
	public int getMin() {
		return mMinSpinner.getValue();
	}

	/**
	 * Notifies the listener, if such, for a change in the selected date.
	 */
	private void notifyDateChanged() {
		// This is sent on every change, even when no listener is set.
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		if (mOnDateChangedListener != null) {
			// Year, month and day are always passed as 0 because this picker holds only the hour
			// and minute.
			mOnDateChangedListener.onDateChanged(this, 0, 0, 0,
					getHourOfDay(), getMin());
		}
	}
}
