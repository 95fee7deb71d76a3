/*
 * Shows a task's weight for editing in tenths and returns it to the caller. onCreate reads the
 * incoming weight from the intent extras, then init wires the add and minus buttons and draws the
 * value. Each click changes the shared taskWeight field by WeightChangeStep, keeps it within range
 * and redraws it. finishAndPassSetting puts the final integer back under Key_Weight as the
 * activity result.
 */
package net.renretix.fdtodolist.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.text.DecimalFormat;

public class EzAcTaskWeight extends EzAcTaskPropertyBase {
	public static final String Key_Weight = "weight";
	public static final int MaxWeight = 10000;
	public static final int WeightChangeStep = 5;
	
	private Context mContext;
	private TextView tvWeight;
	/**
	 * Stored in tenths: 125 is shown as 12.5, and it stays 0 if the extras lack Key_Weight.
	 */
	private int taskWeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ez_ac_taskweight);
		mContext = this;
		
		Bundle b = getIntent().getExtras();
		if(b.containsKey(Key_Weight)){
			taskWeight = b.getInt(Key_Weight, 0);
		}
		
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name passed to MobclickAgent here must match the one in onPause so each start
		// has a matching end.
		MobclickAgent.onPageStart("TaskAttrWeight");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskAttrWeight");
		MobclickAgent.onPause(this);
	}

	private void init(){
		setWinTitle(R.string.ez_task_weight_wintitle);
		setFootBarLabel(R.string.cancel, R.string.ok);
		
		tvWeight = (TextView)findViewById(R.id.tv_taskweight);
		ImageButton ibtAdd = (ImageButton)findViewById(R.id.ibt_addweight);
		ImageButton ibtMinus = (ImageButton)findViewById(R.id.ibt_minusweight);
		
		ibtAdd.setOnClickListener(onChangeWeightBtClick);
		ibtMinus.setOnClickListener(onChangeWeightBtClick);
		
		// Called after tvWeight is looked up, since displayWeight writes into it.
		displayWeight();
	}

	@Override
	protected void finishAndPassSetting() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		// The raw integer is returned, not the shown decimal, so a caller reads 125 and not 12.5.
		b.putInt(Key_Weight, taskWeight);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		super.finishAndPassSetting();
	}

	private OnClickListener onChangeWeightBtClick = new OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.ibt_addweight){
				// Strictly less than, so the highest value that can be reached is 9995 (999.5 on
				// screen); from 9995, 9995+5=10000 fails and the toast shows MaxWeight/10 = 1000
				// instead.
				if(taskWeight + WeightChangeStep < MaxWeight){
					taskWeight += WeightChangeStep;
				}else{
					Toast.makeText(mContext, getString(R.string.tip_weight_reach_maxweight, MaxWeight/10), Toast.LENGTH_SHORT).show();
				}
			}else if(v.getId() == R.id.ibt_minusweight){
				taskWeight -= WeightChangeStep;
			}
			
			// Only the minus path can go below zero; for example 3 minus 5 gives -2, which is
			// clamped to 0.
			if(taskWeight < 0){
				taskWeight = 0;
			}
			
			displayWeight();
		}
		
	};
	
	private void displayWeight(){
		DecimalFormat df = new DecimalFormat("###,##0.0");
		// Divides by 10f to show one decimal place with grouping, for example 12345 becomes
		// "1,234.5".
		tvWeight.setText(df.format(taskWeight/10f));
	}

}
