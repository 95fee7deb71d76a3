/*
 * Shows the details of one team space, read from the local database by the id in the launching
 * intent, and lets an admin change it. Each onResume, and each sync broadcast, calls updateData:
 * it reads the team row and the current user's membership row, closes the screen if the team row
 * is missing, and otherwise rebuilds every row in initUI by role, status and type. Row clicks open
 * other screens, or open confirm dialogs whose result comes back through onPositiveClick and posts
 * a quit or dismiss message. Changing the space mark is a chain of calls: pick an image, crop it,
 * fetch an upload token, upload the bitmap, tell the server, then store the returned icon URL in
 * the local team row.
 */
package net.renretix.fdtodolist.space;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTeam;
import cn.fenvefen.xsqlite.model.MTeamUserMap;
import cn.fenvefen.xsqlite.model.MUser;

import cn.fenvefen.xsqlite.util.Access;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.common.fg.FgDialogSimple;
import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.fdtodolist.widget.SimpleSpaceMark;

import org.json.JSONObject;

public class AcSpaceDetail extends SwipeBackActivity implements FgDialogSimple.FgDialogSimpleListener{

	/**
	 * Request codes 20 and 30 tell onActivityResult whether a result came from the image picker or
	 * from the crop step, so the two values must stay different.
	 */
	public static final int RequestCode_Pick_Pic = 20;
	public static final int RequestCode_Crop_Pic = RequestCode_Pick_Pic+10;
	
	/**
	 * Dialog ids 1 and 2 are handed to FgDialogSimple and compared again in onPositiveClick to
	 * choose between quitTeam and dismissTeam.
	 */
	private static final int DialogId_Quit = 1;
	private static final int DialogId_Dismiss = DialogId_Quit+1;
	
