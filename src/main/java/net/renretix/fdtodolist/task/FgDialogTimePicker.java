/*
 * Shows a date and time picker seeded from the millis passed to newInstance, and keeps curTime in
 * step with every picker change. Each change zeroes seconds and millis and refreshes the formatted
 * title above the picker. OK hands curTime to the host activity when it implements
 * TimePickerListener, and either button dismisses. If the picker is never touched, the original
 * argument value, seconds included, is what OK delivers.
 */
package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.zaltedor.ggg.R;

import java.util.Calendar;

import net.renretix.fdtodolist.widget.CWButtonBar;
import net.simonvt.datepicker.TimePicker;

/**
 * Date and time picker dialog; on OK it passes the chosen time in millis to the host activity if
 * that activity implements TimePickerListener.
 */
public class FgDialogTimePicker extends DialogFragment {
	public static final String Key_Time = "time";

	/**
	 * Starts as the argument and is replaced on each picker change; OK delivers this value.
	 */
	private long curTime;
	private TextView tvTitle;
	private TimePickerListener timePickerListener;

	/**
	 * create an fragment instance
	 * @param time init time in millis
	 * @return
	 */
	public static FgDialogTimePicker newInstance(long time) {
		FgDialogTimePicker fg = new FgDialogTimePicker();

		Bundle b = new Bundle();
		b.putLong(Key_Time, time);
		fg.setArguments(b);

		return fg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getActivity().getLayoutInflater().inflate(R.layout.ez_dfg_timepicker, null, false);
		init(view);
		dialog.setContentView(view);
		// Touching outside does not close the dialog, so it ends only through the buttons or back.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface leaves the listener null, so OK then only dismisses.
			timePickerListener = (TimePickerListener) activity;
		} catch (Exception e) {
			timePickerListener = null;
		}
	}

	private void init(View v) {
		curTime = getArguments().getLong(Key_Time);

		TimePicker timePicker = (TimePicker) v.findViewById(R.id.timepicker);
		timePicker.setCalendarViewShown(false);
		timePicker.toggleIsAllDay(false);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(curTime);
		// Calendar months are zero-based and passed on unchanged; the change listener receives the
		// same base and hands it straight back to Calendar.set.
		timePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), onTimeChangeListener);

		tvTitle = (TextView) v.findViewById(R.id.timepicker_tv_time);
		showTitle();

		CWButtonBar footBar = (CWButtonBar) v.findViewById(R.id.foot);
		footBar.setTopLine().showButton(true, true)
			.setButtonLabel(R.string.cancel, R.string.ok)
			.setOnButtonClickListener(onFootBarClick);
	}

	private void showTitle() {
		// The title shows year, abbreviated month and weekday, the date and a 24-hour time.
		tvTitle.setText(DateUtils.formatDateTime(getActivity(), curTime, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH
				| DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));
	}

	private TimePicker.OnDateChangedListener onTimeChangeListener = new TimePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(TimePicker view, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
			// 秒和毫秒清零，提醒按整分钟
			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth, hourOfDay, minute, 0);
			// The six-field set leaves the milliseconds that getInstance took from the current
			// moment, so they are cleared separately.
			c.set(Calendar.MILLISECOND, 0);
			curTime = c.getTimeInMillis();
			showTitle();
		}
	};

	private OnClickListener onFootBarClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the positive button delivers a result; cancel just dismisses.
			if (v.getId() == R.id.bt_positive) {
				if (timePickerListener != null) {
					timePickerListener.onTimeResult(curTime);
				}
			}
			dismiss();
		}
	};

	/**
	 * the time result, when user changes the time and presses ok.
	 */
	public interface TimePickerListener {
		public void onTimeResult(long time);
	}
}
