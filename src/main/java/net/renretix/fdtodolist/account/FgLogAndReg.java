/*
 * Shows an email and password login or registration form, chosen by the open mode in the fragment
 * arguments, along with Weibo, QQ and Douban sign-in buttons. The email paths validate the fields
 * and POST them to the service. The third-party paths first get a token and a user profile from
 * the provider, then POST an open_type and open_id request. Every path ends in onLogRegResult,
 * whose success hands the body to a background task that wipes local data if the user id changed,
 * saves login state in DUserInfo, then broadcasts and asks the hosting AcLogAndReg to show its
 * main screen. accountType and openJson carry the third-party identity from the provider callbacks
 * to that final save.
 */
package net.renretix.fdtodolist.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.widget.LoginButton;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.common.StatusWeb;
import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.opensocial.douban.DoubanOAuth;
import net.renretix.fdtodolist.opensocial.weibo.AccessTokenKeeper;
import net.renretix.fdtodolist.util.DeviceUtil;
import net.renretix.fdtodolist.util.LogRegiHelper;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;

import org.json.JSONObject;

public class FgLogAndReg extends Fragment {

	/**
	 * Argument key read in onCreateView; its int value chooses the layout and steers init,
	 * validateInput, logOrReg and the analytics page name.
	 */
	public static final String Key_OpenMode = "openmode";
	
	/**
	 * Register inflates the register layout and posts to the registration endpoint; every other
	 * mode gets the login layout and login endpoint. Mode 4 also submits the saved credentials
	 * automatically in init, and mode 3 has no branch of its own.
	 */
	public static final int OpenMode_Login = 1;
	public static final int OpenMode_Register = 2;
	public static final int OpenMode_ReleaseOpenPw = 3;
	public static final int OpenMode_LoginFromOldVersion = 4;
	
	private EditText etAccount;
	private EditText etPw;
	private EditText etPw2;
	private Button btLogin;
	private Button btRegister;
	private Button btGoToLogin;
	private Button btGoToRegister;
	private Button btForgetPw;
	private ImageButton ibtQQ;
	private ImageButton ibtDouban;
	
	private LoginButton weiboLogin;
	/**
	 * Receives Weibo authorization results; the Weibo button is handed this listener in init and
	 * receives activity results in onActivityResult.
	 */
	private AuthListener weiboLoginListener = new AuthListener();
    
	/**
	 * Static, so it is shared by all instances; each init call replaces it with one bound to the
	 * current activity.
	 */
	private static Tencent mTencent;
	
	private RequestQueue mQueue;
	/**
	 * Most recent loading dialog. Each server request below is given this field as its loader, and
	 * LogRegComplished dismisses it, so showLoading has to run before a request is built.
	 */
	private FgLoaderDialog loaderDialog;
	
	private int openMode;
	private Oauth2AccessToken weiboAccessToken;
	/**
	 * doubanOpenData holds the Douban token, user id and expiry from the authorization activity;
	 * openJson gathers the third-party identity that is saved after a successful login.
	 */
	private JSONObject doubanOpenData,openJson = null;  //为了在登录完成以后累计第三方返回的信息，我们将信息封装成json在登录完成的时候在合并返回给服务器
	/**
	 * -1 for email login, 0 for Douban, 1 for Weibo, 2 for QQ; saved as LOGIN_ACCOUNT_TYPE and
	 * decides whether openJson is stored.
	 */
	private int accountType = -1;

    /**
     * Empty public constructor so the framework can recreate the fragment; the mode travels
     * through newInstance's arguments instead.
     */
    public FgLogAndReg(){
    }
    
    /**
     * Keeps the mode in the arguments bundle so it survives fragment recreation.
     */
    public static FgLogAndReg newInstance(int openMode){
    	FgLogAndReg fragment = new FgLogAndReg();
        Bundle args = new Bundle();
        args.putInt(Key_OpenMode, openMode);
        
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// getArguments is assumed non-null, so the fragment must be created through newInstance.
    	openMode = getArguments().getInt(Key_OpenMode);
    	
    	View v;
    	// Only the register layout has the repeat-password field, and some buttons exist in only
    	// one layout, which is why init null-checks them.
    	if(openMode == OpenMode_Register){
    		v = inflater.inflate(R.layout.ez_fg_register, null);
    	}else{
    		v = inflater.inflate(R.layout.ez_fg_login, null);
    	}
    	
    	return v;
	}
    