	/**
	 * Team id taken from the "id" extra in onCreate; it stays null when the extra is absent. Every
	 * query, intent extra and request on this screen uses it.
	 */
	private String spaceId;
	private Context mContext;
	private SwipeRefreshLayout mSwipeLayout;	
	/**
	 * Team row as a column-to-string map, replaced on each updateData; a null result makes
	 * updateData close the screen.
	 */
	private Map<String, String> teamData;
	/**
	 * Current user's membership row in this team; initUI reads its "role" column to decide admin
	 * rights.
	 */
	private Map<String, String> teamUserMapData;
	private LocalBroadcastManager mLocalBroadcastManager;	
	private MTeam mTeam;
	private MTeamUserMap mTeamUserMap;
	private FgLoaderDialog loaderDialog;
	private RequestQueue mQueue;
	/**
	 * Cropped bitmap kept from onActivityResult until upLoadSpaceMark compresses and uploads it,
	 * once the upload token has arrived.
	 */
	private Bitmap spaceMarkBimp;
	/**
	 * Set in initUI; onActivityResult uses it to show the cropped image right away, before the
	 * upload finishes.
	 */
	private SimpleSpaceMark spaceMark;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_space_detail);
		// Only a swipe from the left edge closes this screen.
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("id")) {
            	spaceId = b.getString("id");
            }
        }
        mContext = this;
        // One Volley queue for this activity, shared by every WebUtil request made here and
        // stopped in onDestroy.
        mQueue = Volley.newRequestQueue(mContext);
        mTeam = new MTeam();
        mTeamUserMap = new MTeamUserMap(spaceId);
	}

	
	@Override
	protected void onResume() {
		super.onResume();		
		// The receiver is unregistered before it is registered so that repeated onResume calls do
		// not add it twice. It stays registered through onPause until onDestroy.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.renretix.fdtodolist.down_sync_new_data");
		mLocalBroadcastManager.unregisterReceiver(receiver);
		mLocalBroadcastManager.registerReceiver(receiver, filter);
		// Rereading on every resume means the rows are rebuilt from the database whenever the
		// screen comes back to the front.
		updateData();
		// Analytics page "GroupDetail" is opened here and closed in onPause, so both calls must
		// stay paired.
		MobclickAgent.onPageStart("GroupDetail");
        MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GroupDetail");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is ignored, so teardown still reaches mQueue.stop().
		try {
			mLocalBroadcastManager.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		mQueue.stop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode==RequestCode_Pick_Pic) {
			if (resultCode==RESULT_OK) {
				Uri uri = intent.getData();
				crop(uri);
			}
		} 
		if (requestCode==RequestCode_Crop_Pic) {
			if (resultCode==RESULT_OK) {
				spaceMarkBimp = intent.getParcelableExtra("data");
				spaceMark.setSpaceMarkBitmap(spaceMarkBimp);
				getSpaceMarkUpToken();
			}
		}
	}
	
	/**
	 * Example: with spaceId "42", the team query matches id=42 and the membership query matches
	 * team_id=42 plus the logged-in user's id. Only a missing team row closes the screen; a
	 * missing membership row still shows it.
	 */
	private void updateData(){
		Condition c = new Condition();
		c.rawAdd("id", spaceId);
		teamData = mTeam.find(c);
		Condition mapCondition = new Condition();
		mapCondition.rawAdd("team_id", spaceId).rawAdd("user_id",DUserInfo.getInstance().getUserIdAsStr());
		teamUserMapData = mTeamUserMap.find(mapCondition);
		if (teamData==null) {
			aniFinish();
		} else {
			updateUI();
		}
	}
	
	/**
	 * Rebuilds everything through initUI. Each call finds the views again and resets their
	 * listeners, so calling it repeatedly is harmless.
	 */
	private void updateUI(){
		initUI();
	}
	
	private void initUI(){
		// If the membership row is missing or its role is not an integer, role stays a member's.
		// Only the admin role enables editing, so such a user gets the read-only view.
		int role = Access.ROLE_BASE_MEMBER;
		try {
			 role = Integer.parseInt(teamUserMapData.get("role"));
		} catch (Exception e) {
		}
		// canEdit is true exactly when role is the admin role. It enables the mark, name, quick
		// pay, members, intro and notice rows; number, admin, expiry and capacity are always
		// disabled.
		boolean canEdit = false;
		if (role==Access.ROLE_BASE_ADMIN) {
			canEdit = true;
		}
		ImageButton ibtBack = (ImageButton) this.findViewById(R.id.back);
		ibtBack.setOnClickListener(onBtClick);
		
		View btMark = this.findViewById(R.id.lbt_space_mark);
		btMark.setOnClickListener(onDetailItemBtClick);
		btMark.setEnabled(canEdit);
		TextView tvSpaceMark = (TextView) findViewById(R.id.tv_space_mark);
		// Each row's text comes from formatting a two-slot string resource with a label and a
		// value and then parsing it as HTML. The mark row passes an empty value because its image
		// is shown in spaceMark instead.
		tvSpaceMark.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_mark),"")));
		
		View btSpaceName = this.findViewById(R.id.lbt_space_name);
		btSpaceName.setOnClickListener(onDetailItemBtClick);
		btSpaceName.setEnabled(canEdit);
		TextView tvSpaceName = (TextView) findViewById(R.id.tv_space_name);
		tvSpaceName.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_name),teamData.get("name"))));
		
		View btSpaceNumber = this.findViewById(R.id.lbt_space_number);
		btSpaceNumber.setEnabled(false);
		TextView tvSpaceNumber = (TextView) findViewById(R.id.tv_space_number);
		tvSpaceNumber.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_number),teamData.get("id"))));
		
		View btSpaceAdmin = this.findViewById(R.id.lbt_space_admin);
		btSpaceAdmin.setEnabled(false);
		TextView tvSpaceAdmin = (TextView) findViewById(R.id.tv_space_admin);
		
		View btSpaceExpireTime = this.findViewById(R.id.lbt_space_expiretime);
		btSpaceExpireTime.setEnabled(false);
		TextView tvSpaceExpireTime = (TextView) findViewById(R.id.tv_space_expiretime);
		tvSpaceExpireTime.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_expiretime),teamData.get("service_expire_time"))));
		
		View btSpaceQuickPay = this.findViewById(R.id.lbt_space_quickpay);
		btSpaceQuickPay.setOnClickListener(onDetailItemBtClick);
		btSpaceQuickPay.setEnabled(canEdit);
		TextView tvSpaceQuickPay = (TextView) findViewById(R.id.tv_space_quickpay);
		
		View btSpaceCapacity = this.findViewById(R.id.lbt_space_capacity);
		btSpaceCapacity.setEnabled(false);
		TextView tvSpaceCapacity = (TextView) findViewById(R.id.tv_space_capacity);
		tvSpaceCapacity.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_capacity),teamData.get("total_size"))));
		
		View btSpaceMembers = this.findViewById(R.id.lbt_space_members);
		btSpaceMembers.setOnClickListener(onDetailItemBtClick);
		btSpaceMembers.setEnabled(canEdit);
		TextView tvSpaceMembers = (TextView) findViewById(R.id.tv_space_members);
		tvSpaceMembers.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_members),teamData.get("real_size"))));
		
		View btSpaceIntro = this.findViewById(R.id.lbt_space_intro);
		btSpaceIntro.setOnClickListener(onDetailItemBtClick);
		btSpaceIntro.setEnabled(canEdit);
		TextView tvSpaceIntro = (TextView) findViewById(R.id.tv_space_intro);
		tvSpaceIntro.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_intro),teamData.get("intro"))));

		View btSpaceNotice = this.findViewById(R.id.lbt_space_notice);
		btSpaceNotice.setOnClickListener(onDetailItemBtClick);
		btSpaceNotice.setEnabled(canEdit);
		TextView tvSpaceNotice = (TextView) findViewById(R.id.tv_space_notice);
		tvSpaceNotice.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_notice),teamData.get("notice"))));
		
		
		// Upgrade, renewal, dismiss and quit are never disabled; whether they appear at all is
		// decided by the visibility rules further down.
		View btSpaceUpgrade = this.findViewById(R.id.lbt_space_upgrade);
		btSpaceUpgrade.setOnClickListener(onDetailItemBtClick);
		TextView tvSpaceUpgrade = (TextView) findViewById(R.id.tv_space_upgrade);
		tvSpaceUpgrade.setText(Html.fromHtml(this.getString(R.string.red_label_small_gray_tip, this.getString(R.string.label_space_upgrade),this.getString(R.string.tip_space_upgrade))));
		
		View btSpaceRenewal = this.findViewById(R.id.lbt_space_renewal);
		btSpaceRenewal.setOnClickListener(onDetailItemBtClick);
		TextView tvSpaceRenewal = (TextView) findViewById(R.id.tv_space_renewal);
		tvSpaceRenewal.setText(Html.fromHtml(this.getString(R.string.red_label_small_gray_tip, this.getString(R.string.label_space_renewal),this.getString(R.string.tip_space_renewal))));
		
		View btSpaceDismiss = this.findViewById(R.id.lbt_space_dismiss);
		btSpaceDismiss.setOnClickListener(onDetailItemBtClick);
		TextView tvSpaceDismiss = (TextView) findViewById(R.id.tv_space_dismiss);
		tvSpaceDismiss.setText(Html.fromHtml(String.format(getString(R.string.red_label_small_gray_tip), this.getString(R.string.label_space_dismiss),"")));
		
		View btSpaceQuit = this.findViewById(R.id.lbt_space_quit);
		btSpaceQuit.setOnClickListener(onDetailItemBtClick);
		TextView tvSpaceQuit = (TextView) findViewById(R.id.tv_space_quit);
		tvSpaceQuit.setText(Html.fromHtml(String.format(getString(R.string.red_label_small_gray_tip), this.getString(R.string.label_space_quit),"")));
		
		spaceMark = (SimpleSpaceMark)this.findViewById(R.id.spacemark);
		spaceMark.setSpaceMarkUrl(teamData.get("icon"));
		
		// Status "1" shows the pay prompt and hides expiry, upgrade and renewal. Statuses "2" and
		// "3" show quick pay and expiry, with tip text that depends on canEdit. Under "2" an admin
		// also sees upgrade and renewal; under "3" an admin sees only renewal. Any other non-empty
		// value hides quick pay and shows expiry. An empty or missing status hides only quick pay
		// and leaves the other rows as the layout set them.
		String status = teamData.get("status");
		if (!TextUtils.isEmpty(status)) {
			if (status.equals("1")) {//未付费
				btSpaceQuickPay.setVisibility(View.VISIBLE);
				tvSpaceQuickPay.setText(Html.fromHtml(String.format(getString(R.string.big_label_small_tip), this.getString(R.string.label_space_pay),this.getString(R.string.tip_space_pay))));
				btSpaceExpireTime.setVisibility(View.GONE);
				btSpaceUpgrade.setVisibility(View.GONE);
				btSpaceRenewal.setVisibility(View.GONE);
			} else if(status.equals("2")){//即将过期
				btSpaceQuickPay.setVisibility(View.VISIBLE);
				btSpaceExpireTime.setVisibility(View.VISIBLE);
				if (canEdit) {
					tvSpaceQuickPay.setText(Html.fromHtml(String.format(getString(R.string.big_label_small_tip), this.getString(R.string.label_space_to_renewal),this.getString(R.string.tip_space_near_expire))));
				} else {
					tvSpaceQuickPay.setText(Html.fromHtml(String.format(getString(R.string.big_label_small_tip), this.getString(R.string.label_space_to_renewal),this.getString(R.string.tip_space_near_expire_member))));
				}
				if (role==Access.ROLE_BASE_ADMIN) {
					btSpaceUpgrade.setVisibility(View.VISIBLE);
					btSpaceRenewal.setVisibility(View.VISIBLE);
				} else {
					btSpaceUpgrade.setVisibility(View.GONE);
					btSpaceRenewal.setVisibility(View.GONE);
				}
			} else if(status.equals("3")){//已过期 
				btSpaceQuickPay.setVisibility(View.VISIBLE);
				btSpaceExpireTime.setVisibility(View.VISIBLE);
				if (canEdit) {
					tvSpaceQuickPay.setText(Html.fromHtml(String.format(getString(R.string.big_label_small_tip), this.getString(R.string.label_space_to_renewal),this.getString(R.string.tip_space_to_renewal))));
				} else {
					tvSpaceQuickPay.setText(Html.fromHtml(String.format(getString(R.string.big_label_small_tip), this.getString(R.string.label_space_to_renewal),this.getString(R.string.tip_space_to_renewal_member))));
				}
				if (role==Access.ROLE_BASE_ADMIN) {
					btSpaceUpgrade.setVisibility(View.GONE);
					btSpaceRenewal.setVisibility(View.VISIBLE);
				} else {
					btSpaceUpgrade.setVisibility(View.GONE);
					btSpaceRenewal.setVisibility(View.GONE);
				}
			} else {//正常
				btSpaceQuickPay.setVisibility(View.GONE);
				btSpaceExpireTime.setVisibility(View.VISIBLE);
				if (role==Access.ROLE_BASE_ADMIN) {
					btSpaceUpgrade.setVisibility(View.VISIBLE);
					btSpaceRenewal.setVisibility(View.VISIBLE);
				} else {
					btSpaceUpgrade.setVisibility(View.GONE);
					btSpaceRenewal.setVisibility(View.GONE);
				}
			}
		} else {
			btSpaceQuickPay.setVisibility(View.GONE);
		}
		
		// Admins get a dismiss row and members a quit row; at most one of the two is shown.
		if (role==Access.ROLE_BASE_ADMIN) {
			btSpaceDismiss.setVisibility(View.VISIBLE);
			btSpaceQuit.setVisibility(View.GONE);
		} else {
			btSpaceDismiss.setVisibility(View.GONE);
			btSpaceQuit.setVisibility(View.VISIBLE);
		}
		
		// The default of 11 applies when "type" is missing or not numeric. Only an exact 1 takes
		// the local branch; every other value, including that default, takes the shared branch.
		int spaceType = 11;
		try {
			spaceType = Integer.parseInt(teamData.get("type"));
		} catch (Exception e) {
		}
		// This block runs after the status and role blocks so that its GONE settings win over the
		// VISIBLE settings made there. For a local space the admin row shows the current user's
		// nickname.
		if(spaceType==1){//本地空间
			btSpaceNumber.setVisibility(View.GONE);
			btSpaceExpireTime.setVisibility(View.GONE);
			btSpaceUpgrade.setVisibility(View.GONE);
			btSpaceDismiss.setVisibility(View.GONE);
			btSpaceQuit.setVisibility(View.GONE);
			btSpaceMembers.setVisibility(View.GONE);
			tvSpaceAdmin.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_admin),DUserInfo.getInstance().getAsStr(DUserInfo.NICKNAME))));
		} else {
			// The owner's nickname is looked up in the local user table by the team's "user_id";
			// if no user row is found the admin value is left empty.
			MUser mUser = new MUser();
			Condition c = new Condition();
			c.rawAdd("user_id", teamData.get("user_id"));
			Map<String, String> userInfo = mUser.find(c);
			if (userInfo!=null) {
				tvSpaceAdmin.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_admin),userInfo.get("nickname"))));
			} else {
				tvSpaceAdmin.setText(Html.fromHtml(String.format(getString(R.string.big_gray_label_other_content), this.getString(R.string.label_space_admin),"")));
			}
		}
	}
	
	/**
	 * Handles only the back button; any other id falls through and does nothing.
	 */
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
	 * Every click prepares an intent to AcSpaceFgDetailContainer carrying the clicked view id as
	 * "fg_content" plus the space id, but only the name, intro and notice rows start it. The other
	 * rows build their own intents or dialogs.
	 */
	private View.OnClickListener onDetailItemBtClick = new View.OnClickListener() {
		@SuppressWarnings("unused")
		@Override
		public void onClick(View v) {
			final FragmentManager fm = getSupportFragmentManager();
			FgDialogSimple dialog;
			Intent detailIntent = new Intent();
			Bundle detailBundle = new Bundle();
			detailBundle.putInt("fg_content", v.getId());
			detailBundle.putString("id", spaceId);
			detailIntent.putExtras(detailBundle);
			detailIntent.setClass(mContext, AcSpaceFgDetailContainer.class);
			switch (v.getId()) {
			case R.id.lbt_space_name:
			case R.id.lbt_space_intro:
			case R.id.lbt_space_notice:
				// "content_key" names the column being edited and "content" carries its current
				// value. The extras are put again at the next step because Intent.putExtras copies
				// the bundle's entries, so keys added after the first call would otherwise be
				// lost.
				if (v.getId()==R.id.lbt_space_name) {
					detailBundle.putString("content_key", "name");
					detailBundle.putString("content", teamData.get("name"));
				} else if (v.getId()==R.id.lbt_space_intro) {
					detailBundle.putString("content_key", "intro");
					detailBundle.putString("content", teamData.get("intro"));
				} else if (v.getId()==R.id.lbt_space_notice) {
					detailBundle.putString("content_key", "notice");
					detailBundle.putString("content", teamData.get("notice"));
				}
				detailIntent.putExtras(detailBundle);
				startActivity(detailIntent);
				overridePendingTransition(R.anim.right_in,R.anim.stay);
				break;
			case R.id.lbt_space_quit:
				// The quit and dismiss dialogs carry their ids; onPositiveClick maps those ids
				// back to quitTeam and dismissTeam.
				dialog = FgDialogSimple.newInstance(DialogId_Quit, getString(R.string.label_space_quit),getString(R.string.tip_space_quit_intro),getString(R.string.btlabel_space_quit),getString(R.string.cancel));
				dialog.show(fm, "");
				break;
			case R.id.lbt_space_dismiss:
				dialog = FgDialogSimple.newInstance(DialogId_Dismiss, getString(R.string.label_space_dismiss),getString(R.string.tip_space_dismiss_intro),getString(R.string.btlabel_space_dismiss),getString(R.string.cancel));
				dialog.show(fm, "");
				break;
			case R.id.lbt_space_upgrade:
				Intent upgradeIntent = new Intent();
				upgradeIntent.setClass(mContext, AcSpaceUpgrade.class);
				Bundle upgradeBundle = new Bundle();
				upgradeBundle.putString("id", spaceId);
				upgradeIntent.putExtras(upgradeBundle);
				startActivity(upgradeIntent);
				overridePendingTransition(R.anim.right_in,R.anim.stay);
				break;
			case R.id.lbt_space_renewal:
				Intent renewalIntent = new Intent();
				renewalIntent.setClass(mContext, AcSpaceRenewal.class);
				Bundle renewalBundle = new Bundle();
				renewalBundle.putString("id", spaceId);
				renewalIntent.putExtras(renewalBundle);
				startActivity(renewalIntent);
				overridePendingTransition(R.anim.right_in,R.anim.stay);
				break;
			case R.id.lbt_space_quickpay:
				// Quick-pay follows the status. With 1 it opens space creation for payment, and
				// with 2 or 3 it opens renewal. A status that does not parse leaves it at -1, and
				// the click does nothing.
				String statusText = teamData.get("status");
				int status = -1;
				try {
					status = Integer.parseInt(statusText);
				} catch (Exception e) {
				}
				Log.d("ICY", "log the tag is:"+status);
				if (status==1) {//去支付
					Intent payIntent = new Intent();
					payIntent.setClass(mContext, AcSpaceCreate.class);
					Bundle b = new Bundle();
					b.putString("id", spaceId);
					payIntent.putExtras(b);
					startActivity(payIntent);
					overridePendingTransition(R.anim.right_in,R.anim.stay);
				} else if (status == 3) {//去续费
					Intent renewalIntent2 = new Intent();
					renewalIntent2.setClass(mContext, AcSpaceRenewal.class);
					Bundle renewalBundle2 = new Bundle();
					renewalBundle2.putString("id", spaceId);
					renewalIntent2.putExtras(renewalBundle2);
					startActivity(renewalIntent2);
					overridePendingTransition(R.anim.right_in,R.anim.stay);
				} else if (status == 2) {//去快速续费
					Intent renewalIntent2 = new Intent();
					renewalIntent2.setClass(mContext, AcSpaceRenewal.class);
					Bundle renewalBundle2 = new Bundle();
					renewalBundle2.putString("id", spaceId);
					renewalIntent2.putExtras(renewalBundle2);
					startActivity(renewalIntent2);
					overridePendingTransition(R.anim.right_in,R.anim.stay);
				}
				break;
			case R.id.lbt_space_mark:
				// The file name includes the current time in milliseconds, so each pick gets a
				// distinct name. The chosen image comes back as intent.getData() in
				// onActivityResult.
				Uri mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				intent.putExtra("output", mImageCaptureUri);
				startActivityForResult(intent,RequestCode_Pick_Pic);
				break;
			case R.id.lbt_space_members:
				Intent memberManageIntent = new Intent();
				// The member screen receives the owner's user id, the space name and the space id.
				memberManageIntent.setClass(mContext, AcMembersManage.class);
				Bundle memberB = new Bundle();
				memberB.putString("user_id", teamData.get("user_id"));
				memberB.putString("name", teamData.get("name"));
				memberB.putString("id", spaceId);
				memberManageIntent.putExtras(memberB);
				startActivity(memberManageIntent);
				overridePendingTransition(R.anim.right_in,R.anim.stay);
				break;
			default:
				break;
			}
		}
	};
	
	private SwipeRefreshLayout.OnRefreshListener onSwipeRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mSwipeLayout.setRefreshing(false);
				}
			}, 3000);
		}
	};
	
	/**
	 * A sync broadcast rereads both rows and rebuilds the screen; if the team row no longer
	 * exists, the screen closes.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {//接受新增数据
        	updateData();
        }
	};
	
	/**
	 * First upload step. When offline it only shows a toast and the chain stops. Otherwise it
	 * sends a GET for an upload token with the base auth params plus type "team", the team id and
	 * "_update" set to "1", with no loader dialog shown.
	 */
	private void getSpaceMarkUpToken(){
		if (!WebUtil.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, getString(R.string.net_not_find)+getString(R.string.pic_upload_error),Toast.LENGTH_SHORT).show();
		}else{
			Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
			params.put("type", "team");
			params.put("team_id", spaceId);
			params.put("_update", "1");
			WebUtil webUtil = new WebUtil(mContext, mQueue);
			webUtil.setMethod(Method.GET)
					.setLoader(null)
					.setUrl("https://www.spaces.example/api/v6/user/upToken")
					.setWebCommListener(spaceMarkTokenListener)
					.setParams(params)
					.startNetComm();
		}
	}
	
	/**
	 * "uptoken" and "key" are read with optString, so a missing field arrives at upLoadSpaceMark
	 * as an empty string. A response that is not JSON shows the upload-error toast instead.
	 */
	private WebUtil.WebCommListener spaceMarkTokenListener = new WebUtil.WebCommListener() {
		
		@Override
		public boolean onError(String errorCode, String errorMsg, DialogFragment loader) {
			return false;
		}
		
		@Override
		public void onSucess(String response, DialogFragment loader) {
			try {
				JSONObject jsonData = new JSONObject(response);
				String upToken = jsonData.optString("uptoken");
				String upKey = jsonData.optString("key");
				upLoadSpaceMark(upToken, upKey);
			} catch (Exception e) {
				Toast.makeText(mContext, R.string.pic_upload_error,Toast.LENGTH_SHORT).show();
			}
			
		}
	};
	
	/**
	 * Compresses the cropped bitmap to JPEG at quality 100 in memory and uploads those bytes under
	 * the server-issued key and token; no extra upload options are passed.
	 */
	private void upLoadSpaceMark(String upToken,String upKey){
		Log.d("ICY", "begin up load space mark to qiniu");
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	spaceMarkBimp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(baos.toByteArray(), upKey, upToken,new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				// The server is told about the new mark only from this completion callback, and
				// only when the upload succeeded.
				if (info != null && info.isOK()) {
					informServerMarkChanged();
				} else {
					Toast.makeText(mContext, R.string.pic_upload_error,Toast.LENGTH_SHORT).show();
				}
			}
		}, null);
	}

	/**
	 * Third step, run only after a successful upload. It sends a POST with "_method" set to "PUT"
	 * and "_update_icon" set to "1" so the server records the new mark for this team.
	 */
	private void informServerMarkChanged(){
		if (!WebUtil.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, R.string.net_not_find_please_set,Toast.LENGTH_LONG).show();
		}else{
			Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
			params.put("team_id", spaceId);
			params.put("_method", "PUT");
			params.put("_update_icon", "1");
			WebUtil webUtil = new WebUtil(mContext, mQueue);
			webUtil.setMethod(Method.POST)
					.setUrl("https://www.spaces.example/api/v6/team/base")
					.setWebCommListener(markChangeListener)
					.setParams(params)
					.startNetComm();
		}
	}
	
	/**
	 * The new URL is read from data.icon. Only a non-empty value is written to the local team row
	 * and confirmed with a toast; otherwise, or if parsing throws, nothing is shown and the local
	 * icon stays as it was.
	 */
	private WebUtil.WebCommListener markChangeListener = new WebUtil.WebCommListener() {
		
		@Override
		public boolean onError(String errorCode, String errorMsg, DialogFragment loader) {
			return false;
		}
		
		@Override
		public void onSucess(String response, DialogFragment loader) {
			try {
				JSONObject jsonData = new JSONObject(response);
				jsonData = jsonData.optJSONObject("data");
				String newIcon = jsonData.optString("icon");
				if (!TextUtils.isEmpty(newIcon)) {
					Condition c = new Condition();
					c.rawAdd("id", spaceId);
					mTeam.setData("icon", newIcon).update(c);
					Toast.makeText(mContext, R.string.pic_upload_sucess,Toast.LENGTH_SHORT).show();				}
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Asks the system crop activity for a square 1:1 crop scaled to 200 by 200 pixels.
	 * "return-data" true makes it return the bitmap inline, which onActivityResult reads from the
	 * "data" extra.
	 */
	private void crop(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("outputFormat", "JPEG"); // 图片格式 
        intent.putExtra("noFaceDetection", true); // 头像识别
        intent.putExtra("return-data", true);
        startActivityForResult(intent,RequestCode_Crop_Pic);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first press of Back closes with the slide-out animation; repeated key events from a
		// held key go to the default handling.
		if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			aniFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The transition is set after finish so that the outgoing screen slides right while the one
	 * underneath stays still.
	 */
	private void aniFinish(){
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}


	@Override
	public void onPositiveClick(int dialogId) {//dailog中点击确定
		if (dialogId==DialogId_Quit) {
			quitTeam();
		} else if (dialogId==DialogId_Dismiss) {
			dismissTeam();
		}
	}


	@Override
	public void onNegtiveClick(int dialogId) {
		
	}
	
	/**
	 * Quitting is sent as a message request: type "1", event "15", recipient set to the team
	 * owner's user id, and "_data" holding a JSON object with the team id and name. When offline
	 * it only shows a toast. The loader dialog shown here is passed to WebUtil and dismissed in
	 * quitTeamListener on success.
	 */
	private void quitTeam(){
        if (!WebUtil.isNetworkConnected(mContext)) {
        	Toast.makeText(mContext, R.string.net_not_find_please_set,Toast.LENGTH_LONG).show();
		} else {
			FragmentManager fm = getSupportFragmentManager();
            loaderDialog = FgLoaderDialog.newInstance(getString(R.string.net_wait));
            loaderDialog.show(fm, "dialog");
            Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
            try {
            	JSONObject jsonData = new JSONObject();
            	jsonData.put("id", teamData.get("id"));
            	jsonData.put("name", teamData.get("name"));
            	params.put("type", "1");
            	params.put("event", "15");
            	params.put("recipient", teamData.get("user_id"));
            	params.put("_data", jsonData.toString());
			} catch (Exception e) {
			}
            WebUtil webUtil = new WebUtil(mContext, mQueue);
            webUtil.setMethod(Method.POST)
				   .setUrl("https://www.spaces.example/api/v6/message/base")
		           .setLoader(loaderDialog)
				   .setWebCommListener(quitTeamListener)
				   .setParams(params)
				   .startNetComm();
		}
	}
	
	private WebUtil.WebCommListener quitTeamListener = new WebUtil.WebCommListener() {
		
		@Override
		public boolean onError(String errorCode, String errorMsg, DialogFragment loader) {
			return false;
		}
		
		@Override
		public void onSucess(String response, DialogFragment loader) {
			// The loader is dismissed first so the success toast and the closing animation are not
			// covered by it.
			if (loader!=null) {
				loader.dismiss();
			}
			Toast.makeText(mContext, R.string.tip_quit_team_succeed, Toast.LENGTH_LONG).show();
			Condition c = new Condition();
	    	c.rawAdd("id", teamData.get("id"));
	    	// After success the local row is marked with status -1 rather than deleted, the core is
	    	// told the spaces changed (it clears the space), and the screen closes.
	    	mTeam.setData("status",-1);
	    	mTeam.update(c);
	    	mLocalBroadcastManager.sendBroadcast(new Intent("net.renretix.fdtodolist.action_teamdatachanged"));
	    	aniFinish();
		}
	};
	
	/**
	 * Dismissing uses the same message endpoint with event "17", no recipient, and "_data" holding
	 * the team id, name and "operate" set to 0. When offline it only shows a toast.
	 */
	private void dismissTeam(){
		if (!WebUtil.isNetworkConnected(mContext)) {
        	Toast.makeText(mContext, R.string.net_not_find_please_set,Toast.LENGTH_LONG).show();
		} else {
			FragmentManager fm = getSupportFragmentManager();
            loaderDialog = FgLoaderDialog.newInstance(getString(R.string.net_wait));
            loaderDialog.show(fm, "dialog");
            Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
            try {
            	JSONObject jsonData = new JSONObject();
            	jsonData.put("id", teamData.get("id"));
            	jsonData.put("name", teamData.get("name"));
            	jsonData.put("operate", 0);
            	params.put("type", "1");
            	params.put("event", "17");
            	params.put("_data", jsonData.toString());
			} catch (Exception e) {
			}
            WebUtil webUtil = new WebUtil(mContext, mQueue);
            webUtil.setMethod(Method.POST)
				   .setUrl("https://www.spaces.example/api/v6/message/base")
		           .setLoader(loaderDialog)
				   .setWebCommListener(dismissTeamListener)
				   .setParams(params)
				   .startNetComm();
		}
	}
	
	private WebUtil.WebCommListener dismissTeamListener = new WebUtil.WebCommListener() {
		
		@Override
		public boolean onError(String errorCode, String errorMsg, DialogFragment loader) {
			return false;
		}
		
		@Override
		public void onSucess(String response, DialogFragment loader) {
			// Works like quitTeamListener: dismiss the loader, show a toast, mark the local team
			// row with status -1, broadcast that team data changed, and close the screen.
			if (loader!=null) {
				loader.dismiss();
			}
			Toast.makeText(mContext, R.string.tip_dismiss_team_succeed, Toast.LENGTH_LONG).show();
			Condition c = new Condition();
	    	c.rawAdd("id", teamData.get("id"));
	    	mTeam.setData("status",-1);
	    	mTeam.update(c);
	    	mLocalBroadcastManager.sendBroadcast(new Intent("net.renretix.fdtodolist.action_teamdatachanged"));
	    	aniFinish();
		}
	};
	
}
