/*
 * Account settings screen that shows the logged-in user's avatar, email, nickname and intro from
 * DUserInfo, and sends each row to its editor, to the avatar change or to logout. Changing the
 * avatar runs a chain of steps: pick an image, crop it to a square bitmap, fetch an upload token,
 * upload the JPEG bytes, then ask the server to update the profile and store the returned avatar
 * locally. Pull-to-refresh reloads the user data from the server and redraws the labels. All
 * network calls share the one Volley queue created in onCreate and stopped in onDestroy.
 */
package net.renretix.fdtodolist.account;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTeam;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageViewRound;
import com.android.volley.toolbox.Volley;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.common.WebTools;
import net.renretix.fdtodolist.common.fg.FgDialogSimple;
import net.renretix.fdtodolist.util.LogRegiHelper;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;

import org.json.JSONObject;

/**
 * The dialog listener lets the unsynced-data logout warning call back into onPositiveClick.
 */
public class AcAccountDetail extends SwipeBackActivity implements FgDialogSimple.FgDialogSimpleListener{
	/**
	 * Request codes that tell onActivityResult whether a result came from the image picker or from
	 * the cropper.
	 */
	public final static int RequestCode_Pick_Pic = 20;
	public final static int RequestCode_Crop_Pic = 30;
	private Context mContext;
	private RequestQueue mQueue;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Cropped avatar held between onActivityResult and the upload; upLoadUserAvatar reads it only
	 * after the token request returns.
	 */
	private Bitmap avatarBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.ez_ac_account_detail);

	    getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

	    mContext = this;
	    // One queue for all of this activity's requests; onDestroy stops it.
	    mQueue = Volley.newRequestQueue(this);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Runs on every resume, so the labels pick up edits made in AcAccountFgContainer and the
		// latest DUserInfo values.
		updateUI();
		//友盟
		MobclickAgent.onPageStart("AccountSettings");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause(){
		super.onPause();
		//友盟
		MobclickAgent.onPageEnd("AccountSettings");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stopping the queue ends its dispatchers once the screen is destroyed.
		mQueue.stop();
	}
	@Override
	public void finish(){
		super.finish();
		// Every finish, including the one in logOut, sets this exit transition.
		overridePendingTransition(R.anim.ac_f_l_ease_in, R.anim.ac_t_r_out);
	}

	/**
	 * Rebuilds the screen from DUserInfo on each call. It finds the views again and attaches the
	 * same listeners again, so repeated calls only overwrite the earlier state.
	 */
	private void updateUI(){
		ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
		ibtBack.setOnClickListener(onBtClick);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container); 
		mSwipeLayout.setOnRefreshListener(onSwipeRefresh);
		mSwipeLayout.setColorScheme(R.color.fd_r1_logo, R.color.fd_r2_logo,
		                R.color.fd_r3_logo, R.color.fd_r4_logo);
		
		NetworkImageViewRound avatar = (NetworkImageViewRound) findViewById(R.id.avatar);
		avatar.setImageUrl(DUserInfo.getInstance().getAsStr(DUserInfo.AVATAR), ImageCacheManager.getInstance().getImageLoader());
		
		Log.d("ICY", "the use avatar:" + DUserInfo.getInstance().getAsStr(DUserInfo.AVATAR));
		View vbtChangeAvatar = findViewById(R.id.lbt_avatar);
		vbtChangeAvatar.setOnClickListener(onBtClick);
		View vbtEmail = findViewById(R.id.lbt_email);
		vbtEmail.setOnClickListener(onBtClick);
		// The email row is enabled only when WebTools.validateEmail rejects the stored email, so a
		// user whose email passes that check cannot open its editor from here.
		if(!WebTools.validateEmail(DUserInfo.getInstance().getAsStr(DUserInfo.EMAIL)))
			vbtEmail.setEnabled(true);
		else
			vbtEmail.setEnabled(false);
		View vbtNick = findViewById(R.id.lbt_nick);
		vbtNick.setOnClickListener(onBtClick);
		View vbtIntro = findViewById(R.id.lbt_intro);
		vbtIntro.setOnClickListener(onBtClick);
		View vbtChangePw = findViewById(R.id.lbt_changepw);
		vbtChangePw.setOnClickListener(onBtClick);
		
		View vbtLogout = findViewById(R.id.lbt_logout);
		vbtLogout.setOnClickListener(onBtClick);
		
		TextView tvAvatar = (TextView) findViewById(R.id.tv_label_avatar);
		TextView tvEmail = (TextView) findViewById(R.id.tv_label_email);
		TextView tvNick = (TextView) findViewById(R.id.tv_label_nick);
		TextView tvIntro = (TextView) findViewById(R.id.tv_label_intro);
		TextView tvChangePw = (TextView) findViewById(R.id.tv_label_changepw);
		TextView tvLogout = (TextView) findViewById(R.id.tv_label_logout);
		// Each label fills a two-argument string template with a title and a value, then renders
		// it as HTML; rows with no value pass an empty string.
		tvAvatar.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), getString(R.string.account_detail_label_avatar), "")));
		tvEmail.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), getString(R.string.account_detail_label_email), DUserInfo.getInstance().getAsStr(DUserInfo.EMAIL))));
		tvNick.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), getString(R.string.account_detail_label_nick), DUserInfo.getInstance().getAsStr(DUserInfo.NICKNAME))));
		tvIntro.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), getString(R.string.account_detail_label_intro), DUserInfo.getInstance().getAsStr(DUserInfo.INTRO))));
		tvChangePw.setText(Html.fromHtml(String.format(getString(R.string.red_label_gray_tip), getString(R.string.account_detail_label_changepw), "")));
		tvLogout.setText(Html.fromHtml(String.format(getString(R.string.red_label_gray_tip), getString(R.string.account_detail_label_logout), "")));
	}

	/**
	 * Any row in the record table counts as unsynced data. If the query throws, the count stays 0
	 * and logout goes ahead without the warning dialog. The cursor is closed in finally whether or
	 * not the query succeeded.
	 */
	private boolean hasUnSyncData(){
		Cursor recCur = null;
		int recCount = 0;
		try {
			recCur = GroupDB.getInstance().rawQuery("select * from record", null);
			recCount = recCur.getCount();
		} catch (Exception e) {
			recCount = 0;
		} finally {
			if(recCur != null)
				recCur.close();
		}
		if(recCount > 0)
			return true;
		else
			return false;
	}
	private void logOut() {
		Intent i = new Intent();
		// Sets the stored login status to 1 before notifying listeners and returning to Main.
		DUserInfo.getInstance().set(DUserInfo.LOGIN_STATUS, 1);
    	
        Intent logoutIntent = new Intent();
        // A local broadcast reaches only receivers registered in this process for this action.
        logoutIntent.setAction("net.renretix.fdtodolist.logout");
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mLocalBroadcastManager.sendBroadcast(logoutIntent);
    	
		i.setClass(mContext, Main.class);
		startActivity(i);
		finish();
	}

	private View.OnClickListener onBtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			Bundle b = new Bundle();
			switch (v.getId()) {
			case R.id.back:
				aniFinish();
				break;
			case R.id.lbt_avatar:
				// The file name includes the current time in milliseconds, so each pick names a
				// new file. The picked image itself is read from the result's data uri in
				// onActivityResult.
				Uri mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
		                "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
				Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, RequestCode_Pick_Pic);
				break;
			// The four edit rows take the same path and differ only in the view id stored under
			// fgtypetag for AcAccountFgContainer.
			case R.id.lbt_email:
				b.putInt("fgtypetag", v.getId());
				i.putExtras(b);
				i.setClass(mContext, AcAccountFgContainer.class);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.stay);				
				break;
			case R.id.lbt_nick:
				b.putInt("fgtypetag", v.getId());
				i.putExtras(b);
				i.setClass(mContext, AcAccountFgContainer.class);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.stay);				
				break;
			case R.id.lbt_intro:
				b.putInt("fgtypetag", v.getId());
				i.putExtras(b);
				i.setClass(mContext, AcAccountFgContainer.class);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.stay);				
				break;
			case R.id.lbt_changepw:
				b.putInt("fgtypetag", v.getId());
				i.putExtras(b);
				i.setClass(mContext, AcAccountFgContainer.class);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.stay);				
				break;
			case R.id.lbt_logout:
				// With unsynced records, logout waits for the dialog's positive button; otherwise
				// it happens at once.
				if(hasUnSyncData()){
					FragmentManager fm = getSupportFragmentManager();
		            FgDialogSimple.newInstance(0, getString(R.string.title_logout_with_unsync_data), getString(R.string.tip_logout_with_unsync_data),
		            		getString(R.string.label_logout), getString(R.string.cancel)).show(fm, "");
				}else{
					logOut();
				}
				break;
			}
			
		}
		
	};
	private SwipeRefreshLayout.OnRefreshListener onSwipeRefresh = new SwipeRefreshLayout.OnRefreshListener(){
		@Override
		public void onRefresh() {
			// updateUserInfo clears the refresh spinner on every outcome, including when there is
			// no network.
			updateUserInfo();
		}
	};

	@Override
	public void onPositiveClick(int dialogId) {
		logOut();
	}
	@Override
	public void onNegtiveClick(int dialogId) {
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// The two checks handle separate calls: a pick result starts the crop, and the crop's own
		// result arrives in a later call.
		if(requestCode == RequestCode_Pick_Pic && resultCode == RESULT_OK){
			Uri uri = intent.getData();
			crop(uri);
		}
		if(requestCode == RequestCode_Crop_Pic && resultCode == RESULT_OK){
			// The cropper returns the bitmap under data because crop sets return-data to true.
			Bitmap bmap = intent.getParcelableExtra("data");
			NetworkImageViewRound avatar = (NetworkImageViewRound) findViewById(R.id.avatar);
			avatar.setImageBitmapRound(bmap);
			// avatarBitmap is set before the token request, because the upload reads it when the
			// token arrives.
			avatarBitmap = bmap;
			getUserAvatarUpToken();
		}
	}

	private WebUtil.WebCommListener userAvatarUpTokenListener = new WebUtil.WebCommListener(){
		@Override
		public void onSucess(String response, DialogFragment loader) {
			try{
				JSONObject jsonData = new JSONObject(response);
				// optString returns an empty string for a missing field, so a response without
				// uptoken or key still goes on to the upload.
				String upToken = jsonData.optString("uptoken");
				String upKey = jsonData.optString("key");
				upLoadUserAvatar(upToken, upKey);
			} catch(Exception e){
				Toast.makeText(mContext, R.string.pic_upload_error, Toast.LENGTH_SHORT).show();
				Log.e("ICY", "XXXXXXXXXXXXXXXXXXXXXXXXXX-exception src:" + AcAccountDetail.class.getName());
			}
		}
		@Override
		public boolean onError(String status, String response, DialogFragment loader) {
			Toast.makeText(mContext, R.string.pic_upload_error, Toast.LENGTH_SHORT).show();
			return false;
		}
	};
	private void getUserAvatarUpToken(){
		if(!WebUtil.isNetworkConnected(mContext)){
            Toast.makeText(mContext, R.string.net_not_find_please_set, Toast.LENGTH_SHORT).show();
        } else {
        	Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
        	WebUtil webUtil = new WebUtil(mContext, mQueue);
    		webUtil.setMethod(Request.Method.GET).setLoader(null)
    			.setUrl("https://sync.example/api/v6/user/upToken")
    			.setWebCommListener(userAvatarUpTokenListener)
    			.setParams(params).startNetComm();
        }
	}

	private void upLoadUserAvatar(String upToken, String upKey){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bitmap is compressed as JPEG at quality 100, and the whole image is held in memory
		// as bytes for the upload.
		avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		UploadManager uploadManager = new UploadManager();
		uploadManager.put(baos.toByteArray(), upKey, upToken, new UpCompletionHandler() {           
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
            	// The profile is updated only from this callback, after the upload has
            	// succeeded.
            	if(info != null && info.isOK())
            		updateAvatar();
            	else
            		Toast.makeText(mContext, R.string.pic_upload_error, Toast.LENGTH_SHORT).show();
            }
        }, null); 
	}

	private WebUtil.WebCommListener updateAvatarListener = new WebUtil.WebCommListener(){
		@Override
		public void onSucess(String response, DialogFragment loader) {
			try{
				JSONObject jsonContent = new JSONObject(response);
				
				// Stores the avatar returned by the server, so the next updateUI call shows it.
				DUserInfo.getInstance().set(DUserInfo.AVATAR, jsonContent.optString("avatar"));
				
				MTeam mTeam = new MTeam();
				Condition c = new Condition();
				// The avatar is also copied into the icon column of the team row whose id is the
				// user's private space id.
				c.rawAdd("id", DUserInfo.getInstance().getPrivateSpaceId());
				ContentValues cv = new ContentValues();
				cv.put("icon", jsonContent.optString("avatar"));
				mTeam.update(cv, c);
				Toast.makeText(mContext, R.string.tip_modify_success, Toast.LENGTH_SHORT).show();

			} catch(Exception e){
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
				Log.e("ICY", "XXXXXXXXXXXXXXXXXXXXXXXXXX-exception src:" + AcAccountDetail.class.getName());
			}
		}
		@Override
		public boolean onError(String status, String response, DialogFragment loader) {
			Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
			return false;
		}
	};
	private void updateAvatar(){
		if(!WebUtil.isNetworkConnected(mContext)){
            Toast.makeText(mContext, R.string.net_not_find_please_set, Toast.LENGTH_SHORT).show();
        } else {
        	Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
        	JSONObject jsonModify = new JSONObject();
    		try{
    			jsonModify.putOpt("_upload", "1");
    		}catch(Exception e){
    			Log.e("ICY", "XXXXXXXXXXXXXXXXXXXXXXXXXX-exception src:" + AcAccountDetail.class.getName());
    		}
    		// The update goes out as a POST with _method set to PUT, and _data holds the JSON
    		// built above with _upload set to 1.
    		params.put("_method", "PUT");
    		params.put("_data", jsonModify.toString());
    		WebUtil webUtil = new WebUtil(mContext, mQueue);
        	webUtil.setMethod(Request.Method.POST).setLoader(null)
        		.setUrl("https://sync.example/api/v6/user/base")
        		.setWebCommListener(updateAvatarListener)
        		.setParams(params).startNetComm();
        }
	}

	private void aniFinish(){
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
    private void crop(Uri uri) { 
        // Asks a system crop activity for a square image scaled to the ez_user_avatar_crop_size
        // dimension and returned inline as a bitmap, not written to a file.
        Intent intent = new Intent("com.android.camera.action.CROP"); 
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX , aspectY :宽高的比例
        intent.putExtra("aspectX", 1); 
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", getResources().getDimensionPixelSize(R.dimen.ez_user_avatar_crop_size));
        intent.putExtra("outputY", getResources().getDimensionPixelSize(R.dimen.ez_user_avatar_crop_size));
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RequestCode_Crop_Pic);
    }
    
    private WebUtil.WebCommListener updateUserInfoListener = new WebUtil.WebCommListener(){
		@Override
		public void onSucess(String response, DialogFragment loader) {
			// The spinner is stopped before parsing, so it clears even when processResult throws.
			mSwipeLayout.setRefreshing(false);
			try{
				LogRegiHelper.processResult(response, false, false);
				// The screen is redrawn only after processResult has handled the response.
				updateUI();
			} catch(Exception e){
				Log.e("ICY", "XXXXXXXXXXXXXXXXXXXXXXXXXX-exception src:" + AcAccountDetail.class.getName());
			}
		}
		@Override
		public boolean onError(String status, String response, DialogFragment loader) {
			mSwipeLayout.setRefreshing(false);
			return false;
		}
	};
    private void updateUserInfo(){
    	if(!WebUtil.isNetworkConnected(mContext)){
            Toast.makeText(mContext, R.string.net_not_find_please_set, Toast.LENGTH_SHORT).show();
            // Without this call, the spinner started by the swipe would keep spinning.
            mSwipeLayout.setRefreshing(false);
        } else {
        	Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
        	// The fetch goes through a POST with _method set to GET, the same way updateAvatar
        	// sends its PUT.
        	params.put("_method", "GET");
        	new WebUtil(mContext, mQueue).setMethod(Request.Method.POST)
        		.setUrl("https://sync.example/api/v6/user/base")
        		.setWebCommListener(updateUserInfoListener)
        		.setParams(params).startNetComm();
        }
    }
}
