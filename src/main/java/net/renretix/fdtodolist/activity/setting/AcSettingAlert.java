/*
 * Lets the user configure reminders: the vibrate and ring switches, the ringtone, and three timed
 * alerts for the day plan, day review and week review. Each visible control is re-read from the
 * DUserInfo singleton in initUI on every resume, and each change is written straight back to it. A
 * ringtone is chosen through the system picker, and the reply arrives in onActivityResult. A time
 * is chosen in an FgDialogRegularAlertSet dialog that reports back through onTimeResult, which
 * stores the time, redraws all three time labels and calls AlertHelper.arrangeSysAlert.
 */
package net.renretix.fdtodolist.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.kyleduo.switchbutton.SwitchButton;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.fragment.setting.FgDialogRegularAlertSet;
import net.renretix.fdtodolist.util.AlertHelper;

public class AcSettingAlert extends SwipeBackActivity implements FgDialogRegularAlertSet.TimePickerListener{
	private Context mContext;
	private SwitchButton sbAlertVibrate;
	private SwitchButton sbAlertRing;
	private TextView tvRingName;
	private TextView tvPlanDay;
	private TextView tvReviewDay;
	private TextView tvReviewWeek;
	/**
	 * Sent with the ringtone picker intent and checked in onActivityResult, so only that picker's
	 * reply is handled there.
	 */
	private final static int RingNamePickRequestCode=11;
	/**
	 * Keeps the last time dialog shown, so a new tap can dismiss it first and only one dialog is
	 * open at a time.
	 */
	private FgDialogRegularAlertSet timePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_setting_alert);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mContext=this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// initUI runs on every resume rather than once in onCreate, so switches and labels show
		// the stored values again, for example after returning from the ringtone picker.
		initUI();
		
		// The page start and end calls and the resume and pause calls are paired across onResume
		// and onPause, so the analytics agent can time each visit to this screen.
		MobclickAgent.onPageStart("SettingsAlert");//统计页面
        MobclickAgent.onResume(this);//统计时长
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd("SettingsAlert");
         MobclickAgent.onPause(this);
	}

	private View.OnClickListener onBtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				aniFinish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 铃声与振动开关处理
	 */
	private CompoundButton.OnCheckedChangeListener onSbCheckChange=new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each switch stores 1 when on and 0 when off under its own key, and a view with
			// neither id stores nothing.
			if(buttonView.getId()==R.id.sb_alert_ring){
				if(isChecked){
					DUserInfo.getInstance().set(DUserInfo.ALERT_RING, 1);
				}else{
					DUserInfo.getInstance().set(DUserInfo.ALERT_RING, 0);
				}
			}else{
				if(buttonView.getId()==R.id.sb_alert_vibrate){
					if(isChecked){
						DUserInfo.getInstance().set(DUserInfo.ALERT_VIBRATE, 1);
					}else{
						DUserInfo.getInstance().set(DUserInfo.ALERT_VIBRATE, 0);
					}
				}
			}
		}
	};
	@Override
	public void finish() {
		super.finish();
		// Any finish, including the one inside aniFinish, asks for this enter and exit animation
		// pair.
		overridePendingTransition(R.anim.ac_f_l_ease_in, R.anim.ac_t_r_out);
	}
	
	private View.OnClickListener onRingNameClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The picker lists ringtone-type sounds and hides the silent entry, so a confirmed
				// pick should carry a sound URI.
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,getString( R.string.label_choose_alertring));
				startActivityForResult(intent, RingNamePickRequestCode);
			} catch (Exception e) {
				// Reached when starting the picker throws, for example when no activity can handle
				// the picker intent, so the user gets a short message instead of a crash.
				Toast.makeText(mContext, getString(R.string.tip_cannot_access_ring), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes are ignored, so the stored ringtone stays as it
		// was.
		if(requestCode==RingNamePickRequestCode&&resultCode==Activity.RESULT_OK){
			try {
				// A null data or URI throws before the set call and stores nothing. A failure
				// while reading the title happens after the URI string is stored, so only the
				// label stays old.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				DUserInfo.getInstance().set(DUserInfo.ALERT_RING_TYPE, uri.toString());
				Ringtone ring = RingtoneManager.getRingtone(mContext, uri);
				String ringName=ring.getTitle(mContext);
				tvRingName.setText(ringName);
			} catch (Exception e) {

			}
		}
	};
	
	/**
	 * 某个小时计划按钮时间选择按钮按下事件
	 */
	private View.OnClickListener onLbtClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each branch overwrites both values. A view other than the three time rows falls back
			// to the day-plan key and time.
			long time=-3;
			String setType="";
			if(v.getId()==R.id.lbt_dayplan){
				setType=DUserInfo.ALERT_MORNING_ARRANGE;
				time=DUserInfo.getInstance().getDayPlanTime();
			}else if(v.getId()==R.id.lbt_dayreview){
				setType=DUserInfo.ALERT_NIGHT_REVIEW;
				time=DUserInfo.getInstance().getDayReviewTime();
			}else if(v.getId()==R.id.lbt_weekreview){
				setType=DUserInfo.ALERT_WEEK_REVIEW;
				time=DUserInfo.getInstance().getWeekReviewTime();
			}else {
				setType=DUserInfo.ALERT_MORNING_ARRANGE;
				time=DUserInfo.getInstance().getDayPlanTime();
			}
			
			if(timePicker!=null){
				timePicker.dismiss();
			}
			FragmentManager fm=getSupportFragmentManager();
			// The dialog is built with the current stored time and the key to save under, and both
			// come back in onTimeResult.
			timePicker=FgDialogRegularAlertSet.newInstance(time, setType);
			timePicker.show(fm, "");
		}
	};
	
	@Override
	public void onTimeResult(long time,String type) {
		// The time is stored under the key the dialog was opened with. All three labels are then
		// redrawn, because this method does not check which one changed.
		DUserInfo.getInstance().set(type, time);
		refreshPlanDay();
		refreshReviewDay();
		refreshReviewWeek();
		// This is called after the new time is stored, so the alert arrangement reads the updated
		// value.
		AlertHelper.arrangeSysAlert(mContext);
	}
	
	private void initUI(){
		ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
		ibtBack.setOnClickListener(onBtClick);
		
		LinearLayout lbtAlertRingName=(LinearLayout)findViewById(R.id.lbt_alert_ringname);
		lbtAlertRingName.setOnClickListener(onRingNameClick);
		
		LinearLayout lbtPlanDay=(LinearLayout)findViewById(R.id.lbt_dayplan);
		LinearLayout lbtReviewDay=(LinearLayout)findViewById(R.id.lbt_dayreview);
		LinearLayout lbtReviewWeek=(LinearLayout)findViewById(R.id.lbt_weekreview);
		lbtPlanDay.setOnClickListener(onLbtClick);
		lbtReviewDay.setOnClickListener(onLbtClick);
		lbtReviewWeek.setOnClickListener(onLbtClick);
		
		sbAlertVibrate=(SwitchButton)findViewById(R.id.sb_alert_vibrate);
		sbAlertRing=(SwitchButton)findViewById(R.id.sb_alert_ring);
		tvRingName=(TextView)findViewById(R.id.tv_alert_ringname);
		
		tvPlanDay=(TextView)findViewById(R.id.tv_dayplan);
		tvReviewDay=(TextView)findViewById(R.id.tv_dayreview);
		tvReviewWeek=(TextView)findViewById(R.id.tv_weekreview);
		
		// The stored states are applied before the listener is attached, so restoring them does
		// not fire onSbCheckChange and write the same values back.
		sbAlertVibrate.setChecked(DUserInfo.getInstance().getAsBoolean(DUserInfo.ALERT_VIBRATE));
		sbAlertRing.setChecked(DUserInfo.getInstance().getAsBoolean(DUserInfo.ALERT_RING));
		sbAlertVibrate.setOnCheckedChangeListener(onSbCheckChange);
		sbAlertRing.setOnCheckedChangeListener(onSbCheckChange);
		
		// If the stored ring path cannot be parsed or titled, the exception is swallowed and the
		// label keeps its layout text.
		try {
			String ringPath=DUserInfo.getInstance().getAlertRingPath();
			Uri ringUri=Uri.parse(ringPath);
			Ringtone ring = RingtoneManager.getRingtone(mContext, ringUri);
			String ringName=ring.getTitle(mContext);
			tvRingName.setText(ringName);
		} catch (Exception e) {
		}
		
		refreshPlanDay();
		refreshReviewDay();
		refreshReviewWeek();
	}
	
	private void refreshPlanDay(){
		long alertDayPlan=DUserInfo.getInstance().getDayPlanTime();
		// A negative stored value shows the closed label. Otherwise the value is split by 60 into
		// two numbers for the format, so 510 gives 8 and 30.
		if(alertDayPlan>=0){
			tvPlanDay.setText(getString(R.string.label_regular_alert_day_time,alertDayPlan/60,alertDayPlan%60));
		}else{
			tvPlanDay.setText(R.string.label_regular_alert_close);
		}
	}
	private void refreshReviewDay(){
		long alertDayReview=DUserInfo.getInstance().getDayReviewTime();
		if(alertDayReview>=0){
			tvReviewDay.setText(getString(R.string.label_regular_alert_day_time,alertDayReview/60,alertDayReview%60));
		}else{
			tvReviewDay.setText(R.string.label_regular_alert_close);
		}
	}
	private void refreshReviewWeek(){
		long alertWeekReview=DUserInfo.getInstance().getWeekReviewTime();
		if(alertWeekReview>=0){
			// This uses the same split as the day rows with the week format string, so 1290 gives
			// 21 and 30. Any negative value shows the closed label.
			tvReviewWeek.setText(getString(R.string.label_regular_alert_week_time,alertWeekReview/60,alertWeekReview%60));
		}else{
			tvReviewWeek.setText(R.string.label_regular_alert_close);
		}
	}
	
	/**
	 * This is the back button's exit. It closes the screen and asks for the stay and right-out
	 * transition.
	 */
	private void aniFinish() {
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
}
