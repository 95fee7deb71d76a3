/*
 * Settings screen that works only for a logged-in user once CoreService is prepared; otherwise
 * onCreate and onResume send the user to Main and close. Its rows open other settings activities,
 * web pages, the app market or the share flow. Sharing runs in a fixed order: the share click
 * writes a random picture to external storage, then shows FgDialogShareChooser. onAppChoose then
 * picks a random title and text and routes them to Weibo, QZone, WeChat or a system chooser. The
 * bitmap and file path wait in fields between these steps, and results come back through
 * onNewIntent/onResponse for Weibo and qZoneShareListener for QZone.
 */
package net.renretix.fdtodolist.navglobal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.fenvefen.xsqlite.data.DUserInfo;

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
import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.account.AcAccountDetail;
import net.renretix.fdtodolist.activity.TestAc;
import net.renretix.fdtodolist.activity.setting.AcSettingAbout;
import net.renretix.fdtodolist.activity.setting.AcSettingAlert;
import net.renretix.fdtodolist.activity.setting.AcSettingSystem;
import net.renretix.fdtodolist.common.ac.AcWebContainer;
import net.renretix.fdtodolist.common.fg.FgDialogShareChooser;
import net.renretix.fdtodolist.opensocial.qq.ThreadManager;
import net.renretix.fdtodolist.opensocial.weibo.AccessTokenKeeper;
import net.renretix.fdtodolist.service.CoreService;
import net.renretix.fdtodolist.space.AcGroupList;

/**
 * Implements IWeiboHandler.Response so the Weibo SDK can report share results to onResponse, and
 * ShareChooserListener so the chooser dialog can call onAppChoose.
 */
public class AcSettings extends SwipeBackActivity implements IWeiboHandler.Response, FgDialogShareChooser.ShareChooserListener{

	// IWeiboShareAPI 是微博开放平台 SDK 提供给第三方应用唤起微博客户端的接口封装类
	// 第三方应用想要实现微博客户端操作，必须创建此接口实例并且和微博客户端进行通信
	private IWeiboShareAPI  mWeiboShareAPI = null;
	// QQ
	private static Tencent mTencent;
	
	// 分享图片相关
	private Bitmap sharePicBmp = null;
	/**
	 * Holds the JPEG path written by generateSharePic, or null when writing failed; the QZone,
	 * WeChat and chooser paths use it, while Weibo gets sharePicBmp itself.
	 */
	private String sharePicPath = null;

	/**
	 * Refers to this activity; toasts inside anonymous listeners and the redirect intents use it
	 * as their context.
	 */
	private Context mContext;
	