    public void onResume(){
    	super.onResume();
    	// Login and Register modes report their own page name, and modes 3 and 4 share
    	// "LogAndReg". onPause derives the same tag so each start and end call pairs up.
    	String pageTag = "LogAndReg";
    	if(openMode == OpenMode_Login)
    		pageTag = "Login";
    	else if(openMode == OpenMode_Register)
    		pageTag = "Register";
    	MobclickAgent.onPageStart(pageTag); //统计页面
    }
    
    public void onPause() {
       super.onPause();
       String pageTag = "LogAndReg";
       	if(openMode == OpenMode_Login)
       		pageTag = "Login";
       	else if(openMode == OpenMode_Register)
       		pageTag = "Register";
       MobclickAgent.onPageEnd(pageTag);
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the request queue so pending requests are not dispatched after the fragment is
		// destroyed.
		if(mQueue != null)
			mQueue.stop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so getView() already returns the inflated layout that init
		// searches.
		init();
	}

	protected void init(){
		// One queue per fragment instance, reused by every request in this class and stopped in
		// onDestroy.
		mQueue = Volley.newRequestQueue(getActivity());
		
		etAccount = (EditText) getView().findViewById(R.id.et_account);
		etPw = (EditText) getView().findViewById(R.id.et_pw);
		etPw2 = (EditText) getView().findViewById(R.id.et_pw2);
		btLogin = (Button) getView().findViewById(R.id.bt_login);
		btRegister = (Button) getView().findViewById(R.id.bt_register);
		btGoToLogin = (Button) getView().findViewById(R.id.bt_goto_login);
		btGoToRegister = (Button) getView().findViewById(R.id.bt_goto_register);
		btForgetPw = (Button) getView().findViewById(R.id.bt_forget_pw);
		ibtQQ = (ImageButton) getView().findViewById(R.id.ibt_login_qq);
		ibtDouban = (ImageButton) getView().findViewById(R.id.ibt_login_douban);
		
		// These buttons are absent from one of the two layouts; the QQ, Douban and Weibo buttons
		// are used without checks, so both layouts must contain them.
		if(btLogin != null)
			btLogin.setOnClickListener(onViewClick);
		if(btRegister != null)
			btRegister.setOnClickListener(onViewClick);
		if(btGoToLogin != null)
			btGoToLogin.setOnClickListener(onViewClick);
		if(btGoToRegister != null)
			btGoToRegister.setOnClickListener(onViewClick);
		if(btForgetPw != null)
			btForgetPw.setOnClickListener(onViewClick);
		ibtQQ.setOnClickListener(onViewClick);
		ibtDouban.setOnClickListener(onViewClick);

        // Weibo authorization settings: app key, redirect address and a comma-separated list of
        // requested permission scopes.
        AuthInfo mAuthInfo = new AuthInfo(getActivity(), "YOUR_WEIBO_APP_KEY", "http://sns.whalecloud.com/sina2/callback",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        weiboLogin = (LoginButton) getView().findViewById(R.id.bt_login_weibo);
        weiboLogin.setStyle(3);
        weiboLogin.setWeiboAuthInfo(mAuthInfo, weiboLoginListener);
        
        //这里设置appId，并且指定Context，也就是当前调用登录接口所在的acty
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
        
        //这里是老版本登录自动将账号和密码回填。
        if((openMode == OpenMode_Login || openMode == OpenMode_LoginFromOldVersion) && !TextUtils.isEmpty(DUserInfo.getInstance().getAsStr(DUserInfo.EMAIL))){
        	// Prefills the saved email and password in both login modes, but only when a saved
        	// email exists.
        	etAccount.setText(DUserInfo.getInstance().getAsStr(DUserInfo.EMAIL));
        	etPw.setText(DUserInfo.getInstance().getPassword());
        }
        
        // Mode 4 submits at once, but only if both prefilled fields are non-empty and pass
        // validateInput. That call toasts its own message on failure, and the user is left with
        // the filled form.
        if(openMode == OpenMode_LoginFromOldVersion){  //这里如果是老用户登录，则直接点击登录按钮进行自动登录
        	String tempEmail = etAccount.getText().toString();
			String tempPw = etPw.getText().toString();
			if(!TextUtils.isEmpty(tempEmail) && !TextUtils.isEmpty(tempPw) && validateInput()){
				if(WebUtil.isNetworkConnected(getActivity())){
					logOrReg();
				}else{
					Toast.makeText(getActivity(), R.string.net_not_find_please_set, Toast.LENGTH_SHORT).show();
				}
			}
        }
	}
	
	/**
	 * Each call creates a new dialog and replaces the loaderDialog reference.
	 */
	private void showLoading(String tip){
		loaderDialog = FgLoaderDialog.newInstance(tip);
		loaderDialog.show(getChildFragmentManager(), "dialog");
	}
	
	private void showLoading(){
		loaderDialog = FgLoaderDialog.newInstance(getActivity().getString(R.string.login_ing));
		loaderDialog.show(getChildFragmentManager(), "dialog");
	}
	
	private void dismissLoading(){
		if(loaderDialog != null)
			loaderDialog.dismiss();
	}
	
	private boolean validateInput(){
		boolean ret = false;
		
		String strAccount = etAccount.getText().toString();
		strAccount = strAccount.trim();
		String strPw1 = etPw.getText().toString();
		if(strAccount.length() == 0){
			Toast.makeText(getActivity(), R.string.tip_input_account, Toast.LENGTH_SHORT).show();
			return ret;
		}
		if(strPw1.length() == 0){
			Toast.makeText(getActivity(), R.string.tip_input_pw, Toast.LENGTH_SHORT).show();
			return ret;
		}
		
		if(openMode == OpenMode_Register){
			String strPw2 = etPw2.getText().toString();
			if(strPw2.length() == 0){
				Toast.makeText(getActivity(), R.string.tip_input_repeatpw, Toast.LENGTH_SHORT).show();
				return ret;
			}
			if(!strPw1.equals(strPw2)){
				Toast.makeText(getActivity(), R.string.tip_pw_inconsistent, Toast.LENGTH_SHORT).show();
				return ret;
			}
		}
		String reg = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		if(!strAccount.matches(reg)){
			Toast.makeText(getActivity(), R.string.tip_email_invalidate, Toast.LENGTH_SHORT).show();
			return ret;
		}
		
		// Length is counted on the untrimmed password, so spaces count.
		if(strPw1.length() < 6){
			Toast.makeText(getActivity(), R.string.pw_tooshort, Toast.LENGTH_SHORT).show();
			return ret;
		}
		
		ret = true;
		
		return ret;
	}
	
	/**
	 * 点击登录或者注册按钮的时候，发送登录注册的网络请求
	 */
	private void logOrReg(){
		// Resetting makes processLogRegResult save this as an email login and skip storing
		// openJson.
		accountType = -1; //把上次的第三方登录的类型置为-1
		
		String tip = "";
		// Login endpoint by default; register mode switches to the registration endpoint and its
		// loading text.
		String url = "https://www.tasks-service.example/api/v6/user/login";
		if(openMode == OpenMode_Register){
			url = "https://www.tasks-service.example/api/v6/user/base";
			tip = getActivity().getString(R.string.register_ing);
		}else{
			tip = getActivity().getString(R.string.login_ing);
		}
		
		showLoading(tip);
		Map<String, String> params = new HashMap<String, String>();
		// The email is trimmed as in validateInput; the password is sent exactly as typed.
		params.put("email", etAccount.getText().toString().trim());
		params.put("password", etPw.getText().toString());

		// Device id and device info go with every server login request, including the three
		// third-party paths.
		params.put("dev_id", DeviceUtil.getInitDevId(getActivity()));
		params.put("_data", DeviceUtil.getDevInfo(getActivity()).toString());
	
		WebUtil webUtil = new WebUtil(getActivity(), mQueue);
		// Passes the dialog shown above as the loader and routes the response to onLogRegResult.
		webUtil.setMethod(Request.Method.POST)
		.setLoader(loaderDialog)
		.setUrl(url)
		.setWebCommListener(onLogRegResult)
		.setParams(params)
		.startNetComm();
	}
	
	/**
	 * 登录注册结果回调函数
	 */
	private WebUtil.WebCommListener onLogRegResult = new WebUtil.WebCommListener(){
		@Override
		public void onSucess(String response, DialogFragment loader) {
			processLogRegResult(response);
		}
		
		/**
		 * 这里对登录请求的错误码进行了单独处理
		 */
		@Override
		public boolean onError(String status, String response, DialogFragment loader) {
			// true marks the status as handled here; only the email-exists and wrong-credential
			// statuses are handled, each closing the loader and showing a toast, and any other
			// status returns false.
			boolean ret = true;
			if(status.equals(StatusWeb.EmailExist)){ //账号已经存在
				if(loader != null)
					loader.dismiss();

				Toast.makeText(getActivity(), R.string.email_exist_already, Toast.LENGTH_LONG).show();
			}else if(status.equals(StatusWeb.AccountOrPwIsWrong)){
				if(loader != null)
					loader.dismiss();

				Toast.makeText(getActivity(), R.string.account_or_pw_wrong, Toast.LENGTH_LONG).show();
			}else{
				ret = false;
			}
			return ret;
		}
	};
	
	/**
	 * qq登录回调函数
	 */
	IUiListener qqLoginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
        	Log.d("ICY", "the qq log:" + values.toString());
        	// QQ authorization succeeded; shows loading, then fetches the profile with the token
        	// now held by the Tencent instance, and that result goes to loginWithQQInfo.
        	showLoading();
        	UserInfo mInfo = new UserInfo(getActivity(), mTencent.getQQToken());
            mInfo.getUserInfo(qqUserInfoLoaded);
        }
    };
    
    /**
     * qq拉取用户信息的回调函数
     */
    private BaseUiListener qqUserInfoLoaded = new BaseUiListener(){
        @Override
        protected void doComplete(JSONObject values) {
        	Log.d("ICY", "the qq user info:" + values);
        	loginWithQQInfo(values);
        }
    };
    
    /**
     * 处理登录注册结果
     * @param response
     */
    private void processLogRegResult(String response){
    	// The database and user-info writes run off the main thread; onPostExecute then reports
    	// and finishes on the main thread.
    	AsyncTask<String, Integer, Object> asyncTask = new AsyncTask<String, Integer, Object>() {
			
			@Override
			protected Object doInBackground(String... params) {
				String result = params[0];
				try{
					//这里将当前登录的用户id与原来的用户id进行比较，如果发现不相同，则将原来的数据先删除
					long userId = (new JSONObject(result)).optLong("user_id");
					long orgUserId = DUserInfo.getInstance().getPreUserIdAsLong();
					if(orgUserId != -1 && userId != orgUserId){
						GroupDB.getInstance().deletAllRec(); //删除所有数据
						DUserInfo.getInstance().clear();    //清楚所有用户信息
					}
					
					// accountType and openJson are read here as left by whichever login path sent
					// the request.
					DUserInfo.getInstance().set(DUserInfo.LOGIN_ACCOUNT_TYPE, accountType);
					if(accountType != -1 && openJson != null){  //第三方登录时保存第三方账号信息
						DUserInfo.getInstance().set(DUserInfo.OPEN_ACCOUNT_INFO, openJson.toString());
					}
					//这里将登录注册的密码记录下来,只保存有效位数大于等于6位的密码
					if(etPw.getText().toString().length() >= 6)
						DUserInfo.getInstance().set(DUserInfo.PASSWORD, etPw.getText().toString());
					// 0 marks the account as online.
					DUserInfo.getInstance().set(DUserInfo.LOGIN_STATUS, 0); //登录成功和注册成功，直接设置登录状态为在线
					DUserInfo.getInstance().set(DUserInfo.IS_FIRST_OPEN, 0);  //登录成功以后将引导页面删除
					
			    	LogRegiHelper.processResult(result, false, false);
			    	DUserInfo.getInstance().updateTeamInfo(false); //注册成功和登录成功之后，从服务器更新组织结构，并加入团队信息
				}catch(Exception e){
					// Any exception, such as unparseable JSON, becomes a string resource id
					// returned to onPostExecute; success returns null.
					Log.d("ICY", "the log error--------------------:" + e.toString());
					int tipRes = R.string.login_error;
					if(openMode == OpenMode_Register)
						tipRes = R.string.register_error;
					return tipRes;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// A non-null result is a message resource id. LogRegComplished runs in both cases,
				// so the dialog is closed and the broadcast sent either way.
				if(result != null)
					Toast.makeText(getActivity(), (Integer) result, Toast.LENGTH_LONG).show();
		    	LogRegComplished();
			}
		};
		asyncTask.execute(response);
    }
    
    /**
     * 登录和注册结束之后的操作
     */
    private void LogRegComplished(){
    	if(loaderDialog != null)
    		loaderDialog.dismiss();
    	//将开启设备锁的密码清空
    	DUserInfo.getInstance().set(DUserInfo.ACCESS_PASSWORD, "");
    	
		// Local broadcast notifies other receivers in this process that login or registration
		// finished.
		LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    	mLocalBroadcastManager.sendBroadcast(new Intent("net.renretix.fdtodolist.log_or_regi_in"));
    	
    	
    	// Only an AcLogAndReg host is switched to its main screen; any other host stays on this
    	// screen.
    	if(getActivity() != null && getActivity() instanceof AcLogAndReg){
    		AcLogAndReg acLogAndReg = (AcLogAndReg)getActivity(); 
    		acLogAndReg.showMain();
    	}
    }
    
	/**
	 * 点击事件响应函数
	 */
	private View.OnClickListener onViewClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Dispatches on the id of the view that init registered.
			switch(v.getId()){
			case R.id.bt_forget_pw:
				Intent i = new Intent();
				Bundle b = new Bundle();
				// The container activity receives the clicked button's id under "fgtypetag".
				b.putInt("fgtypetag", v.getId());
				i.putExtras(b);
				i.setClass(getActivity(), AcAccountFgContainer.class);
				getActivity().startActivity(i);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
				break;
			case R.id.bt_goto_login:
				if(getActivity() != null && getActivity() instanceof AcLogAndReg){
		    		AcLogAndReg acLogAndReg = (AcLogAndReg)getActivity(); 
		    		acLogAndReg.showLogin();
		    	}
				break;
			case R.id.bt_goto_register:
				if(getActivity() != null && getActivity() instanceof AcLogAndReg){
		    		AcLogAndReg acLogAndReg = (AcLogAndReg)getActivity(); 
		    		acLogAndReg.showRegister();
		    	}
				break;
			case R.id.bt_register:
				// Register and login share one path; logOrReg picks the endpoint from openMode,
				// not from the button pressed.
				if(validateInput()){
					if(WebUtil.isNetworkConnected(getActivity())){
						logOrReg();
					}else{
						Toast.makeText(getActivity(), R.string.net_not_find_please_set, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.bt_login:
				if(validateInput()){
					if(WebUtil.isNetworkConnected(getActivity())){
						logOrReg();
					}else{
						Toast.makeText(getActivity(), R.string.net_not_find_please_set, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// Starts QQ login with scope "all"; the result arrives in qqLoginListener.
			case R.id.ibt_login_qq:
					//准备调用qq的登录接口
				mTencent.login(getActivity(), "all", qqLoginListener);
				break;
			case R.id.ibt_login_douban:
				Intent doubanIntent = new Intent();
				doubanIntent.setClass(getActivity(), DoubanOAuth.class);
				// Request code 100 is matched in onActivityResult to pick up the Douban token.
				startActivityForResult(doubanIntent, 100);
				break;
			}
		}
	};
	
	/**
	 * 用来拉取微博用户信息
	 * @param accessToken
	 */
	private void getWeiboUserInfo(Oauth2AccessToken accessToken){
		// This dialog is the loader that loginWithWeiboInfo later passes to its request.
		showLoading();
    	//获取UsersAPI对象
		UsersAPI mUsersAPI = new UsersAPI(getActivity(), "YOUR_WEIBO_APP_KEY", accessToken);
		//显示用户信息，String uid为用户id
		mUsersAPI.show(Long.parseLong(accessToken.getUid()), new RequestListener() {
			
			@Override
			public void onComplete(String response) {
				loginWithWeiboInfo(response);
			}
			
			@Override
			public void onWeiboException(WeiboException e) {
				dismissLoading();
				Toast.makeText(getActivity(), R.string.login_error, Toast.LENGTH_LONG).show();
			}
		});
    }
	
	/**
	 * 拿微博的登录信息请求服务器
	 * @param userInfo
	 */
	private void loginWithWeiboInfo(String userInfo){
		// Weibo is open_type 1. openJson is rebuilt from the token, uid, expiry and parsed
		// profile; an exception in that block is swallowed, and the request is still sent with
		// whatever params were added.
		accountType = 1;
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("dev_id", DeviceUtil.getInitDevId(getActivity()));
		params.put("open_type", "1");
		// weiboAccessToken was set by AuthListener before the profile fetch began.
		params.put("open_id", weiboAccessToken.getUid());
		try {
			JSONObject jOpenData = UserInfoUtil.getUserInfoFromWeiBo(userInfo);
			params.put("_openData", jOpenData.toString());
			
			openJson = new JSONObject();
			openJson.put("open_type", "1");
			openJson.put("open_id", weiboAccessToken.getUid());
			openJson.put("token", weiboAccessToken.getToken());
			openJson.put("expire", weiboAccessToken.getExpiresTime());
			openJson.put("_openData", jOpenData);
		} catch (Exception e) {
			
		}
		
		params.put("_data", DeviceUtil.getDevInfo(getActivity()).toString());
		
		WebUtil webUtil = new WebUtil(getActivity(), mQueue);
		webUtil.setMethod(Request.Method.POST)
				.setLoader(loaderDialog)
				.setUrl("https://www.tasks-service.example/api/v6/user/open")
				.setWebCommListener(onLogRegResult)
				.setParams(params)
				.startNetComm();
	}
	
	/**
	 * 拿qq的登录信息请求服务器
	 * @param userInfor
	 */
	private void loginWithQQInfo(JSONObject userInfor){
		// QQ is open_type 2; the open id, token and expiry all come from the shared Tencent
		// instance.
		accountType = 2;
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("dev_id", DeviceUtil.getInitDevId(getActivity()));
		params.put("open_type", "2");
		params.put("open_id", mTencent.getOpenId());
		
		try{
			JSONObject jOpenData = UserInfoUtil.getUserInfoFromQQ(userInfor);
			params.put("_openData", jOpenData.toString());
			
			openJson = new JSONObject();
			openJson.put("open_type", "2");
			openJson.put("open_id", mTencent.getOpenId());
			openJson.put("token", mTencent.getAccessToken());
			openJson.put("expire", mTencent.getExpiresIn());
			openJson.put("_openData", jOpenData);
		} catch (Exception e) {
		}
		
		params.put("_data", DeviceUtil.getDevInfo(getActivity()).toString());
		
		WebUtil webUtil = new WebUtil(getActivity(), mQueue);
		webUtil.setMethod(Request.Method.POST)
				.setLoader(loaderDialog)
				.setUrl("https://www.tasks-service.example/api/v6/user/open")
				.setWebCommListener(onLogRegResult)
				.setParams(params)
				.startNetComm();
	}
	
	/**
	 * 用来拉取豆瓣用户信息
	 */
	private void getDoubanUserInfo(){
		// Fetches the Douban profile with a bearer token. Success feeds loginWithDoubanInfo, and
		// an error closes the loading dialog and shows a toast.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, WebUtil.getServiceUrl("https://api.douban.com/v2/user/~me"), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
            	Log.d("ICY" , "dou ban user info is:" + response);
				loginWithDoubanInfo(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	dismissLoading();
				Toast.makeText(getActivity(), R.string.login_error, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
            	Map<String, String> header = new HashMap<String, String>();
        		
        		// Falls back to an empty token when doubanOpenData is null or lacks "token",
        		// rather than throwing from getHeaders.
        		String token = "";
        		try{
        			token = doubanOpenData.getString("token");
        		}catch(Exception e){
        			
        		}
        		header.put("Authorization", "Bearer " + token);
                return header;
            }
        };
        mQueue.add(stringRequest);
        
        // Loading is shown after enqueueing; Volley delivers the response later on the main
        // thread, so the dialog exists when loginWithDoubanInfo passes it on.
        showLoading();
	}
	
	/**
	 * 拿豆瓣的登录信息请求服务器
	 * @param userInfor
	 */
	private void loginWithDoubanInfo(String userInfor){
		// Douban is open_type 0. Unlike Weibo and QQ, openJson here is the object built in
		// onActivityResult, which already holds the token, id and expiry; this adds the type and
		// profile.
		accountType = 0;
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("dev_id", DeviceUtil.getInitDevId(getActivity()));
		params.put("open_type", "0");
		JSONObject jOpenData = UserInfoUtil.getUserInfoFromDouban(userInfor);
		try{
			params.put("open_id", doubanOpenData.getString("open_id"));
			params.put("_openData", jOpenData.toString());
			
			openJson.put("open_type", "0");
			openJson.put("_openData", jOpenData);
		}catch(Exception e){
			
		}
		
		params.put("_data", DeviceUtil.getDevInfo(getActivity()).toString());
		
		WebUtil webUtil = new WebUtil(getActivity(), mQueue);
		webUtil.setMethod(Request.Method.POST)
				.setLoader(loaderDialog)
				.setUrl("https://www.tasks-service.example/api/v6/user/open")
				.setWebCommListener(onLogRegResult)
				.setParams(params)
				.startNetComm();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // sso授权方式
        if(weiboLogin != null)
        	weiboLogin.onActivityResult(requestCode, resultCode, data);
        
        // The result goes first to the Weibo button for its authorization flow; a RESULT_OK with
        // request code 100 is the Douban authorization.
        if(resultCode == Activity.RESULT_OK && requestCode == 100){
        	doubanOpenData = new JSONObject();
        	openJson = new JSONObject();
        	try{
	        	// The extras are read as strings. A JSONException clears doubanOpenData, and
	        	// getDoubanUserInfo still runs afterwards.
	        	doubanOpenData.put("token", data.getStringExtra("access_token"));
	        	doubanOpenData.put("open_id", data.getStringExtra("douban_user_id"));
	        	doubanOpenData.put("expire", data.getStringExtra("expires_in"));
	        	
	        	openJson.put("token", data.getStringExtra("access_token"));
	        	openJson.put("open_id", data.getStringExtra("douban_user_id"));
	        	openJson.put("expire", data.getStringExtra("expires_in"));
        	}catch(Exception e){
        		doubanOpenData = null;
        	}
        	
        	getDoubanUserInfo();
        }
    }
    
    /**
     * 微博授权回调类。
     */
    private class AuthListener implements WeiboAuthListener {
        
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
        	weiboAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // Only a valid session continues to the profile fetch, and that token is also saved
            // through AccessTokenKeeper.
            if (weiboAccessToken != null && weiboAccessToken.isSessionValid()) {
            	getWeiboUserInfo(weiboAccessToken);
            	
                AccessTokenKeeper.writeAccessToken(getActivity().getApplicationContext(), weiboAccessToken);
            }else{
            	Toast.makeText(getActivity(), R.string.login_error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
        	Toast.makeText(getActivity(), R.string.login_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(getActivity(), "取消授权", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * qq开放平台的授权接口之后的失败 和 成功回调函数
     *
     */
    private class BaseUiListener implements IUiListener {
        
        @Override
        public void onComplete(Object response) {
        	 // Null or empty JSON responses close loading and show an error; otherwise the
        	 // response is cast to JSONObject and passed to doComplete.
        	 if (response == null) {
     			dismissLoading();
 				Toast.makeText(getActivity(), R.string.login_error, Toast.LENGTH_LONG).show();
                 return;
             }
             JSONObject jsonResponse = (JSONObject) response;
             if (jsonResponse != null && jsonResponse.length() == 0) {
     			dismissLoading();
 				Toast.makeText(getActivity(), R.string.login_error, Toast.LENGTH_LONG).show();
                 return;
             }
        	 
        	 doComplete(jsonResponse);
        }

        /**
         * Hook overridden by qqLoginListener and qqUserInfoLoaded; the base version does nothing.
         */
        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
        	dismissLoading();
			Toast.makeText(getActivity(), R.string.login_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            // Cancelling only closes the loading dialog, with no toast.
            dismissLoading();
        }
    }
}
