/*
 * Shows a dialog-style date picker and reports the chosen day to the hosting activity. newInstance
 * stores the starting date in the arguments, and onCreateDialog inflates the layout and calls
 * init. init reads that date into curDate, sets up the picker and the title, and attaches the
 * footer buttons. Each picker change rewrites curDate and the title. The OK button hands curDate
 * to the activity only if the activity implements DatePickerListener.
 */
package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import cn.fenvefen.xsqlite.util.MyData;

import com.zaltedor.ggg.R;

import java.util.Calendar;

import net.renretix.fdtodolist.widget.CWButtonBar;
import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePicker.OnDateChangedListener;

public class FgDialogDatePicker extends DialogFragment{
	public static final String Key_Date = "date";

	/**
	 * The selected date in epoch milliseconds, shared between the change listener and the OK
	 * handler.
	 */
	private long curDate;
	private TextView tvTitle;
	public DatePickerListener datePickerListener;
	
	/**
	 * create an fragment instance
	 * @param date init date
	 * @return
	 */
	public static FgDialogDatePicker newInstance(long date){
		FgDialogDatePicker fg = new FgDialogDatePicker();
		
		Bundle b = new Bundle();
		b.putLong(Key_Date, date);
		fg.setArguments(b);
		
		return fg;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// Must be called before setContentView, or the window feature request fails.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getActivity().getLayoutInflater().inflate(R.layout.ez_dfg_datepicker, null, false);
		init(view);
		dialog.setContentView(view);
		// Only the footer buttons close the dialog through touch; a tap outside it does nothing.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// If the activity does not implement the interface, the listener stays null and OK
			// simply closes the dialog without a result.
			datePickerListener = (DatePickerListener)activity;
		}catch(Exception e){
			datePickerListener = null;
		}
	}



	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}



	private void init(View v){
		curDate = getArguments().getLong(Key_Date);
		
		DatePicker datePicker = (DatePicker)v.findViewById(R.id.datePicker);
		datePicker.setCalendarViewShown(false);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(curDate);
		// Calendar.MONTH is zero-based, which is what the picker expects, so the value is passed
		// through unchanged.
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), onDateChangeListener);
		// Earlier days cannot be picked; the lower bound comes from MyData.getDayBeginInMil().
		datePicker.setMinDate(MyData.getDayBeginInMil());
		
		tvTitle = (TextView)v.findViewById(R.id.datepicker_tv_date);
		tvTitle.setText(DateUtils.formatDateTime(getActivity(), curDate, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | 
				DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));
		
		CWButtonBar footBar = (CWButtonBar)v.findViewById(R.id.foot);
		footBar.setTopLine().showButton(true, true)
			.setButtonLabel(R.string.cancel, R.string.ok)
			.setOnButtonClickListener(onFootBarClick);
		
	}
	
	private OnDateChangedListener onDateChangeListener = new OnDateChangedListener(){
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The calendar starts at the current moment, so the new curDate keeps the present time
			// of day, not the time in the initial date.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			curDate = c.getTimeInMillis();
			
			tvTitle.setText(DateUtils.formatDateTime(getActivity(), curDate, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | 
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));
		}
	};
	
	private OnClickListener onFootBarClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Any other footer button, such as cancel, just dismisses and leaves the listener
			// uncalled.
			if(v.getId() == R.id.bt_positive){
				if(datePickerListener != null){
					datePickerListener.onDateResult(curDate);
				}
			}
			dismiss();
		}
	};
	
	/**
	 * the data result,when user change data and press ok.
	 *
	 */
	public interface DatePickerListener{
		public void onDateResult(long date);
	}
	
}
