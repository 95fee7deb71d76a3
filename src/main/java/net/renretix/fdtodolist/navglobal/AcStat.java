/*
 * Shows a signed-in user's task statistics for today, the current week and the current month on
 * three swipeable pages, and shares the visible page as a picture with text. onCreate checks the
 * service and login state, then initUI runs one time-ranged task query. The MTask callback runs
 * arrangeData, which fills the shared data list in day, week, month order, and then updateUI,
 * which writes that list into the three views by index. Sharing first renders the share root into
 * a watermarked JPEG and then opens a chooser dialog. That dialog calls onAppChoose, which sends
 * the picture and a score-based text through Weibo, Qzone, Weixin or a system chooser.
 */
package net.renretix.fdtodolist.navglobal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.util.MyData;

import com.android.volley.toolbox.NetworkImageViewRound;
import com.astuetz.PagerSlidingTabStrip;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.adapter.AdapterStat;
import net.renretix.fdtodolist.common.fg.FgDialogShareChooser;
import net.renretix.fdtodolist.opensocial.qq.ThreadManager;
import net.renretix.fdtodolist.opensocial.weibo.AccessTokenKeeper;
import net.renretix.fdtodolist.service.CoreService;
import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * Also acts as the Weibo share response handler and as the listener of the share chooser dialog,
 * so both SDK callbacks and dialog picks come back into this activity.
 */
public class AcStat extends SwipeBackActivity implements IWeiboHandler.Response, FgDialogShareChooser.ShareChooserListener{
	/**
	 * Top score that getRate can return; it matches a five-star rating bar, since the score is
	 * passed straight to setRating.
	 */
	private static final int MaxRate = 5;
	/**
	 * Per-period task counts used by getRate as the scale in the tanh term; a larger number makes
	 * the same finished/unfinished ratio score lower.
	 */
	private static final int NormalTaskNumber_Day = 5;
	private static final int NormalTaskNumber_Week = 25;
	private static final int NormalTaskNumber_Month = 100;

	private Context mContext;
	/**
	 * Static, so the instance created in the latest onCreate is the one that doShareToQzone uses.
	 */
	private static Tencent mTencent;
	
	/**
	 * Chooses the page that opens first; it stays -1 until onCreate sets it to day review or reads
	 * it from the intent.
	 */
	private int statType = -1;
	
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private AdapterStat adapter;
	private List<View> views;
	/**
	 * Three maps in the fixed order day, week, month, so index i matches views.get(i) and the tab
	 * at position i.
	 */
	private ArrayList<Map<String,String>> data;
	
	/**
	 * Period bounds are epoch seconds; each day and month end is the next period's first second
	 * (exclusive), while each week end is the week's last second (inclusive).
	 */
	private long todayBeginInSec, todayEndInSec;
	private long weekBeginInSec, weekEndInSec;
	private long monthBeginInSec, monthEndInSec;
	
	private MTask mTask;
	
	private LinearLayout lcAchieve;
	protected ImageButton ibtBack;
	
	/**
	 * Created and registered in onCreate; also used by onNewIntent and sendMultiMessage.
	 */
	private IWeiboShareAPI mWeiboShareAPI = null;
	private RelativeLayout rlShareRoot;
	/**
	 * Last generated share picture; it is recycled before the next one is drawn and is handed as a
	 * bitmap to Weibo, while the other targets get its file path.
	 */
	private Bitmap sharePicBmp = null;
	private String sharePicPath = null;
	
	/**
	 * Values of the Key_Stat_Type intent extra; 1 opens page 0 and 2 opens page 1, and any other
	 * value leaves the pager on its default page.
	 */
	public static final int Stat_Type_DayReview = 1;
	public static final int Stat_Type_WeekReview = 2;
	
	/**
	 * Key_Stat_Type is read from intent extras, and the other keys name the fields of each map in
	 * data.
	 */
	public static final String Key_Stat_Type = "stat_type";
	public static final String Key_Stat_Time = "time";
	public static final String Key_Stat_Finished = "finshed";
	public static final String Key_Stat_Unfinished = "unfinished";
	public static final String Key_Stat_Score = "score";

