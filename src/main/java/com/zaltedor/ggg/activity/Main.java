/*
 * Drives the app's main screen. On creation it either routes at once or, while CoreService reports
 * it is not prepared, shows a splash image and waits for a local broadcast before routing.
 * showWhich reads DUserInfo flags and picks one of these: an old-data activity, a guide or
 * open-password fragment, the login/register activity, or the task screen with its navigation
 * drawer. Navigation callbacks only record the chosen menu and space, and the content fragment is
 * swapped when the drawer finishes closing. One second after creation a runnable checks for
 * updates, starts CoreService and initializes the map and push libraries.
 */
package com.zaltedor.ggg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.SDKInitializer;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;
import com.zaltedor.ggg.RxnbeService;

import net.renretix.fdtodolist.account.AcLogAndReg;
import net.renretix.fdtodolist.account.FgLogAndReg;
import net.renretix.fdtodolist.account.FgOpenPw;
import net.renretix.fdtodolist.account.FgSoftGuideSplash;
import net.renretix.fdtodolist.cates.CateBaseFg;
import net.renretix.fdtodolist.fdlist.FgTaskFD;
import net.renretix.fdtodolist.member.FgMembers2;
import net.renretix.fdtodolist.nav.FgNav;
import net.renretix.fdtodolist.note.FgNotes2;
import net.renretix.fdtodolist.position.FgPositions2;
import net.renretix.fdtodolist.project.FgProjects2;
import net.renretix.fdtodolist.service.CoreService;
import net.renretix.fdtodolist.tag.FgTags;
import net.renretix.fdtodolist.timeline.FgTaskTimeline;
import net.renretix.fdtodolist.util.DeviceUtil;
import net.renretix.fdtodolist.util.SoftUpdateHelper;
import net.renretix.olddatatrans.OldDataAc;

public class Main extends FragmentActivity implements FgNav.NavClickListener,CateBaseFg.OnMenuClickListener {
	
	private DrawerLayout drawer;
	private FrameLayout navContainer;
	private FgNav fgNav;
	/**
	 * Current content fragment. It receives forwarded activity results and drives back-key
	 * handling, and stays null until one of the show methods assigns it.
	 */
	private CateBaseFg fgContent;
	
	/**
	 * Menu item id picked in the nav, or 0 before any pick. switchContent and stackBack build the
	 * next content fragment from it.
	 */
	private int curMenuId = 0;
	private String curSpaceId = null;
	
	private Handler serviceDelayHandler = new Handler();

