/*
 * Shows an hour-and-minute picker for one regular alert and passes the chosen time back to the
 * host activity. newInstance stores the time and type as arguments, and onActivityCreated reads
 * them back. It then picks the title and the starting time and wires the footer buttons. Each
 * button closes the dialog, then reports either a time or the turned-off value through
 * TimePickerListener.
 */
package net.renretix.fdtodolist.fragment.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.widget.CWButtonBar;
import net.simonvt.datepicker.HourMinPicker;

/**
 * 定时提醒（每日计划、每日回顾、每周回顾）的时间设置对话框。时间以当天零点起的分钟数表示，
 * 负数表示关闭；结果交给实现了TimePickerListener的宿主activity。
 */
public class FgDialogRegularAlertSet extends DialogFragment {

	private static final String Key_Time = "time";
	private static final String Key_Type = "type";

	private long time;
	private String type;
	private HourMinPicker picker;
	private TimePickerListener listener;

	public static FgDialogRegularAlertSet newInstance(long time, String type) {
		FgDialogRegularAlertSet fg = new FgDialogRegularAlertSet();
		Bundle b = new Bundle();
		b.putLong(Key_Time, time);
		b.putString(Key_Type, type);
		fg.setArguments(b);
		return fg;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement TimePickerListener throws ClassCastException, which is
		// caught here; with a null listener the buttons only close the dialog.
		try {
			listener = (TimePickerListener) activity;
		} catch (Exception e) {
			listener = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return inflater.inflate(R.layout.ez_dfg_regular_alert_set, container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requires creation through newInstance, since getArguments() is read without a null
		// check.
		time = getArguments().getLong(Key_Time);
		type = getArguments().getString(Key_Type);

		// 关闭状态时从各自的默认时间开始选
		long showTime = time;
		// Any type other than the two review types gets the day plan title and an 8:00 default.
		int titleRes = R.string.label_regular_alert_dayplan;
		if (DUserInfo.ALERT_NIGHT_REVIEW.equals(type)) {
			titleRes = R.string.label_regular_alert_dayreview;
			if (showTime < 0)
				showTime = 21 * 60;
		} else if (DUserInfo.ALERT_WEEK_REVIEW.equals(type)) {
			titleRes = R.string.label_regular_alert_weekreview;
			if (showTime < 0)
				showTime = 20 * 60;
		} else if (showTime < 0) {
			showTime = 8 * 60;
		}

		TextView tvTitle = (TextView) getView().findViewById(R.id.tv_title);
		tvTitle.setText(titleRes);

		picker = (HourMinPicker) getView().findViewById(R.id.hourminpicker);
		// Splits minutes into hour and minute: 570 gives 9:30, and a turned-off night review
		// (1260) opens at 21:00.
		picker.init((int) (showTime / 60), (int) (showTime % 60), null);

		CWButtonBar footBar = (CWButtonBar) getView().findViewById(R.id.foot);
		footBar.setTopLine().showButton(true, true)
				.setButtonLabel(getString(R.string.label_regular_alert_turnoff), getString(R.string.ok))
				.setOnButtonClickListener(onFootBarClick);
	}

	private View.OnClickListener onFootBarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
			if (listener == null)
				return;
			if (v.getId() == R.id.bt_positive) {
				// Converts the picker back to minutes from midnight, so 7:05 becomes 425.
				listener.onTimeResult(picker.getHourOfDay() * 60 + picker.getMin(), type);
			} else if (v.getId() == R.id.bt_negative) {
				// -1 is the turned-off value, the same negative range the dialog treats as off
				// when it opens.
				listener.onTimeResult(-1, type);
			}
		}
	};

	public interface TimePickerListener {
		public void onTimeResult(long time, String type);
	}
}
