package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import com.zaltedor.ggg.R;

import java.util.ArrayList;

import net.renretix.fdtodolist.widget.CWButtonBar;

/*
 * weekRepeatMode is a string of one character per day, from Sunday to Saturday.
 * A selected day holds its position digit (1...7), an unselected day holds "0".
 * for example:
 * weekRepeatMode="0204000"
 * repeats on Monday and Wednesday
 */
public class FgDialogRepeatWeekChooser extends DialogFragment {
	public static final String Key_RepeatWeeks = "weeks";
	
	private String weekRepeatMode;	//the days (1....7) for repeat setting in one week,represent as a string to a mode
	private WeekChooserListener weekChooserListener;
	private ArrayList<View> weekBts;	//buttons to choose day in one week
	
	/**
	 * create an fragment instance
	 * @param weekMode ,the week chooser mode,represent as a digit string
	 * @return
	 */
	public static FgDialogRepeatWeekChooser newInstance(String weekMode){
		FgDialogRepeatWeekChooser fg = new FgDialogRepeatWeekChooser();
		Bundle b = new Bundle();
		b.putString(Key_RepeatWeeks, weekMode);
		fg.setArguments(b);
		
		return fg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.ez_dfg_repeatweekchooser, container);
		
		initView(view);
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			weekChooserListener = (WeekChooserListener)activity;
		}catch(Exception e){
			weekChooserListener = null;
		}
	}

	/**
	 * Reads the mode described above the class.
	 */
	private void initView(View v){
		weekRepeatMode = getArguments().getString(Key_RepeatWeeks);
		
		weekBts = new ArrayList<View>();
		weekBts.add(v.findViewById(R.id.sun));
		weekBts.add(v.findViewById(R.id.mon));
		weekBts.add(v.findViewById(R.id.tue));
		weekBts.add(v.findViewById(R.id.wed));
		weekBts.add(v.findViewById(R.id.thu));
		weekBts.add(v.findViewById(R.id.fri));
		weekBts.add(v.findViewById(R.id.sat));
		
		// Any character other than "0" marks the day selected, whatever digit it is. Days past the
		// end of a short string count as unselected ("02" selects only Monday).
		for(int i=0; i<weekBts.size(); i++){
			String weekItems = "0";
			if(weekRepeatMode.length() > i){
				weekItems = weekRepeatMode.substring(i, i+1);
			}
			if(!weekItems.equals("0")){
				weekBts.get(i).setSelected(true);
			}
			
			weekBts.get(i).setOnClickListener(onWeeksClick);
		}
		
		CWButtonBar footBar = (CWButtonBar)v.findViewById(R.id.foot);
		footBar.setTopLine().showButton(true, true)
			.setButtonLabel(R.string.cancel, R.string.ok)
			.setOnButtonClickListener(onFootBarClick);
	}
	
	private OnClickListener onWeeksClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Toggles only the view; the mode is rebuilt from the buttons on OK.
			v.setSelected(!v.isSelected());
		}
	};

	private OnClickListener onFootBarClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Cancel, or OK without a listener, returns nothing.
			if(v.getId() == R.id.bt_positive && weekChooserListener != null){
				// Always rebuilt as 7 characters, e.g. Monday and Wednesday give "0204000".
				weekRepeatMode = "";
				for(int i=0; i<weekBts.size(); i++){
					Log.d("ICY","i:"+i+",selected:"+weekBts.get(i).isSelected());
					if(weekBts.get(i).isSelected()){
						// Appends the int i+1, giving the digit 1...7.
						weekRepeatMode += ( i+1 );
					}else{
						weekRepeatMode += "0";
					}
				}
				Log.d("ICY", "the repeat mode:"+weekRepeatMode);
				weekChooserListener.onWeekResult(weekRepeatMode);
			}
			dismiss();
		}
	};
	
	public interface WeekChooserListener{
		public void onWeekResult(String weekMode);
	}
	
}