	/**
	 * Only builds the screen when the core service is ready and a user is logged in; otherwise it
	 * redirects or finishes before any UI or SDK setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_stat);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		
		this.mContext = this;
		// When the service is not prepared, Main is started instead and this activity finishes
		// without touching views or SDKs.
		if (!CoreService.isPrepared()) {
			Intent i = new Intent();
            i.setClass(mContext, Main.class);
            startActivity(i);
            finish();
		} else {
			// Refreshes user and team info once and checks login again, so a stale login flag gets
			// one retry before the screen gives up.
			if(!DUserInfo.getInstance().isLogin()){
				DUserInfo.getInstance().updateUserInfo(false);
				DUserInfo.getInstance().updateTeamInfo(false);
				if(!DUserInfo.getInstance().isLogin()){
					finish();
					return;
				}
			}
			
			// All three pages use the same item layout, and buildViews fills them by index from
			// data.
			this.views = new ArrayList<View>();
			this.views.add(this.getLayoutInflater().inflate(R.layout.ez_it_stat, null));
			this.views.add(this.getLayoutInflater().inflate(R.layout.ez_it_stat, null));
			this.views.add(this.getLayoutInflater().inflate(R.layout.ez_it_stat, null));
			
			// Day review is the default when no stat_type extra is passed.
			this.statType = Stat_Type_DayReview;
			
			Bundle b = getIntent().getExtras();
			if(b!= null){
				if(b.containsKey(Key_Stat_Type)){
					this.statType = b.getInt(Key_Stat_Type);
				}
			}
			
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
	        mWeiboShareAPI.registerApp();
	        // A restored activity may have been recreated while Weibo was in front, so its pending
	        // response is delivered here; fresh starts get responses through onNewIntent instead.
	        if (savedInstanceState != null) {
	            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
	        }
	        
	        // Stored in the static field that doShareToQzone checks for null.
	        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
			
			this.initUI();
		}
	}
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("UserAchievement");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserAchievement");
		MobclickAgent.onPause(this);
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Weibo returns share results by relaunching this activity, and they are forwarded to
	 * onResponse.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }
	
	/**
	 * Applies the exit animation to every finish call, including the redirects in onCreate.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.ac_f_l_ease_in, R.anim.ac_t_r_out);
	}
	
	/**
	 * Wires the buttons and profile header, hides the stats behind a loading view, and starts the
	 * query; the views are filled only when the MTask callback arrives.
	 */
	private void initUI() {
		ibtBack = (ImageButton) findViewById(R.id.ibt_back);
		ibtBack.setOnClickListener(onBackClick);
		
		// Created empty here and filled by arrangeData, so a share before the query returns finds
		// no entry and ends in the error toast.
		data = new ArrayList<Map<String,String>>();
		
		ImageButton ibtShare = (ImageButton) findViewById(R.id.share);
		ibtShare.setOnClickListener(onShareClick);
		
		this.rlShareRoot = (RelativeLayout) findViewById(R.id.fm_achieve_ll_shareroot);
		
		this.lcAchieve = (LinearLayout) findViewById(R.id.fg_stat_lc_achieve);
		
		NetworkImageViewRound avatar = (NetworkImageViewRound) findViewById(R.id.fg_stat_avatar);
		avatar.setImageUrl(DUserInfo.getInstance().getAsStr(DUserInfo.AVATAR), ImageCacheManager.getInstance().getImageLoader());
		TextView tvName = (TextView) findViewById(R.id.fg_stat_tv_username);
		tvName.setText(DUserInfo.getInstance().getAsStr(DUserInfo.NICKNAME));
		TextView tvIntro = (TextView) findViewById(R.id.fg_stat_tv_intro);
		tvIntro.setText(DUserInfo.getInstance().getAsStr(DUserInfo.INTRO));
		
		this.tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		this.pager = (ViewPager) findViewById(R.id.fg_stat_viewpager);
		
		lcAchieve.setVisibility(View.INVISIBLE);
		CWEmptyView.buildSimpleEmptyView((LinearLayout) findViewById(R.id.emptyview), null, getString(R.string.loading)).setVisibility(View.VISIBLE);
		
		// The override is the only path back from the query: results are counted first and then
		// drawn, and updateUI relies on arrangeData having filled data.
		this.mTask = new MTask(DUserInfo.getInstance().getCurSpaceId()) {
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList, searchID);
				
				arrangeData(rsList);
				updateUI();
			}
		};
		
		updateData();
	}
	
	/**
	 * Computes all six period bounds, then queries the union of the month and the week so that one
	 * result set can be counted three ways.
	 */
	private void updateData(){
		this.todayBeginInSec = MyData.getDayBeginInMil() / 1000;
		this.todayEndInSec = MyData.getNextDay0C() / 1000;
		
		// The calendar starts from today's midnight, so the week bounds are based on the same day
		// as todayBeginInSec.
		Calendar c = Calendar.getInstance();
		
		c.setTimeInMillis(this.todayBeginInSec * 1000);
		int todayWeek = c.get(Calendar.DAY_OF_WEEK);
		// weeks start on Monday, so Sunday belongs to the previous week
		if(todayWeek == Calendar.SUNDAY){
			c.add(Calendar.DATE, -1);
		}
		
		// Setting DAY_OF_WEEK to Monday moves within the calendar's current week; for example, a
		// Wednesday becomes the Monday two days earlier at 00:00:00.000.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		this.weekBeginInSec = c.getTimeInMillis() / 1000;
		
		// Six days after Monday is Sunday, and with the time at 23:59:59.999 the division by 1000
		// gives the week's last whole second.
		c.add(Calendar.DATE, 6);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		this.weekEndInSec = c.getTimeInMillis() / 1000;
		
		// The month is taken from the current time, not from todayBeginInSec; only the day and
		// time fields are reset to reach the first of the month at midnight.
		c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		this.monthBeginInSec = c.getTimeInMillis() / 1000;
		
		// Adding one month gives the next month's first midnight, which arrangeData uses as an
		// exclusive end.
		c.add(Calendar.MONTH, 1);
		this.monthEndInSec = c.getTimeInMillis() / 1000;
		
		// Widens the range when the week crosses a month edge; for example, a week from Monday the
		// 29th to Sunday the 4th starts the query at the 29th of the previous month. Adding 1 to
		// weekEndInSec makes it an exclusive bound like monthEndInSec.
		long selcetEndInSec = monthEndInSec, selectBegInSec = monthBeginInSec;
		if(monthEndInSec < weekEndInSec){
			selcetEndInSec = weekEndInSec + 1;
		}
		if(monthBeginInSec > weekBeginInSec){
			selectBegInSec = weekBeginInSec;
		}
		
		// The result arrives asynchronously in receSelectResult; the meaning of the last two
		// arguments is defined by MTask.
		mTask.getAllSpaceTaskWithStatusByTime(DUserInfo.getInstance().getUserIdAsStr(), selectBegInSec, selcetEndInSec, 0, true);
	}
	
	/**
	 * Replaces the loading view with the stats and builds a new adapter on each call, so repeated
	 * results simply redraw all three pages.
	 */
	private void updateUI(){
		lcAchieve.setVisibility(View.VISIBLE);
		findViewById(R.id.emptyview).setVisibility(View.GONE);
		
		buildViews();
		
		// The pager and tabs are attached only after the views are filled, so they never show
		// empty pages.
		this.adapter = new AdapterStat(views);
		this.pager.setAdapter(this.adapter);
		this.tabs.setViewPager(pager);
		
		if(this.statType == Stat_Type_DayReview){
			this.pager.setCurrentItem(0);
		} else if(this.statType == Stat_Type_WeekReview){
			this.pager.setCurrentItem(1);
		}
	}
	
	/**
	 * Counts tasks per period from the combined result and then replaces data with three maps
	 * holding the date label, finished and unfinished counts, and score.
	 */
	private void arrangeData(ArrayList<Map<String, String>> rsList){
		int dayTotal = 0;
		int dayFinished = 0;
		
		int weekTotal = 0;
		int weekFinished = 0;
		
		int monthTotal = 0;
		int monthFinished = 0;
		
		// A task can count in more than one period, for example today, this week and this month
		// together; rows without start_at are skipped.
		for(int i = 0; i < rsList.size(); i++){
			Map<String, String> item = rsList.get(i);
			Log.d("ICY", "the list :" + item);
			if(item.containsKey("start_at")){
				long time = 0;
				int finished = 0;
				// If either field fails to parse, time is reset to 0, which lies before every
				// period start, so the row is not counted anywhere.
				try{
					time = Long.parseLong(item.get("start_at"));
					finished = Integer.parseInt(item.get("status"));
				}catch(Exception e){
					time = 0;
				}
				
				// The day uses a half-open range [begin, next midnight), the week uses an
				// inclusive range up to its last second, and the month is half-open like the day.
				if(time >= todayBeginInSec && time < todayEndInSec){
					dayTotal++;
					if(finished == 1){
						dayFinished++;
					}
				}
				
				if(time >= weekBeginInSec && time <= weekEndInSec){
					weekTotal++;
					if(finished == 1){
						weekFinished++;
					}
				}
				
				if(time >= monthBeginInSec && time < monthEndInSec){
					monthTotal++;
					if(finished == 1){
						monthFinished++;
					}
				}
			}
		}
		
		// Unfinished is derived as total minus finished, so only a status of exactly 1 counts as
		// finished and every other status counts as unfinished.
		float dayRate = getRate(dayFinished, dayTotal - dayFinished, NormalTaskNumber_Day);
		float weekRate = getRate(weekFinished, weekTotal - weekFinished, NormalTaskNumber_Week);
		float monthRate = getRate(monthFinished, monthTotal - monthFinished, NormalTaskNumber_Month);
		
		// Cleared before adding, so data always holds exactly three maps after this call and
		// buildViews can index them by page.
		data.clear();
		Map<String,String> achieveItem = new HashMap<String,String>();
		achieveItem.put(Key_Stat_Time, DateUtils.formatDateTime(mContext, this.todayBeginInSec * 1000, DateUtils.FORMAT_ABBREV_ALL));
		achieveItem.put(Key_Stat_Finished, "" + dayFinished);
		achieveItem.put(Key_Stat_Unfinished, "" + (dayTotal - dayFinished));
		achieveItem.put(Key_Stat_Score, "" + dayRate);
		data.add(achieveItem);
		
		Map<String,String> achieveItem1 = new HashMap<String,String>();
		achieveItem1.put(Key_Stat_Time, DateUtils.formatDateRange(mContext, this.weekBeginInSec * 1000, this.weekEndInSec * 1000, DateUtils.FORMAT_ABBREV_ALL));
		achieveItem1.put(Key_Stat_Finished, "" + weekFinished);
		achieveItem1.put(Key_Stat_Unfinished, "" + (weekTotal - weekFinished));
		achieveItem1.put(Key_Stat_Score, "" + weekRate);
		data.add(achieveItem1);
		
		Map<String,String> achieveItem2 = new HashMap<String,String>();
		// One second is taken off the exclusive month end, so the label ends on the last day of
		// this month instead of the first day of the next.
		achieveItem2.put(Key_Stat_Time, DateUtils.formatDateRange(mContext, this.monthBeginInSec * 1000, (this.monthEndInSec - 1) * 1000, DateUtils.FORMAT_ABBREV_ALL));
		achieveItem2.put(Key_Stat_Finished, "" + monthFinished);
		achieveItem2.put(Key_Stat_Unfinished, "" + (monthTotal - monthFinished));
		achieveItem2.put(Key_Stat_Score, "" + monthRate);
		data.add(achieveItem2);
	}
	
	/**
	 * Returns a score in [0, MaxRate]: the finished ratio multiplied by tanh(finished² / (normal ×
	 * unfinished)), so a high ratio with few tasks still scores lower. For example, 4 finished, 1
	 * unfinished and normal 5 give 0.8 × tanh(3.2) × 5 ≈ 3.99, while 2 finished and 2 unfinished
	 * give 0.5 × tanh(0.4) × 5 ≈ 0.95.
	 */
	private float getRate(int finished, int unfinished, int NormalTotalNumber){
		float rate;
		
		// No finished tasks always scores 0, which also avoids 0/0 when both counts are zero.
		if(finished == 0){
			rate = 0.0f;
		} else {
			double tempF = 1.0 * finished, tempUnf = 1.0 * unfinished;
			double a = tempF / (tempF + tempUnf);
			double b;
			// With nothing unfinished the tanh argument would divide by zero, so the factor is set
			// to 1 and the score reaches MaxRate.
			if(tempUnf == 0){
				b = 1.0;
			} else {
				b = Math.tanh((tempF * tempF) / (NormalTotalNumber * tempUnf));
			}
			
			rate = (float)(a * b * MaxRate);
		}
		
		return rate;
	}
	
	/**
	 * Each string array must hold at least three entries: the finished label, the unfinished label
	 * and the rating label, in that order.
	 */
	private void buildViews(){
		ArrayList<String[]> tips = new ArrayList<String[]>();
		tips.add(getResources().getStringArray(R.array.stat_day));
		tips.add(getResources().getStringArray(R.array.stat_week));
		tips.add(getResources().getStringArray(R.array.stat_month));
		
		// Bounded by both lists, so a page without a data entry keeps its earlier content.
		for(int i = 0; i < this.views.size() && i < this.data.size(); i++){//build three views
			View v = views.get(i);
			
			if(v != null){
				TextView tvTime = (TextView) v.findViewById(R.id.it_stat_tv_date);
				tvTime.setText(data.get(i).get(Key_Stat_Time));
				
				TextView tvFinished = (TextView) v.findViewById(R.id.it_stat_tv_finished);
				// The counts are inserted as bold coloured HTML after the resource label, green
				// for finished and orange for unfinished.
				tvFinished.setText(Html.fromHtml(tips.get(i)[0] + "<font color='#689f38' ><b>" + data.get(i).get(Key_Stat_Finished) + "</b></font>"));
				
				TextView tvUnfinished = (TextView) v.findViewById(R.id.it_stat_tv_unfinished);
				tvUnfinished.setText(Html.fromHtml(tips.get(i)[1] + "<font color='#ff5722' ><b>" +  data.get(i).get(Key_Stat_Unfinished) + "</b></font>"));
				
				TextView tvRbLabel = (TextView) v.findViewById(R.id.it_stat_rating_label);
				tvRbLabel.setText(tips.get(i)[2]);
				
				RatingBar rbScore = (RatingBar) v.findViewById(R.id.it_stat_rb_score);
				// The score goes into data as a string and is parsed back here; the value comes
				// from getRate, so it is a float string.
				rbScore.setRating(Float.parseFloat(data.get(i).get(Key_Stat_Score)));
			}
		}
	}
	
	/***********************************************
	 * 
	 * Listener Function
	 * 
	 ***********************************************/
	private View.OnClickListener onShareClick = new View.OnClickListener() {
		// The picture is made before the dialog opens, so it shows the page as it was when Share
		// was tapped.
		@Override
		public void onClick(View v) {
			sharePicPath = generateSharePic();
			
			showShareAppChoose();
		}
	};
	
	private View.OnClickListener onBackClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			aniFinish();
		}
	};
	
	/**
	 * finish already applies its own transition, and this call then sets a second one.
	 */
	private void aniFinish(){
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
	
	/**
	 * share
	 */
	private void showShareAppChoose(){
		// The chooser dialog calls back onAppChoose with the picked app type.
		FragmentManager fm = getSupportFragmentManager();
		FgDialogShareChooser shareDialog = FgDialogShareChooser.newInstance(FgDialogShareChooser.ShareType_Achievement);
		shareDialog.show(fm, "");
	}
	
	/**
	 * Builds the title and text from the visible page's score, stops with an error toast if no
	 * text was produced, then sends to the chosen target; unknown types do nothing.
	 */
	@Override
	public void onAppChoose(int appType) {
		// Index 0 is the title and index 1 is the content, as set at the end of
		// generateShareContent.
		String[] shareTC = generateShareContent();	
		String shareContent = shareTC[1];
		String shareTitle = shareTC[0];
		if(TextUtils.isEmpty(shareContent)){
			Toast.makeText(mContext, R.string.tip_share_error, Toast.LENGTH_SHORT).show();
			return;
		}
		String shareTargetUrl = getString(R.string.qzone_share_target_url);
		switch(appType){
			case FgDialogShareChooser.ShareApp_Weibo://内嵌微博
				shareToWeibo(sharePicBmp, shareContent);
				break;
			case FgDialogShareChooser.ShareApp_QZone://qzone
				shareToQzone(shareTitle, shareContent, shareTargetUrl, sharePicPath);
				break;
			case FgDialogShareChooser.ShareApp_Weixin://微信
				shareToWeixin(shareContent, sharePicPath);
				break;
			case FgDialogShareChooser.ShareApp_Other://其它
				shareToOther(shareTitle, shareContent, sharePicPath);
				break;
		}
	}
	
	private void shareToWeibo(Bitmap sharePic, String shareContent){
		
		sendMultiMessage(sharePic, shareContent);
	}
	
	/**
	 * Sends directly to an installed app whose package or activity name contains the Qzone marker,
	 * and falls back to the Tencent SDK otherwise.
	 */
	private void shareToQzone(String shareTitle, String shareContent, String targetUrl, String picPath){
		String type="com.qzone";
		boolean hasQzoneApp = false;
		ResolveInfo qzoneAppInfo = null;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		// Lists every activity that accepts an image share; the first match ends the search.
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()){
			for (ResolveInfo info : resInfo) {
				Log.d("ICYY", "the activity info:" + info.activityInfo.name.toLowerCase());
				if (info.activityInfo.packageName.toLowerCase().contains(type) || 
						info.activityInfo.name.toLowerCase().contains(type) ) {
					hasQzoneApp = true;
					qzoneAppInfo = info;
					break;
				}
			}
		}
		
		if(hasQzoneApp){
			shareToQzoneWithQzoneApp(qzoneAppInfo, picPath, shareContent);
		} else {
			shareToQzoneWithSdk(shareTitle, shareContent, targetUrl, picPath);
		}
	}
	
	/**
	 * Targets only the activity whose name contains the timeline marker; without it a toast is
	 * shown and nothing is sent.
	 */
	private void shareToWeixin(String shareContent, String picPath){
		String type="com.tencent.mm.ui.tools.sharetotimelineui";
		boolean hasWeixinApp = false;
		ResolveInfo weixinAppInfo = null;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()){
			for (ResolveInfo info : resInfo) {
				Log.d("ICYY", "the activity info:" + info.activityInfo.name.toLowerCase());
				if (info.activityInfo.packageName.toLowerCase().contains(type) || 
						info.activityInfo.name.toLowerCase().contains(type) ) {
					hasWeixinApp = true;
					weixinAppInfo = info;
					break;
				}
			}
		}
		
		if(hasWeixinApp){
			// replaceAll treats the topic tag resource as a regular expression, so regex
			// metacharacters in that string change what is matched.
			String s = shareContent.replaceAll(getString(R.string.share_topic_tag), getString(R.string.share_from));
			
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setComponent(new ComponentName(weixinAppInfo.activityInfo.packageName, weixinAppInfo.activityInfo.name));
			shareIntent.setType("image/*");
			shareIntent.putExtra("Kdescription", s);
	        shareIntent.putExtra(Intent.EXTRA_TEXT, s);
	        if(!TextUtils.isEmpty(picPath)){
	    		File picF = new File(picPath);
	    		Uri uri = Uri.fromFile(picF);
	    		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	    	}
	        // NEW_TASK is needed to start another app's activity, and the read grant goes with the
	        // picture URI.
	        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);  
	        startActivity(shareIntent); 
		} else {
			Toast.makeText(mContext, R.string.tip_share_no_weixin, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Lets the system chooser pick any app that accepts an image share; the exception path covers
	 * the case where no activity can be started.
	 */
	private void shareToOther(String title, String shareContent, String picPath){
		try{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_TEXT, shareContent);
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra("Kdescription", shareContent);
			if(!TextUtils.isEmpty(picPath)){
				File picF = new File(picPath);
				Uri uri = Uri.fromFile(picF);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);  
			startActivity(Intent.createChooser(intent, getString(R.string.title_share_chooser)));
		}catch(Exception e){
			Toast.makeText(mContext, R.string.tip_shareapp_not_find, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds the SDK's share bundle; the picture is passed as a local path inside the image URL
	 * list, and a null path is added unchanged.
	 */
	private void shareToQzoneWithSdk(String shareTitle, String shareContent, String targetUrl, String picPath){
		String s = shareContent.replaceAll(getString(R.string.share_topic_tag), getString(R.string.share_from));
		final Bundle params = new Bundle();
	    // Request type 1 and the bundle keys follow the Tencent Qzone share parameters.
	    params.putInt("req_type", 1);
	    params.putString("title", shareTitle);
	    params.putString("summary", s);
	    params.putString("targetUrl", targetUrl);
	    ArrayList<String> imageUrls = new ArrayList<String>();
	    imageUrls.add(picPath);
	    params.putStringArrayList("imageUrl", imageUrls);
	    
	    doShareToQzone(params);
	}
	
	/**
	 * Sends only the picture and text to the matched Qzone activity; unlike the SDK path, it
	 * passes no title or target URL.
	 */
	private void shareToQzoneWithQzoneApp(ResolveInfo qzoneAppInfo, String picPath, String shareContent){
		String s = shareContent.replaceAll(getString(R.string.share_topic_tag), getString(R.string.share_from));
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setComponent(new ComponentName(qzoneAppInfo.activityInfo.packageName, qzoneAppInfo.activityInfo.name));
		shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, s);
        if(!TextUtils.isEmpty(picPath)){
    		File picF = new File(picPath);
    		Uri uri = Uri.fromFile(picF);
    		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    	}
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);  
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        
        startActivity(shareIntent); 
	}
	
	/**
	 * Reports the SDK share result as a toast for cancel, error or completion.
	 */
	IUiListener qZoneShareListener = new IUiListener() {
		@Override
		public void onCancel() {
			Toast.makeText(mContext, R.string.tip_share_cancel, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(mContext, R.string.tip_share_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(Object response) {
			Toast.makeText(mContext, R.string.tip_share_sucess, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Runs the SDK call on the main thread handler; it is skipped silently if the Tencent instance
	 * is null.
	 */
	private void doShareToQzone(final Bundle params) {
		ThreadManager.getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				if (mTencent != null) {
					mTencent.shareToQzone(AcStat.this, params,
							qZoneShareListener);
				}
			}
		});
	}
	
	/**
	 * Sends the text and bitmap as one Weibo message; a null bitmap from a failed picture is
	 * passed on unchanged.
	 */
	private void sendMultiMessage(Bitmap bmp, String shareContent) {

		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		TextObject textObject = new TextObject();
		textObject.text = shareContent;
		weiboMessage.textObject = textObject;

		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(bmp);
		weiboMessage.imageObject = imageObject;

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://sns.whalecloud.com/sina2/callback",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// An empty token is sent when none is stored, and the auth listener below saves the token
		// that Weibo returns.
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
		mWeiboShareAPI.sendRequest(this, request, authInfo, token, new WeiboAuthListener() {

            @Override
            public void onWeiboException( WeiboException arg0 ) {
            }

            @Override
            public void onComplete( Bundle bundle ) {
                // The new token replaces the stored one, so later shares reuse it.
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
            }

            @Override
            public void onCancel() {
            }
		});

	}

	/**
	 * Maps the Weibo result codes to the same toasts the Qzone listener uses; any other code is
	 * ignored.
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		switch (baseResp.errCode) {
        case WBConstants.ErrorCode.ERR_OK:
            Toast.makeText(this, R.string.tip_share_sucess,
                    Toast.LENGTH_SHORT).show();
            break;
        case WBConstants.ErrorCode.ERR_CANCEL:
            Toast.makeText(this, R.string.tip_share_cancel, 
                    Toast.LENGTH_SHORT).show();
            break;
        case WBConstants.ErrorCode.ERR_FAIL:
            Toast.makeText(this, R.string.tip_share_error,
                    Toast.LENGTH_SHORT).show();
            break;
		}
	}
	
	/**
	 * Picks a random title and content pair for the visible page's score band; any failure leaves
	 * both strings empty, and onAppChoose treats that as an error.
	 */
	private String[] generateShareContent(){
		String content = "";
		String title = "";
		String shareTC[] = new String[2];
		// The pager position indexes data directly because both use the order day, week, month.
		int curPager = pager.getCurrentItem();
	
		try{
			String rateStr = data.get(curPager).get(Key_Stat_Score);
			float rate = Float.parseFloat(rateStr);

			String[] shareContents;
			String[] shareTitles;
			// Bands: 5 and above, [4, 5), [3, 4), above 0 but below 3, and everything else,
			// including 0. For example, a score of 3.99 falls in the _3 band.
			if(rate >= 5){
				shareContents = getResources().getStringArray(R.array.achieve_sharecontent_5);
				shareTitles = getResources().getStringArray(R.array.achieve_sharetitle_5);
				// The same random index reads the titles array, so each titles array needs at
				// least as many entries as its contents array.
				int i = (int)(Math.random() * shareContents.length);
				content = shareContents[i];
				title = shareTitles[i];
			} else if(rate >= 4 && rate < 5){
				shareContents = getResources().getStringArray(R.array.achieve_sharecontent_4);
				shareTitles = getResources().getStringArray(R.array.achieve_sharetitle_4);
				int i = (int)(Math.random() * shareContents.length);
				content = shareContents[i];
				title = shareTitles[i];
			} else if(rate >= 3 && rate < 4){
				shareContents = getResources().getStringArray(R.array.achieve_sharecontent_3);
				shareTitles = getResources().getStringArray(R.array.achieve_sharetitle_3);
				int i = (int)(Math.random() * shareContents.length);
				content = shareContents[i];
				title = shareTitles[i];
			}  else if(rate > 0 && rate < 3){
				shareContents = getResources().getStringArray(R.array.achieve_sharecontent_2);
				shareTitles = getResources().getStringArray(R.array.achieve_sharetitle_2);
				int i = (int)(Math.random() * shareContents.length);
				content = shareContents[i];
				title = shareTitles[i];
			}   else{
				shareContents = getResources().getStringArray(R.array.achieve_sharecontent_0);
				shareTitles = getResources().getStringArray(R.array.achieve_sharetitle_0);
				int i = (int)(Math.random() * shareContents.length);
				content = shareContents[i];
				title = shareTitles[i];
			}
		} catch(Exception e){
			Log.d("ICY", "exception:" + e.toString());
		}
		
		shareTC[0] = title;
		shareTC[1] = content;
		return shareTC;
	}
	
	/**
	 * Renders the share root into a bitmap with a watermark strip below it and writes it as a JPEG
	 * to one fixed path, which each share overwrites; it returns null if drawing or writing fails.
	 */
	private String generateSharePic(){
		// The previous picture is recycled first, since this method replaces it every time.
		if(sharePicBmp!= null){
			sharePicBmp.recycle();
		}
		
		String SDPATH = Environment.getExternalStorageDirectory() + "/";
		String picPath = SDPATH + "gxtodo/" + "img/" + "achieve_share.jpg";
		File dir = new File(SDPATH + "gxtodo/" + "img/");
	    if (!dir.exists()){
	    	dir.mkdirs();
	    }
		
		// The drawing cache must be enabled and built before getDrawingCache returns the view's
		// bitmap, and it is disabled again at the end.
		rlShareRoot.setDrawingCacheEnabled(true);
		rlShareRoot.buildDrawingCache();
		Bitmap basePicBmp = rlShareRoot.getDrawingCache();//get the bitmap screenshot
		if(basePicBmp != null){
			try{
				Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.pic_watermark);
				//加水印
				int w = basePicBmp.getWidth(), h = basePicBmp.getHeight();
				watermark.getWidth();
				// The canvas is 40 px taller than the screenshot plus the watermark, leaving 20 px
				// above and below the watermark; for example, a 1000 px screenshot with a 60 px
				// watermark gives 1100 px, with the watermark at y = 1020.
				int waterH = watermark.getHeight();
				h = h + waterH + 40;
				sharePicBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas cv = new Canvas(sharePicBmp);
				cv.drawColor(0xfff1f1f1);
				cv.drawBitmap(basePicBmp, 0, 0, null);
				// The watermark is drawn 20 px from the left edge, over the background colour
				// below the screenshot.
				cv.drawBitmap(watermark, 20, h - waterH - 20, null);
				cv.save(Canvas.ALL_SAVE_FLAG);
				cv.restore();
				
				// JPEG at quality 100 to the fixed path; the same file is shared by the Qzone,
				// Weixin and other targets.
				FileOutputStream out = new FileOutputStream(picPath);
				sharePicBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			}catch(Exception e){
				e.printStackTrace();
				sharePicBmp = null;
				picPath = null;
			}
		}
		
		rlShareRoot.setDrawingCacheEnabled(false);
		return picPath;
	}
}
