/*
 * An Android screen for editing a task's begin and end time, its all-day flag and its repeat rule.
 * onCreate reads a schedule map and an optional repeat map from the intent extras and converts the
 * schedule's second values to milliseconds. One of two containers holds a freshly inflated
 * TimePicker; each picker change rewrites beginTime or endTime, refreshes the labels and
 * re-anchors the repeat rule's start fields. finishAndPassSetting checks the time order and hands
 * both maps back through setResult, and the repeat screen's result replaces the repeat map. In
 * View mode on a repeating task, editing is locked and only ending the repeat is offered, which
 * also writes to the database.
 */
package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MScheduleRepeat;
import cn.fenvefen.xsqlite.util.MyData;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.Calendar;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.util.Repeat;
import net.renretix.fdtodolist.util.SerializableMap;
import net.simonvt.datepicker.TimePicker;

/**
 * 任务设置面板的任务时间管理
 * 
 */
public class EzAcTaskTime extends EzAcTaskPropertyBase {
	/**
	 * Request code sent by onRepeatClick to startActivityForResult and matched again in
	 * onActivityResult.
	 */
	public static final int RequestCode_Repeat = 1;			//返回重复规则值

	/**
	 * Key used both for the incoming extras and for the result bundle; onCreate needs this entry
	 * present, since it parses the schedule map without a null check.
	 */
	public static final String Key_ScheduleData = "schedule_data";
	public static final String Key_RepeatData = "repeat_data";
	public static final String Key_OpenMode = "open_mode";  //任务面板打开模式，是否是创建或者修改
	public static final String Key_SpaceType = "space_type";//空间类型，团队或者私有
	
	/**
	 * curTimeBar holds one of these two values; it decides which field the picker edits and which
	 * label is highlighted.
	 */
	private static final int TimeBar_Begin = 1;  //开始时间
	private static final int TimeBar_End = 2;    //结束时间
	