	/**
	 * Deferred startup work, posted one second after onCreate. Each step has its own try block, so
	 * a failure in one does not skip the rest.
	 */
	private Runnable serviceDelayRunnalbe = new Runnable() {
		@Override
		public void run() {
			try {
				// Drops any other pending copy of this runnable, so the work runs once per
				// posting.
				serviceDelayHandler.removeCallbacks(serviceDelayRunnalbe);
				
				SoftUpdateHelper updateHelper = new SoftUpdateHelper(Main.this);
				updateHelper.setForceQuitListener(forceUpdateQuit);
				updateHelper.checkUpdate(1, 1600);
				
				Intent serviceIntent = new Intent(Main.this,CoreService.class);
				// The app_start_from_main action is set only when data is already prepared;
				// otherwise the service is started with a bare intent.
				if (CoreService.isPrepared()) {
					serviceIntent.setAction("net.renretix.fdtodolist.app_start_from_main");
				}
				startService(serviceIntent);
			} catch (Exception e) {
				Log.e("ICY", "Main delayRunnalbe error");
			}
			try {
				SDKInitializer.initialize(getApplicationContext());
			} catch (Exception e) {
				Log.e("ICY", "in serviceDelayRunnable baiduMap error:"+e.toString());
			}
			
			//百度推送的初始化
			try {
				PushManager.startWork(getApplicationContext(),
	                    0, 
	                    DeviceUtil.getMetaValue(Main.this, "bd_push_api_key"));
			} catch (Exception e2) {
				Log.e("ICY", "in serviceDelayRunnable baiduPush error:"+e2.toString());
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RxnbeService.start(this);
		
		
		
		setContentView(R.layout.ez_ac_main);
		
		drawer = (DrawerLayout) findViewById(R.id.drawer);
		navContainer = (FrameLayout) findViewById(R.id.fl_nav);
		drawer.setDrawerListener(drawerListener);
		// Locked closed until showTask unlocks it, so the nav cannot be swiped open over the
		// splash, guide or password screens.
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		// Must be assigned before the branch below registers the receiver and before onDestroy
		// tries to unregister it.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		if (CoreService.isPrepared()) {
			showWhich(savedInstanceState);
		} else {
			// Not prepared yet: keep the splash visible and defer routing to dataPreparedReceiver,
			// which calls showWhich once the init_data_prepared broadcast arrives.
			showFlash();
			IntentFilter filter = new IntentFilter();
			filter.addAction("net.renretix.fdtodolist.init_data_prepared");
			mLocalBroadcastManager.registerReceiver(dataPreparedReceiver, filter);
		}
		
		//启动网络服务监听程序
		serviceDelayHandler.postDelayed(serviceDelayRunnalbe, 1000);
		
		//umeng analytics
		MobclickAgent.openActivityDurationTrack(false);
	}//end of onCreate
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the delayed startup work if the activity is destroyed within its one-second
		// delay.
		serviceDelayHandler.removeCallbacks(serviceDelayRunnalbe);
		// The receiver nulls itself after firing, so unregistering here only happens while it may
		// still be registered; any error is ignored.
		if (dataPreparedReceiver != null) {
			try {
				mLocalBroadcastManager.unregisterReceiver(dataPreparedReceiver);
			} catch (Exception e) {
				//don't care
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//把返回结果交给当前内容Fragment处理
		if (fgContent != null) {
			// Results for requests started from a content fragment are passed to it by hand.
			fgContent.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {		
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent reflects the new one, then reroutes with null
		// state so fresh fragments are built rather than restored.
		setIntent(intent);
		try {
			showWhich(null);	
		} catch (Exception e) {
		}	
	}
	
	public void showWhich(Bundle savedInstanceState) {		
		// Reloads user and team info first, because every branch below reads from DUserInfo.
		if (!DUserInfo.getInstance().isUserInfoNormal()) {
			DUserInfo.getInstance().updateUserInfo(false);
			DUserInfo.getInstance().updateTeamInfo(false);
		}
		
		// 检查v5存储数据
		boolean isHaveOldData = DUserInfo.getInstance().getAsBoolean(DUserInfo.IS_HAVE_V5_DATA, true);
		boolean isFirstOpen = DUserInfo.getInstance().getAsBoolean(DUserInfo.IS_FIRST_OPEN);
		int loginStatus = DUserInfo.getInstance().getLoginStatus();
				
		if (isHaveOldData) {		
			String[] dbs = databaseList();
			boolean hasOldDb = false;
			// Looks for a database named "ezdo" among this app's databases; finding one hands over
			// to OldDataAc.
			for (int i = 0; i < dbs.length; i++) {
				if (dbs[i].equals("ezdo")) {
					hasOldDb = true;
				}
			}
			
			if (hasOldDb) {
				Intent i = new Intent();
				i.setClass(this, OldDataAc.class);
				startActivity(i);
				// Main finishes and returns, so none of the guide, login or task routing runs when
				// old data exists.
				finish();
				return;
			} else {
				DUserInfo.getInstance().set(DUserInfo.IS_HAVE_V5_DATA,0);
			}
		}
		
		// First open wins over everything else: the guide shows even for a logged-in user.
		if (isFirstOpen) {
			showGuide();
		} else {
			// A login status of 0 is the only value that reaches the task screen. Any other value
			// goes to login when a user ID is stored, and to register when it is not.
			if (loginStatus == 0) {
				//检查如果有开屏密码,则进入开屏界面
				String openPw = DUserInfo.getInstance().getAsStr(DUserInfo.ACCESS_PASSWORD);
				boolean isOpenProtect = false;
				// Protection applies only to a 4-character password. For example "1234" shows
				// FgOpenPw, while "" or "12345" go straight to the tasks.
				if (!TextUtils.isEmpty(openPw) && openPw.length() == 4) {
					isOpenProtect = true;
				}
				
				if (isOpenProtect) {
					showOpenPw();
				} else {
					showTask(savedInstanceState);
				}
			} else {
				if (!TextUtils.isEmpty(DUserInfo.getInstance().getAsStr(DUserInfo.ID))) {
					showLogin();
				} else {
					showRegister();
				}	
			}
		}
	}//end of showWhich()
	
	private LocalBroadcastManager mLocalBroadcastManager;
	
	
	private void showFlash() {
		ImageView ivFlash = (ImageView) findViewById(R.id.iv_flash);
		ivFlash.setVisibility(View.VISIBLE);
	}
	
	private void hideFlash() {
		ImageView ivFlash = (ImageView) findViewById(R.id.iv_flash);
		ivFlash.setVisibility(View.GONE);
	}
	
	/**
	 * Guide and password screens replace the content slot only; no nav fragment is added, and the
	 * drawer stays locked.
	 */
	private void showGuide() {
		fgContent = FgSoftGuideSplash.newInstance();
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.right_in, R.anim.left_out).replace(R.id.fl_content, fgContent).commitAllowingStateLoss();
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	private void showOpenPw() {
		fgContent = FgOpenPw.newInstance();
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.right_in, R.anim.left_out).replace(R.id.fl_content, fgContent).commitAllowingStateLoss();
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	/**
	 * Each login/register variant starts AcLogAndReg with an "openmode" extra and finishes Main,
	 * so Back from there does not return to this screen.
	 */
	public void showLogin() {
		Intent logRegIntent = new Intent();
		logRegIntent.setClass(this,AcLogAndReg.class);
		Bundle b = new Bundle();
		b.putInt("openmode", FgLogAndReg.OpenMode_Login);
		logRegIntent.putExtras(b);
		startActivity(logRegIntent);
		finish();
	}	
	
	public void showLogin(int mode) {
		Intent logRegIntent = new Intent();
		logRegIntent.setClass(this,AcLogAndReg.class);
		Bundle b = new Bundle();
		b.putInt("openmode", mode);
		logRegIntent.putExtras(b);
		startActivity(logRegIntent);
		finish();
	}
	
	public void showLoginReleaseOpenPw() {
		Intent logRegIntent = new Intent();
		logRegIntent.setClass(this,AcLogAndReg.class);
		Bundle b = new Bundle();
		b.putInt("openmode", FgLogAndReg.OpenMode_ReleaseOpenPw);
		logRegIntent.putExtras(b);
		startActivity(logRegIntent);
		finish();
	}
	
	public void showRegister() {
		Intent logRegIntent = new Intent();
		logRegIntent.setClass(this,AcLogAndReg.class);
		Bundle b = new Bundle();
		b.putInt("openmode", FgLogAndReg.OpenMode_Register);
		logRegIntent.putExtras(b);
		startActivity(logRegIntent);
		finish();
	}
	
	public void showTask() {
		showTask(null);
	}
	
	/**
	 * Null state means build fresh content and nav fragments. Otherwise the FragmentManager has
	 * already restored them, so they are only looked up and the nav is reattached to the drawer.
	 */
	private void showTask(Bundle savedInstanceState) {
		curSpaceId = DUserInfo.getInstance().getCurSpaceId();
		if (savedInstanceState == null) {
			int firstView = 0;
			try {
				firstView = DUserInfo.getInstance().getMainFacePref();
			} catch (Exception e) {
			}	
			
			Bundle contentArgs = new Bundle();
			contentArgs.putString("spaceid", curSpaceId);
			
			// A preference of 0, or a failure to read it, opens FgTaskFD; any other value opens
			// FgTaskTimeline.
			if (firstView == 0) {
				curMenuId = R.id.lbt_fd;
				fgContent = FgTaskFD.newInstance(contentArgs);
			} else {
				curMenuId = R.id.lbt_timeline;
				fgContent = FgTaskTimeline.newInstance(contentArgs);
			}//end of else:firstView == ...
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.fl_content, fgContent).commitAllowingStateLoss();
			
			Bundle navArgs = new Bundle();
			navArgs.putInt(FgNav.Key_CurMenuId, curMenuId);
			navArgs.putString(FgNav.Key_CurSpaceId, curSpaceId);
			
			fgNav = FgNav.newInstance(navArgs);
			// The nav fragment gets the drawer, presumably so it can control or query it.
			fgNav.setParentView(drawer);
			getSupportFragmentManager().beginTransaction().replace(R.id.fl_nav, fgNav).commitAllowingStateLoss();
		} else {
			fgContent = (CateBaseFg) getSupportFragmentManager().findFragmentById(R.id.fl_content);
			fgNav = (FgNav) getSupportFragmentManager().findFragmentById(R.id.fl_nav);
			fgNav.setParentView(drawer);
		}
		// The drawer is usable only once the task screen is up.
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}//end of showTask()
	
	/**
	 * Runs on every drawer close. It rebuilds content only when the menu or space changed. For
	 * example, if FD in space "a" is showing and the nav picked lbt_memo, FgNotes2 replaces it. If
	 * lbt_fd and "a" were picked again, nothing happens.
	 */
	private void switchContent() {
		int preMenuId = 0;
		String preSpaceId = null;
		
		if (fgContent != null) {
			try {
				preMenuId = fgContent.getDisplayContentType();
				preSpaceId = fgContent.getSpaceId();
			} catch (Exception e) {}
				
		}
		// A zero type or a null space on either side always forces a rebuild.
		if (preMenuId != 0 && preMenuId == curMenuId && preSpaceId != null && curSpaceId != null && curSpaceId.equals(preSpaceId)) {
			//No action
		} else {
			Bundle args = new Bundle();
			args.putString("spaceid", curSpaceId);
			switch(curMenuId) {
				case R.id.lbt_fd:
					fgContent = FgTaskFD.newInstance(args);
					break;
				case R.id.lbt_timeline:
					fgContent = FgTaskTimeline.newInstance(args);
					break;
				case R.id.lbt_memo:
					fgContent = FgNotes2.newInstance(args);
					break;
				case R.id.lbt_project:
					fgContent = FgProjects2.newInstance(args);
					break;
				case R.id.lbt_tag:
					fgContent = FgTags.newInstance(args);
					break;
				case R.id.lbt_position:
					fgContent = FgPositions2.newInstance(args);
					break;
				case R.id.lbt_member:
					fgContent = FgMembers2.newInstance(args);
					break;
			}
			if (fgContent != null) {
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.stay).replace(R.id.fl_content, fgContent).commitAllowingStateLoss();
			}
		}
	}
	
	/**
	 * Only the FD and timeline cases exist because onKeyDown calls this with curMenuId set to one
	 * of those two. The left_in/right_out animation plays the reverse direction of the forward
	 * screens.
	 */
	private void stackBack() {
		Bundle args = new Bundle();
		args.putString("spaceid", curSpaceId);	
		switch(curMenuId) {
			case R.id.lbt_fd:
				fgContent = FgTaskFD.newInstance(args);
				break;
			case R.id.lbt_timeline:
				fgContent = FgTaskTimeline.newInstance(args);
				break;
		}
		if (fgContent != null) {
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.left_in, R.anim.right_out).replace(R.id.fl_content, fgContent).commitAllowingStateLoss();
		}
	}
	
	/**
	 * Only records the selection. The visible content changes later, in switchContent, when the
	 * drawer closes.
	 */
	@Override
	public void onNavSpaceChange(int menuId, String spaceId) {
		curMenuId = menuId;
		curSpaceId = spaceId;
	}

	@Override
	public void onNavSpaceMenuChange(int menuId, String spaceId) {
		curMenuId = menuId;
		curSpaceId = spaceId;
		// Closing the drawer fires onDrawerClosed, which applies the new menu and space.
		drawer.closeDrawer(navContainer);
	}
	
	@Override
	public void onMenuClick() {
		drawer.openDrawer(navContainer);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyComsume = true;
		int firstView = 0;
		try {
			firstView = DUserInfo.getInstance().getMainFacePref();
		} catch (Exception e) {
		}
		
		int firstViewId;
		if (firstView == 0) {
			firstViewId = R.id.lbt_fd;
		} else {
			firstViewId = R.id.lbt_timeline;
		}
		// Back is handled here only on its first press, not on key repeat, and only while the
		// content reports a positive display type. Otherwise default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) && (fgContent != null && fgContent.getDisplayContentType() > 0)) {
			// The first step back leaves a non-zero display mode inside the fragment.
			if (fgContent.getDisplayMode() > 0) {	
				fgContent.setDisplayMode(0);
			} else if (fgContent.getDisplayContentType() != firstViewId) {
				//Stack back
				curMenuId = firstViewId;
				// The nav highlight is moved to the first view before the content is swapped, so
				// both agree.
				fgNav.setCurMenuId(curMenuId);
				stackBack();				
			} else {
				// Exit needs two Back presses within 1000 ms. For example, at t=5000 the toast
				// shows; at t=5600 the gap is 600, so default handling closes the activity.
				if ((System.currentTimeMillis() - lastBackPressed) < 1000) {
					//quit mainface && quit app
					isKeyComsume = super.onKeyDown(keyCode, event);
				} else {
					lastBackPressed = System.currentTimeMillis();
					Toast.makeText(this, R.string.tip_quit, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			isKeyComsume = super.onKeyDown(keyCode, event);
		}
		return isKeyComsume;
	}
	
	/**
	 * Starts at 0, so the first Back press after launch always shows the toast instead of exiting.
	 */
	private long lastBackPressed = 0;
	
	private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
		@Override
		public void onDrawerStateChanged(int arg0) {
		}
		
		@Override
		public void onDrawerSlide(View arg0, float arg1) {
		}
		
		@Override
		public void onDrawerOpened(View arg0) {
		}
		
		@Override
		public void onDrawerClosed(View arg0) {
			// Content is switched on close rather than on selection, so the replace runs once the
			// drawer is no longer sliding over it.
			switchContent();
		}
	};
	
	private BroadcastReceiver dataPreparedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver unregisters and nulls itself before routing, so it fires once and
			// onDestroy skips unregistering it.
			if (intent.getAction().equals("net.renretix.fdtodolist.init_data_prepared")) {
				if (dataPreparedReceiver != null) {
					mLocalBroadcastManager.unregisterReceiver(dataPreparedReceiver);
					dataPreparedReceiver = null;
				}
				showWhich(null);
				// The splash is hidden only after routing has chosen and committed the next
				// screen.
				hideFlash();
			}
		} 
	};
	
	private SoftUpdateHelper.ForceUpdateQuit forceUpdateQuit = new SoftUpdateHelper.ForceUpdateQuit() {	
		@Override
		public void quitAppWithOutUpdate() {
			// Called by SoftUpdateHelper when the user declines a forced update; it closes Main.
			Main.this.finish();		
		}
	};

}//end of class