	protected ImageButton ibtBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_settings);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        mContext = this;

        // Without a prepared CoreService or a login, the screen hands over to Main and finishes,
        // so the SDK objects and views are never set up on that path.
        if(!CoreService.isPrepared()){
        	Intent i = new Intent();
        	i.setClass(mContext, Main.class);
        	startActivity(i);
        	finish();
        }else if(!DUserInfo.getInstance().isLogin()){
        	Intent i = new Intent();
        	i.setClass(mContext, Main.class);
        	startActivity(i);
        	finish();
        }else{
        	// 微博初始化
    		// 创建微博 SDK 接口实例
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
            // 注册第三方应用到微博客户端中，注册成功后该应用将显示在微博的应用列表中。
            // NOTE：请务必提前注册，即界面初始化的时候或是应用程序初始化时，进行注册
            mWeiboShareAPI.registerApp();
            
            // On a recreated activity, the launching intent may carry a Weibo result, so it is
            // handed to the SDK, which reports to onResponse; later results arrive through
            // onNewIntent.
            if (savedInstanceState != null) {
                mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
            }
            
            // QQ初始化
            // Tencent类是SDK的主要实体类，通过他可以调用SDK的各个功能。
            // 实例化之后，APP_ID是应用的身份信息，请注意保管，防止泄露。
    		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
            
    		initUI();
        }
  
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Login is checked again on every resume, so a logout made in a child screen sends the
		// user to Main on return.
		if(!DUserInfo.getInstance().isLogin()){
        	Intent i = new Intent();
        	i.setClass(mContext, Main.class);
        	startActivity(i);
        	finish();
        }else{
    		// Page tracking starts here and ends with onPageEnd in onPause, so each visible period
    		// counts once.
    		MobclickAgent.onPageStart("Settings");
    		MobclickAgent.onResume(this);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Settings");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The Weibo client returns to this activity with a new intent; the SDK reads it and calls
		// onResponse.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.ac_f_l_ease_in, R.anim.ac_t_r_out);
	}

	//////////////////////////event to ui///////////////////////////////////////////
	private void initUI(){
		// Every settings row shares onBtClick, which dispatches on the view id; the back button
		// and the test row get their own listeners.
		ibtBack = (ImageButton) findViewById(R.id.ibt_back);
        ibtBack.setOnClickListener(onBackClick);
        
		View btSettingAccount = findViewById(R.id.fg_setting_account);
		btSettingAccount.setOnClickListener(onBtClick);
		View btSettingGroups = findViewById(R.id.fg_setting_group);
		btSettingGroups.setOnClickListener(onBtClick);
		View btSettingAlert = findViewById(R.id.fg_setting_alert);
		btSettingAlert.setOnClickListener(onBtClick);
		View btSettingSystem = findViewById(R.id.fg_setting_system);
		btSettingSystem.setOnClickListener(onBtClick);
		View btSettingAbout = findViewById(R.id.fg_setting_about);
		btSettingAbout.setOnClickListener(onBtClick);
		View btSettingHelp = findViewById(R.id.fg_setting_help);
		btSettingHelp.setOnClickListener(onBtClick);
		View btSettingRate = findViewById(R.id.fg_setting_rate);
		btSettingRate.setOnClickListener(onBtClick);
		View btSettingDonate= findViewById(R.id.fg_setting_donate);
		btSettingDonate.setOnClickListener(onBtClick);
		View btSettingShare= findViewById(R.id.fg_setting_share);
		btSettingShare.setOnClickListener(onBtClick);
				
		View btTest = findViewById(R.id.fg_setting_test);
		btTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(AcSettings.this, TestAc.class);
				startActivity(i);
			}
		});
	}
	
	
	///////////////////////////////////Listener//////////////////////////////////////
	private View.OnClickListener onBtClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// One plain Intent serves the cases that only set a class; help and donate build
			// separate intents carrying url_to_open and web_title extras for AcWebContainer.
			Intent i = new Intent();
			switch(v.getId()){
				case R.id.fg_setting_account:
					i.setClass(AcSettings.this, AcAccountDetail.class);
					startActivity(i);
					overridePendingTransition(R.anim.ac_f_r_in, R.anim.ac_t_l_ease_out);	
					break;
				case R.id.fg_setting_group:
					i.setClass(AcSettings.this, AcGroupList.class);
					startActivity(i);
					overridePendingTransition(R.anim.ac_f_r_in, R.anim.ac_t_l_ease_out);	
					break;
				case R.id.fg_setting_alert:
					i.setClass(AcSettings.this, AcSettingAlert.class);
					startActivity(i);
					overridePendingTransition(R.anim.ac_f_r_in, R.anim.ac_t_l_ease_out);	
					break;
				case R.id.fg_setting_system:
					i.setClass(AcSettings.this, AcSettingSystem.class);
					startActivity(i);
					overridePendingTransition(R.anim.ac_f_r_in, R.anim.ac_t_l_ease_out);	
					break;
				case R.id.fg_setting_help:
					Intent intentHelp = new Intent();
					Bundle b = new Bundle();
					b.putString("url_to_open", "http://www.app-site.example/intro/m-help.php?p=A");
					b.putString("web_title", getString(R.string.wintitle_help));
					intentHelp.putExtras(b);
					intentHelp.setClass(AcSettings.this, AcWebContainer.class);
					startActivity(intentHelp);
					overridePendingTransition(R.anim.ac_f_r_in, R.anim.ac_t_l_ease_out);	
					break;
				case R.id.fg_setting_about:
					i.setClass(AcSettings.this, AcSettingAbout.class);
					startActivity(i);
					overridePendingTransition(R.anim.ac_f_r_in, R.anim.ac_t_l_ease_out);	
					break;
				case R.id.fg_setting_rate:
					// startActivity throws when no installed app handles the market: URI, and that
					// exception becomes a toast instead of a crash.
					try{
						Uri uri = Uri.parse("market://details?id=net.renretix.fdtodolist");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}catch(Exception e){
						Toast.makeText(mContext, R.string.tip_market_not_find, Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.fg_setting_donate:
					Intent intentDonate = new Intent();
					Bundle bDonate = new Bundle();
					bDonate.putString("url_to_open", "http://www.app-home.example/intro/pay.html");
					bDonate.putString("web_title", getString(R.string.wintitle_donate));
					intentDonate.putExtras(bDonate);
					intentDonate.setClass(AcSettings.this, AcWebContainer.class);
					startActivity(intentDonate);
					overridePendingTransition(R.anim.ac_f_r_in, R.anim.ac_t_l_ease_out);	
					break;
				case R.id.fg_setting_share:
					// The picture is written before the chooser appears, so sharePicBmp and
					// sharePicPath are ready when onAppChoose runs.
					sharePicPath = generateSharePic();
					showShareAppChoose();
					break;
				default:	
					break;
			}
		}
	};
	
	private View.OnClickListener onBackClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			aniFinish();
		}
	};

	
    
    
    ////////////分享/////////////////////////////////////////////////////////////////////////////////////////////////
	
	//分享到qzone
	IUiListener qZoneShareListener = new IUiListener() {
        // Passed to Tencent.shareToQzone in doShareToQzone; each outcome only shows a toast.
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
    
	
	////////////share utils/////////////////////////////////////////////////////////////////////////////////////////////////
	private void aniFinish(){
		// finish() already sets an exit transition; this later call requests stay/right_out
		// instead, which the back button uses.
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
	
	private void showShareAppChoose(){
		// The dialog reports the picked app back through onAppChoose on this activity.
		FragmentManager fm = getSupportFragmentManager();
		// 1: 分享应用本身
		FgDialogShareChooser.newInstance(1).show(fm, "");
	}
	
	@Override
	public void onAppChoose(int appType) {
		// Index 0 is the title and index 1 is the text, matching generateShareContent, which
		// returns empty strings when the arrays can't be read.
		String[] shareTC = generateShareContent();
		String shareContent = shareTC[1];
		String shareTitle =shareTC[0];
		String shareTargetUrl = getString(R.string.qzone_share_target_url);
		
		// 1: 微博, 2: QQ空间, 3: 微信, 4: 其他
		switch(appType){
			// Weibo receives the decoded bitmap, while the other targets receive the file path; an
			// app type outside these four does nothing.
			case FgDialogShareChooser.ShareApp_Weibo:
				shareToWeibo(sharePicBmp, shareContent);
				break;
			case FgDialogShareChooser.ShareApp_QZone:
				shareToQzone(shareTitle, shareContent, shareTargetUrl, sharePicPath);
				break;
			case FgDialogShareChooser.ShareApp_Weixin:
				shareToWeixin(shareContent, sharePicPath);
				break;
			case FgDialogShareChooser.ShareApp_Other:
				shareToOther(shareTitle ,shareContent, sharePicPath);
				break;
		}
	}
	
	private void shareToWeibo(Bitmap sharePic, String shareContent) {
		sendMultiMessage(sharePic, shareContent);
	}
	
	private void shareToQzone(String shareTitle, String shareContent, String targetUrl, String picPath){
		boolean hasQzoneApp = false;
		String type = "com.qzone";
		ResolveInfo qzoneAppInfo = null;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()){
		    for (ResolveInfo info : resInfo) {
		    	Log.d("ICYY", "the activity info:"+info.activityInfo.name.toLowerCase());
		    	if(info.activityInfo.packageName.toLowerCase().contains(type) || 
		    	   info.activityInfo.name.toLowerCase().contains(type) ){
		    		qzoneAppInfo = info;
		    		hasQzoneApp = true;
		    		break;
		    	}
		    }
		}
		
		if(hasQzoneApp){
			shareToQzoneWithQzoneApp(qzoneAppInfo, picPath, shareContent);
		}else{
			shareToQzoneWithSdk(shareTitle, shareContent, targetUrl, picPath);
		}
	}
	
	private void shareToWeixin(String shareContent, String picPath) {
		boolean hasWeixinApp = false;
		// Matched as a lower-cased substring of the package or activity name, so a WeChat activity
		// qualifies only if its class name contains this string.
		String type = "com.tencent.mm.ui.tools.sharetotimelineui";
		ResolveInfo weixinAppInfo = null;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()){
		    for (ResolveInfo info : resInfo) {
		    	Log.d("ICYY", "the activity info:"+info.activityInfo.name.toLowerCase());
		    	if(info.activityInfo.packageName.toLowerCase().contains(type) || 
		    	   info.activityInfo.name.toLowerCase().contains(type) ){
		    		weixinAppInfo = info;
		    		hasWeixinApp = true;
		    		break;
		    	}
		    }
		}
		
		if(hasWeixinApp){
			// '#' characters are removed from the text for WeChat; both QZone paths do the same,
			// but Weibo and the system chooser get the text unchanged.
			String s = shareContent.replaceAll("#", "");
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setComponent(new ComponentName(weixinAppInfo.activityInfo.packageName,weixinAppInfo.activityInfo.name));
			shareIntent.setType("image/*");
			
			// The same text is set under this extra and under EXTRA_TEXT.
			shareIntent.putExtra("Kdescription", s);
			shareIntent.putExtra(Intent.EXTRA_TEXT, s);
			
			if(!TextUtils.isEmpty(picPath)){
				File picF = new File(picPath);
				Uri uri = Uri.fromFile(picF);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			 
			// The read-grant flag lets the receiving app open the attached Uri, and NEW_TASK
			// starts it in its own task.
			shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(shareIntent);
		}else{
			Toast.makeText(mContext, R.string.tip_share_no_weixin, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void shareToOther(String title, String shareContent, String picPath) {
		// Any exception while building or starting the chooser becomes a toast instead of a crash.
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
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getString(R.string.title_share_chooser)));	
		}catch(Exception e){
			Toast.makeText(mContext, R.string.tip_shareapp_not_find, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void shareToQzoneWithSdk(String shareTitle, String shareContent, String targetUrl, String picPath){
		// The SDK receives the local file path as its only image entry, along with the title, the
		// text with '#' removed and the target URL.
		String s = shareContent.replaceAll("#", "");
		
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", shareTitle);
		params.putString("summary", s);//content
		params.putString("targetUrl", targetUrl);
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(picPath);
		params.putStringArrayList("imageUrl", imageUrls);
		doShareToQzone(params);
	}
	
	private void shareToQzoneWithQzoneApp(ResolveInfo qzoneAppInfo, String picPath, String shareContent){
		String s = shareContent.replaceAll("#", "");
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setComponent(new ComponentName(qzoneAppInfo.activityInfo.packageName,qzoneAppInfo.activityInfo.name));
		shareIntent.setType("image/*");
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, s);
		if(!TextUtils.isEmpty(picPath)){
			File picF = new File(picPath);
			Uri uri = Uri.fromFile(picF);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		 
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(shareIntent);
	}
	
	private void doShareToQzone(final Bundle params){
		// Posting to the main handler runs the SDK call on the UI thread; if mTencent is null,
		// nothing is shared and no toast appears.
		ThreadManager.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				 if (null != mTencent) {
					 mTencent.shareToQzone(AcSettings.this, params, qZoneShareListener);
				 }
			}
		});
	};
	
	private void sendMultiMessage(Bitmap bmp, String shareContent) {
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        
        // 设置文本
        TextObject textObject = new TextObject();
        textObject.text = shareContent;
        weiboMessage.textObject = textObject;

        // 设置 Bitmap 类型的图片
        ImageObject imageObject = new ImageObject();
        // bmp is the sharePicBmp decoded by the last generateSharePic call.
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
        // A stored token is reused when present; otherwise an empty token is passed, and any token
        // the SDK obtains is saved in onComplete for the next share.
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        // This listener handles authorization only: success stores the token, while exceptions and
        // cancels are ignored. Share results arrive separately through onResponse.
        mWeiboShareAPI.sendRequest(this, request, authInfo, token, new WeiboAuthListener() {
            
            @Override
            public void onWeiboException( WeiboException arg0 ) {
            }
            
            @Override
            public void onComplete( Bundle bundle ) {
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
            }
            
            @Override
            public void onCancel() {
            }
        });
    }
	
	// 接收微博客户端请求的数据: 0 成功, 1 取消, 2 失败
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Only OK, cancel and fail show a toast. Any other code is ignored.
		switch (baseResp.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			Toast.makeText(this, R.string.tip_share_sucess, Toast.LENGTH_SHORT).show();
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			Toast.makeText(this, R.string.tip_share_cancel, Toast.LENGTH_SHORT).show();
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			Toast.makeText(this, R.string.tip_share_error, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private String[] generateShareContent(){
		String content = "";
		String title = "";
		
		String[] shareTC = new String[2];
		try{
			Resources res = getResources();
			String[] shareContents = res.getStringArray(R.array.tips_share_app);
			String[] shareTitles = res.getStringArray(R.array.tips_share_app_title);
			// One random index picks matching entries from both arrays, so each title pairs with
			// its own text. With 5 entries, Math.random()*5 lies in 0.0 to 4.999, and truncation
			// gives 0 to 4.
			int index = (int)(Math.random()*shareContents.length);
	
			content = shareContents[index];
			title = shareTitles[index];
		}catch(Exception e){
			Log.d("ICY", "exception:"+e.toString());
		}
		shareTC[0] = title;
		shareTC[1] = content;
		return shareTC;
	}
	
	private String generateSharePic(){
		// The previous bitmap is recycled before a new one is decoded, so at most one share bitmap
		// is held at a time.
		if(this.sharePicBmp != null){
			sharePicBmp.recycle();
		}
		
		Resources res = getResources(); 
		// Truncating Math.random()*3 gives 0, 1 or 2, so share1, share2 and share3 are equally
		// likely.
		int picRandom = (int)(Math.random()*3);
		if(picRandom == 0){
			sharePicBmp = BitmapFactory.decodeResource(res, R.raw.share1);
		}else if(picRandom == 1){
			sharePicBmp = BitmapFactory.decodeResource(res, R.raw.share2);
		}else{
			sharePicBmp = BitmapFactory.decodeResource(res, R.raw.share3);
		}
		
		// The picture always goes to the same file name under external storage, so each share
		// overwrites the previous picture.
		String SDPATH = Environment.getExternalStorageDirectory() + "/";
		String picPath = SDPATH + "gxtodo/" + "img/" + "rec_share.jpg";
		File dir = new File(SDPATH + "gxtodo/" + "img/" );
        if(!dir.exists()){
        	dir.mkdirs();
        }
        
        // If decoding returned null, the path is returned without writing. If writing throws, null
        // is returned, and the intent-based share paths then send text only.
        if(sharePicBmp != null){
        	try{
        		FileOutputStream out = new FileOutputStream(picPath);
        		sharePicBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        		out.close();
        	}catch(Exception e){
        		e.printStackTrace();
        		picPath = null;
        	}
        }
        return picPath;
	}
}