	private int curTimeBar = TimeBar_Begin;
	private Context mContext;
	private TimePicker timePicker;
	private LinearLayout cTimePickerBegin;
	private LinearLayout cTimePickerEnd;
	private View vbtTimeBarBegin;
	private View vbtTimeBarEnd;
	private View vbtRepeat;
	/**
	 * Set by onTimeBarClick before an animated switch and cleared when the animation ends, so taps
	 * on the bars are ignored while heights are still changing.
	 */
	private boolean isAni = false;
	/**
	 * Begin and end in milliseconds, from the schedule's start_at and end_at seconds multiplied by
	 * 1000.
	 */
	private long beginTime;
	private long endTime;
	/**
	 * 1 for an all-day task, 0 otherwise; kept as an int because it is parsed from, and written
	 * back to, the string map.
	 */
	private int isAllDay;
	/**
	 * Keys read here are is_all_day, start_at, end_at, is_repeat and team_id; finishAndPassSetting
	 * writes the edited values back into this same map.
	 */
	private Map<String, String> schedule = null;
	/**
	 * Null when the task has no repeat rule; otherwise read for uid, repeat_end, status and the
	 * per-mode start fields.
	 */
	private Map<String, String> repeat = null;
	private int openMode;
	private int spaceType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_tasktime);
		mContext = this;

		//设置不需要由右边缘向左划动退出Activity
		this.getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		
		// Defaults used when the extras carry no mode or space type.
		openMode = TkEmOpenMode.New.getMode();
		spaceType = 1;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey(Key_ScheduleData)) {
				SerializableMap sSchedule = (SerializableMap) b.getSerializable(Key_ScheduleData);
				this.schedule = sSchedule.getMap();
			}
			if (b.containsKey(Key_RepeatData)) {
				SerializableMap sRepeat = (SerializableMap) b.getSerializable(Key_RepeatData);
				this.repeat = sRepeat.getMap();
			}
			if (b.containsKey(Key_OpenMode)) {											//获取打开模式
				openMode = b.getInt(Key_OpenMode);
			}
			if (b.containsKey(Key_SpaceType)) {											//获取空间类型
				spaceType = b.getInt(Key_SpaceType);
			}
		}
		// Times are stored as second strings, e.g. start_at "90" becomes beginTime 90000 ms; a
		// missing key or a null schedule throws here.
		isAllDay = Integer.parseInt(this.schedule.get("is_all_day"));
		beginTime = Long.parseLong(this.schedule.get("start_at")) * 1000L;
		endTime = Long.parseLong(this.schedule.get("end_at")) * 1000L;
		// init must run after the fields above are set, because it opens the begin picker from
		// beginTime and endTime.
		init();
	}
	
	/**
	 * 添加umeng统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
	    // The page name must match the one ended in onPause so the statistics pair up.
	    MobclickAgent.onPageStart("TaskAttrTime");
	    MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		
	    MobclickAgent.onPageEnd("TaskAttrTime");
	    MobclickAgent.onPause(this);
	}

	/**
	 * Only the all-day flag and the display change; beginTime and endTime keep their clock part,
	 * so unchecking restores the earlier time.
	 */
	private CompoundButton.OnCheckedChangeListener onIsAllDayChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			isAllDay = isChecked ? 1 : 0;	
			if (timePicker != null){
				timePicker.toggleIsAllDay(isChecked);
			}
			updateTimeDisplay();
		}
	};
	
	//初始化
	private void init() {
		CheckBox cbIsAllDay = (CheckBox) findViewById(R.id.ez_tasktime_cb_allday);
		// The state is set before the listener is attached, so this initial setChecked does not
		// run onIsAllDayChange.
		cbIsAllDay.setChecked(isAllDay != 0);
		cbIsAllDay.setOnCheckedChangeListener(onIsAllDayChange);
		
		this.vbtTimeBarBegin = findViewById(R.id.ez_tasktime_lc_begin);
		this.vbtTimeBarEnd = findViewById(R.id.ez_tasktime_lc_end);
		this.vbtRepeat = findViewById(R.id.ez_tasktime_lc_repeat);
		
		this.vbtTimeBarBegin.setOnClickListener(onTimeBarClick);
		this.vbtTimeBarEnd.setOnClickListener(onTimeBarClick);
		this.vbtRepeat.setOnClickListener(onRepeatClick);
		
		this.cTimePickerBegin = (LinearLayout) findViewById(R.id.ez_tasktime_lc_picker_begin);
		this.cTimePickerEnd = (LinearLayout) findViewById(R.id.ez_tasktime_lc_picker_end);
		// The begin picker opens first and without animation, which also sets curTimeBar to
		// TimeBar_Begin.
		this.setTimeBarOpen(TimeBar_Begin);
		this.setWinTitle(R.string.ez_task_time_wintitle);
		this.setFootBarLabel(R.string.cancel, R.string.finish);
		
		TextView tvR = ((TextView) findViewById(R.id.tv_repeatmode));
		tvR.setText(Repeat.getRepeatDescribe(repeat, mContext));
		Button btEndRepeat = ((Button) findViewById(R.id.ez_tasktime_bt_endrepeat));
		
		// In View mode the repeat row stops taking clicks and its text is greyed.
		if(openMode == TkEmOpenMode.View.getMode()){
			vbtRepeat.setEnabled(false);
			tvR.setTextColor(0xff999999);
		}
		if(openMode == TkEmOpenMode.View.getMode() && spaceType == 11){
			cbIsAllDay.setEnabled(false);
			cbIsAllDay.setTextColor(0xff999999);
		}
		// A repeating task in View mode is locked: pickers removed, bars and checkbox disabled;
		// schedule must contain is_repeat or equals throws.
		if(openMode == TkEmOpenMode.View.getMode() && schedule.get("is_repeat").equals("1") && this.repeat != null){ //在任务详情里时，判断是否为重复任务
			cbIsAllDay.setEnabled(false);
			cbIsAllDay.setTextColor(0xff999999);
			vbtTimeBarBegin.setEnabled(false);
			vbtTimeBarEnd.setEnabled(false);
			closeAllTimeBar();
			tvR.setTextColor(0xff999999);
			
			btEndRepeat.setVisibility(View.VISIBLE);
			
			// Both values stay 0 when their keys are absent or do not parse; repeat_end 0 means
			// the repeat runs forever.
			long repeatEndTimeInSec = 0;
			int repeatStatus = 0;
			try{
				if(this.repeat.containsKey("repeat_end")){
					repeatEndTimeInSec = Long.parseLong(this.repeat.get("repeat_end"));
				}
				if(this.repeat.containsKey("status")){
					repeatStatus = Integer.parseInt(this.repeat.get("status"));
				}
			} catch(Exception e){
				Log.d("ICY", "the error is:" + e.toString());
			}

			Log.d("ICY", "the status is:" + repeatStatus);
			
			// The end button is active only while status is 0 and the end is 0 or still ahead;
			// e.g. repeat_end 100 is 100000 ms, long past, so the button shows the ended label.
			if(repeatStatus == 0){
				if(repeatEndTimeInSec == 0 || repeatEndTimeInSec* 1000 > System.currentTimeMillis()){  //为永远重复或者没到重复结束日期
					btEndRepeat.setEnabled(true);
					btEndRepeat.setText(R.string.label_endrepeat);
					btEndRepeat.setOnClickListener(onEndRepeatClick);
					
				} else {
					btEndRepeat.setEnabled(false);
					btEndRepeat.setText(R.string.label_repeat_ended);
				}
			} else {
				btEndRepeat.setEnabled(false);
				btEndRepeat.setText(R.string.label_repeat_ended);
			}
			
			showFootBarButton(false, true);
		}
	}
	
	//关闭所有的时间选择器
	private void closeAllTimeBar(){
		// Emptying both containers drops their pickers; both labels go grey and lose the selected
		// state.
		this.cTimePickerEnd.removeAllViews();
		this.cTimePickerBegin.removeAllViews();
		this.cTimePickerEnd.setVisibility(View.GONE);
		this.cTimePickerBegin.setVisibility(View.GONE);
		
		TextView tvBegin = (TextView) findViewById(R.id.ez_tasktime_tv_begin_time);
		TextView tvEnd = (TextView) findViewById(R.id.ez_tasktime_tv_end_time);
		
		tvBegin.setTextColor(0xff999999);
		tvEnd.setTextColor(0xff999999);
		
		tvBegin.setSelected(false);
		tvEnd.setSelected(false);
	}
	
	//设置显示一个时间选择器
	private void setTimeBarOpen(int mode) {
		// Instant variant used at start-up: the opened container gets its full height at once
		// instead of growing from zero.
		this.curTimeBar = mode;		
		LinearLayout foldV,openV;
		if (this.curTimeBar == TimeBar_Begin){
			foldV = cTimePickerEnd;
			openV = cTimePickerBegin;
		} else {
			foldV = cTimePickerBegin;
			openV = cTimePickerEnd;
		}
		
		int expandHeight = getResources().getDimensionPixelSize(R.dimen.ez_tasktime_pickerboard_h);
		LinearLayout.LayoutParams lpOpenV = (LinearLayout.LayoutParams)openV.getLayoutParams();
		lpOpenV.height = expandHeight;
		openV.requestLayout();
		openV.setVisibility(View.VISIBLE);
		// An old picker is removed first so each container holds at most one inflated picker.
		if(openV.getChildCount() > 0){
			openV.removeAllViews();
		}
		LayoutInflater.from(mContext).inflate(R.layout.ez_it_timepicker, openV);
		foldV.removeAllViews();
        foldV.setVisibility(View.GONE);
        
		// The field is replaced on every open; onTimeChange uses curTimeBar, not this reference,
		// to decide which time it changes.
		timePicker = (TimePicker) openV.findViewById(R.id.timepicker);
		timePicker.setCalendarViewShown(false);
		// The picker's all-day mode follows isAllDay; Calendar gives the picker a 0-based month,
		// the same form onTimeChange writes back.
		timePicker.toggleIsAllDay(isAllDay == 1);
		if(this.curTimeBar == TimeBar_Begin){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(this.beginTime);
			timePicker.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),onTimeChange);
		} else{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(this.endTime);
			timePicker.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),onTimeChange);
		}
		updateTimeDisplay();
	}

	//开启选择一个时间选择器并动画显示
	private void setTimeBarOpenWithAni(int mode) {
		this.curTimeBar = mode;
		// Labels are refreshed before the animation so the highlight moves at once.
		updateTimeDisplay();
		LinearLayout foldV,openV;

		if (this.curTimeBar == TimeBar_Begin){
			foldV = cTimePickerEnd;
			openV = cTimePickerBegin;
		} else {
			foldV = cTimePickerBegin;
			openV = cTimePickerEnd;
		}
		
		
		final LinearLayout.LayoutParams lpOpenV = (LinearLayout.LayoutParams)openV.getLayoutParams();
		// Height starts at 0 so the first animation frame grows it from nothing.
		lpOpenV.height = 0;
		
		final LinearLayout.LayoutParams lpFoldV = (LinearLayout.LayoutParams)foldV.getLayoutParams();
		openV.requestLayout();
		openV.setVisibility(View.VISIBLE);
		if(openV.getChildCount() > 0){
			openV.removeAllViews();
		}
		LayoutInflater.from(mContext).inflate(R.layout.ez_it_timepicker, openV);
		timePicker = (TimePicker) openV.findViewById(R.id.timepicker);
		timePicker.setCalendarViewShown(false);
		timePicker.toggleIsAllDay(isAllDay == 1);
		if(this.curTimeBar == TimeBar_Begin){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(this.beginTime);
			timePicker.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),onTimeChange);
		} else{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(this.endTime);
			timePicker.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),onTimeChange);
		}

		final int expandHeight = getResources().getDimensionPixelSize(R.dimen.ez_tasktime_pickerboard_h);
		ValueAnimator animatorP= ValueAnimator.ofInt(0, expandHeight);
		final LinearLayout foldLayout=foldV;
        animatorP.addListener(new AnimatorListenerAdapter() {  
            @Override  
            public void onAnimationEnd(Animator animation) {  
                // The folded container is emptied and hidden only at the end, so it stays visible
                // while it shrinks.
                foldLayout.removeAllViews();
                foldLayout.setVisibility(View.GONE);
                EzAcTaskTime.this.isAni = false;
            }  
        }); 
        final LinearLayout openLayout=openV;
		animatorP.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	            @Override
	            public void onAnimationUpdate(ValueAnimator valueAnimator) {
		                lpOpenV.height = (Integer)valueAnimator.getAnimatedValue();
		                // Each frame splits the fixed height, e.g. expandHeight 300 and animated
		                // value 120 give the folded container 180.
		                lpFoldV.height = expandHeight - lpOpenV.height;
		                openLayout.requestLayout();
		                foldLayout.requestLayout();
	            }
	        });
        animatorP.start();
	}
	
	private View.OnClickListener onTimeBarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("ICY","on bar click:" + EzAcTaskTime.this.isAni);
			// A tap during an animation is dropped instead of starting a second switch.
			if (EzAcTaskTime.this.isAni)
				return;
			
			int temp = TimeBar_Begin;
			if(v.getId() == R.id.ez_tasktime_lc_begin){
				temp = TimeBar_Begin;
			} else if (v.getId() == R.id.ez_tasktime_lc_end){
				temp = TimeBar_End;
			}
			// Tapping the bar that is already open does nothing, so isAni is only set when an
			// animation actually starts.
			if (temp != EzAcTaskTime.this.curTimeBar) {
				isAni = true;
				setTimeBarOpenWithAni(temp);
			}
		}
	};
	
	private View.OnClickListener onRepeatClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			Bundle b = new Bundle();
			// The repeat map goes to the repeat screen only when present; start_time is sent in
			// milliseconds.
			if(repeat != null){
				SerializableMap sRepeat = new SerializableMap();
				sRepeat.setMap(repeat);
				b.putSerializable(Key_RepeatData, sRepeat);
			}
			
			b.putLong("start_time", beginTime);

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(beginTime);
			
			i.putExtras(b);
			i.setClass(mContext, EzAcTaskRepeat.class);

			startActivityForResult(i,RequestCode_Repeat);
			overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};
	
	/**
	 * Ends a repeating task: the end is set to the last second of the begin day, or of today if
	 * that is earlier, then stored in the map and in the database row whose uid matches.
	 */
	private View.OnClickListener onEndRepeatClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(repeat != null){
				String repeatId = repeat.get("uid");
				String spaceId = schedule.get("team_id");
				if (!TextUtils.isEmpty(repeatId)){
					// beginTime is divided by 1000 because this MyData call takes seconds.
					long endTimeInSec = MyData.getDayEndInSecFormSec(beginTime/1000);
					long todayEndInSec = MyData.getDayEndInSec();
					// A begin day already past, or today itself, gives today's day end, so the
					// repeat stops no earlier than today.
					if(endTimeInSec <= todayEndInSec){
						endTimeInSec = todayEndInSec; //如果是当天到23：59
					}
					
					// The map is updated along with the database so the description and the
					// returned result show the ended state.
					repeat.put("repeat_end", "" + endTimeInSec);
					repeat.put("status", "1");
					
					MScheduleRepeat rp = new MScheduleRepeat(spaceId);
					rp.setData("repeat_end", endTimeInSec).setData("status", 1);
					Condition c = new Condition();
					c.rawAdd("uid", repeatId);
					rp.update(c);
					
					Button btEndRepeat = ((Button) findViewById(R.id.ez_tasktime_bt_endrepeat));	//按钮
					btEndRepeat.setEnabled(false);			//按钮设置为disabled
					btEndRepeat.setText(R.string.label_repeat_ended);
					
					TextView tvR = ((TextView) findViewById(R.id.tv_repeatmode));  //重复描述
					tvR.setText(Repeat.getRepeatDescribe(repeat, mContext));
					
					// The screen closes at once, passing back the changed repeat map.
					finishAndPassSetting();  //结束终止设置并返回修改的Repeat结果
				}
			}
		}
	};
	
	/**
	 * A Calendar seeded with the current value gets only the picker's fields, so seconds and
	 * milliseconds of the old time carry over.
	 */
	private TimePicker.OnDateChangedListener onTimeChange = new TimePicker.OnDateChangedListener() {
		public void onDateChanged(TimePicker view, int year, int monthOfYear,int dayOfMonth, int hourOfDay, int min) {
			Log.d("ICY","year:" + year + ",month:" + monthOfYear + ",day:" + dayOfMonth + ",hour:" + hourOfDay + ",min:" + min);
			Calendar c = Calendar.getInstance();
			if(curTimeBar == TimeBar_Begin){
				c.setTimeInMillis(beginTime);
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, min);
				
				beginTime = c.getTimeInMillis();
			}else{
				c.setTimeInMillis(endTime);
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, min);
				
				endTime = c.getTimeInMillis();
			}
			
			// updateTimeDisplay runs first because it may move endTime; updataRepeat then
			// re-anchors the rule on the new beginTime.
			updateTimeDisplay();		// 更新显示开始，结束时间
			updataRepeat();				// 重复规则联动,日期联动
		}
	};
	
	/**
	 * Only while the begin picker is active is endTime pushed to one hour after beginTime when it
	 * would come first; e.g. begin 10:30 and end 10:00 give end 11:30.
	 */
	private void updateTimeDisplay() {
		if(this.curTimeBar == TimeBar_Begin){
			if(this.beginTime  > this.endTime){ //保证开始时间小于结束时间
				this.endTime = this.beginTime + 3600000L;
			}
		}
	
		TextView tvBegin = (TextView) findViewById(R.id.ez_tasktime_tv_begin_time);
		TextView tvEnd = (TextView) findViewById(R.id.ez_tasktime_tv_end_time);
		
		// The active label is blue and selected and the other plain; both texts are rebuilt so the
		// all-day flag takes effect.
		if (this.curTimeBar == TimeBar_Begin){
			tvBegin.setTextColor(0xff039be5);
			tvBegin.setSelected(true);
			tvEnd.setTextColor(0xcc000000);
			tvEnd.setSelected(false);
			tvBegin.setText(getTimeStr(this.beginTime, this.isAllDay,true));
			tvEnd.setText(getTimeStr(this.endTime, this.isAllDay,false));
		}else{
			tvBegin.setTextColor(0xcc000000);
			tvBegin.setSelected(false);
			tvEnd.setTextColor(0xff039be5);
			tvEnd.setSelected(true);
			tvBegin.setText(getTimeStr(this.beginTime, this.isAllDay,false));
			tvEnd.setText(getTimeStr(this.endTime, this.isAllDay,true));
		}
		
	}
	
	//设置重复规则联动 更新重复规则
	private void updataRepeat(){
		if(repeat == null){ 
			return;	
		}
		int repeatMode = Repeat.getRepeatMode(repeat);
		if(repeatMode == 0){   //无重复规则
			return;
		}
		long repeatEndInSec = Long.parseLong(repeat.get("repeat_end"));
		// An end before the new begin would leave no occurrences, so it becomes 0; e.g. repeat_end
		// 50 is 50000 ms, earlier than begin 90000, so it is reset.
		if(repeatEndInSec != 0 && repeatEndInSec * 1000 < this.beginTime){ //重复结束时间会比开始时间早，修改为重复至永远
			repeatEndInSec = 0;
			repeat.put("repeat_end", "" + repeatEndInSec);
		}
		
		switch(repeatMode){
			case 1:  //day
			{
				repeat.put("repeat_start_day", "" + MyData.getDayBeginInMil(this.beginTime)/1000);
				// Intervals are in seconds: one day is 86400.
				repeat.put("day_interval", "" + 1 * 24 * 3600);
				break;
			}
			case 2:  //month,默认开始时间当前的月份
			{
				//修改默认开始时间为当前的年月日，周期为1个月
				repeat.put("repeat_start_year", "" + Repeat.getYear(this.beginTime));
				repeat.put("repeat_start_month", "" + Repeat.getRealMonth(this.beginTime));
				repeat.put("month_interval", "1");
				repeat.put("day", "" + Repeat.getDayofMonth(this.beginTime));
				break;
			}
			case 3: //year
			{
				repeat.put("repeat_start_year", "" + Repeat.getYear(this.beginTime));
				repeat.put("year_interval", "1");  
				repeat.put("month", "" + Repeat.getRealMonth(this.beginTime));
				repeat.put("day", "" + Repeat.getDayofMonth(this.beginTime));
				break;
			}
			case 4: //week,修改默认开始时间当前的年月日，周期为1周
			{
				// start week
				long weekStartInSec = Repeat.getWeekFirstDay(this.beginTime);
				weekStartInSec = weekStartInSec/1000; //转换为秒
				repeat.put("repeat_start_week", "" + weekStartInSec);
				// One week in seconds is 604800.
				repeat.put("week_interval", "" + 7 *24 *3600);
				break;
			}
			// Mode 5 writes the same week start and interval as mode 4.
			case 5:
			{
				// start week
				long weekStartInSec = Repeat.getWeekFirstDay(this.beginTime);
				weekStartInSec = weekStartInSec/1000; //转换为秒
				repeat.put("repeat_start_week", "" + weekStartInSec);
				repeat.put("week_interval", "" + 7 *24 *3600);
				break;
			}
		}
		
		TextView tvR = ((TextView) findViewById(R.id.tv_repeatmode));  //重复描述
		tvR.setText(Repeat.getRepeatDescribe(repeat, mContext));
	}
	
	/**
	 * Always the date with year and abbreviated weekday and month; a 24-hour time follows after
	 * spaces only when isAllDay is 0.
	 */
	private String getTimeStr(long timeIMillis,int isAllDay,boolean isCur) {
		String result = DateUtils.formatDateTime(this,timeIMillis,DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_ABBREV_MONTH);
		if(isAllDay == 0)
			result +="     " + DateUtils.formatDateTime(this,timeIMillis,DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_24HOUR);
		return result;
	}

	@Override
	protected void finishAndPassSetting() {
		
		// On a repeating task with repeat data opened in View mode, only the repeat map goes back
		// and the schedule map is empty. The begin/end order check is skipped. schedule must hold
		// is_repeat here, or equals throws.
		if(openMode == TkEmOpenMode.View.getMode() && schedule.get("is_repeat").equals("1") && this.repeat != null){   
			//在任务详情中，点击终止循环，不需要对开始结束时间领取排序
			Intent i = new Intent();
			Bundle b = new Bundle();
			
			SerializableMap sRepeat = new SerializableMap();
			sRepeat.setMap(repeat);
			b.putSerializable(Key_RepeatData, sRepeat);
			
			SerializableMap sSchedule = new SerializableMap();
			sSchedule.setMap(null);
			b.putSerializable(Key_ScheduleData, sSchedule);
			i.putExtras(b);
			setResult(Activity.RESULT_OK,i);
			
		} else {
			// All-day tasks compare only their day starts, so the same day with any clock times
			// passes; other tasks compare raw milliseconds. On failure a toast shows and the
			// screen stays open.
			if(isAllDay == 1){
				if(MyData.getAllDayEventStartInSec(this.beginTime) > MyData.getAllDayEventStartInSec(this.endTime)){
					Toast.makeText(mContext, R.string.tip_endtime_is_before_begin, Toast.LENGTH_SHORT).show();
					return;
				}
			} else if(this.beginTime  > this.endTime){
				Toast.makeText(mContext, R.string.tip_endtime_is_before_begin, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The edits are compared with the untouched values still in schedule; if nothing
			// changed, a schedule holder with a null map is returned.
			int oldIsAllDay = Integer.parseInt(this.schedule.get("is_all_day"));
			long oldBegin = Long.parseLong(this.schedule.get("start_at")) * 1000L;
			long oldEnd = Long.parseLong(this.schedule.get("end_at")) * 1000L;
			
			Intent i = new Intent();
			Bundle b = new Bundle();
			
			SerializableMap sSchedule = new SerializableMap();
			if(oldIsAllDay == isAllDay && oldBegin == beginTime && oldEnd == endTime){
				sSchedule.setMap(null);
				b.putSerializable(Key_ScheduleData, sSchedule);
			}else{
				// All-day values come from MyData and are stored unchanged, while timed values are
				// milliseconds divided by 1000; both branches also rewrite the beginTime and
				// endTime fields or the map.
				if(isAllDay == 1){
					beginTime=MyData.getAllDayEventStartInSec(beginTime);
					endTime=MyData.getAllDayEventEndInSec(endTime);
					this.schedule.put("start_at",""+ beginTime);
					this.schedule.put("end_at",""+ endTime);
				}else{
					this.schedule.put("start_at",""+ beginTime/1000);
					this.schedule.put("end_at",""+ endTime/1000);	
				}
				
				this.schedule.put("is_all_day",""+ isAllDay);
				sSchedule.setMap(schedule);
				b.putSerializable(Key_ScheduleData, sSchedule);
			}
			
			// The repeat map is always returned, null included, so the caller sees the removal of
			// a rule too.
			SerializableMap sRepeat = new SerializableMap();
			sRepeat.setMap(repeat);
			b.putSerializable(Key_RepeatData, sRepeat);
			
			i.putExtras(b);
			setResult(Activity.RESULT_OK,i);
			
		}
		
		// The base class is called only after setResult, so the result is already in place when it
		// runs.
		super.finishAndPassSetting();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without repeat data clears the rule; a missing bundle leaves both repeat and
		// the label unchanged.
		if (requestCode == RequestCode_Repeat && resultCode == Activity.RESULT_OK) {
			Bundle b = data.getExtras();
			if (b != null) {
				TextView tvR = ((TextView) findViewById(R.id.tv_repeatmode)); 
				if (b.containsKey(Key_RepeatData)) {
					SerializableMap sRepeat = (SerializableMap) b.getSerializable(Key_RepeatData);
					repeat = sRepeat.getMap();
				} else{
					repeat = null;
				}
				tvR.setText(Repeat.getRepeatDescribe(repeat, mContext));
			}
		}
	}
}
