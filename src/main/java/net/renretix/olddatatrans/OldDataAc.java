package net.renretix.olddatatrans;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

import net.renretix.olddatatrans.dbold.SiDUser;

/**
 * Opened by Main while the older version's database "ezdo" is there: runs ServiceSync_oldData,
 * which moves that data to the web service, shows its progress and errors, offers a retry (with the
 * account's password when the stored one was refused) and FindPw, and goes on to Main once the move
 * is finished.
 */
public class OldDataAc extends Activity {
	private Context context;
	private LocalBroadcastManager mLocalBroadcastManager;
	private View pb;
	private TextView tvState;
	private EditText etPw;
	private View btRetry;
	private View btFindPw;
	private View btSkip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.olddata_ac_trans);
		context = this;

		pb = findViewById(R.id.olddata_pb);
		tvState = (TextView) findViewById(R.id.olddata_tv_state);
		etPw = (EditText) findViewById(R.id.olddata_et_pw);
		btRetry = findViewById(R.id.olddata_bt_retry);
		btFindPw = findViewById(R.id.olddata_bt_findpw);
		btSkip = findViewById(R.id.olddata_bt_skip);
		btRetry.setOnClickListener(onClick);
		btFindPw.setOnClickListener(onClick);
		btSkip.setOnClickListener(onClick);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ServiceSync_oldData.Action_BroadCast_SyncRunning);
		filter.addAction(ServiceSync_oldData.Action_BroadCast_SyncError);
		filter.addAction(ServiceSync_oldData.Action_BroadCast_OldDataTransFinished);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		mLocalBroadcastManager.registerReceiver(receiver, filter);

		startTrans();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocalBroadcastManager.unregisterReceiver(receiver);
	}

	private void startTrans() {
		pb.setVisibility(View.VISIBLE);
		etPw.setVisibility(View.GONE);
		btRetry.setVisibility(View.GONE);
		btFindPw.setVisibility(View.GONE);
		btSkip.setVisibility(View.GONE);
		tvState.setText("正在迁移旧版本数据，请稍候…");
		Intent i = new Intent();
		i.setClass(context, ServiceSync_oldData.class);
		startService(i);
	}

	private void goMain() {
		Intent i = new Intent();
		i.setClass(context, Main.class);
		startActivity(i);
		finish();
	}

	private void showError(int errorCode) {
		String msg;
		switch (errorCode) {
		case ServiceSync_oldData.Value_SyncErrorCode_NoNet:
			msg = "没有网络连接，请连接网络后重试";
			break;
		case ServiceSync_oldData.Value_SyncErrorCode_NoAuthority:
			msg = "旧版本账号没有同步权限";
			break;
		case ServiceSync_oldData.Value_SyncErrorCode_AccountError:
			msg = "旧版本账号的密码已失效，请输入密码后重试";
			etPw.setVisibility(View.VISIBLE);
			btFindPw.setVisibility(View.VISIBLE);
			break;
		case ServiceSync_oldData.Value_SyncErrorCode_NotLog:
			// without an account of the older version its data cannot be moved
			msg = "旧版本数据没有登录过账号，无法迁移";
			btSkip.setVisibility(View.VISIBLE);
			break;
		case ServiceSync_oldData.Value_RequestServerTransError:
			msg = "迁移数据失败，请重试";
			break;
		default:
			msg = "上传旧版本数据失败，请重试";
			break;
		}
		pb.setVisibility(View.GONE);
		btRetry.setVisibility(View.VISIBLE);
		tvState.setText(msg);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == btRetry) {
				String pw = etPw.getText().toString();
				if (etPw.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(pw)) {
					SiDUser.getInstance().updatePassword(context, pw);
				}
				startTrans();
			} else if (v == btFindPw) {
				Intent i = new Intent();
				i.setClass(context, FindPw.class);
				startActivity(i);
			} else if (v == btSkip) {
				DUserInfo.getInstance().set(DUserInfo.IS_HAVE_V5_DATA, 0);
				goMain();
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if (ServiceSync_oldData.Action_BroadCast_SyncRunning.equals(action)) {
				int step = intent.getIntExtra("syncstep", ServiceSync_oldData.Value_Process_Init);
				if (step == ServiceSync_oldData.Value_Process_Prepare) {
					tvState.setText("正在准备迁移旧版本数据…");
				} else if (step == ServiceSync_oldData.Value_Process_Up) {
					tvState.setText("正在上传旧版本数据…");
				}
			} else if (ServiceSync_oldData.Action_BroadCast_SyncError.equals(action)) {
				showError(intent.getIntExtra(ServiceSync_oldData.Tag_SyncErrorCode, -1));
			} else if (ServiceSync_oldData.Action_BroadCast_OldDataTransFinished.equals(action)) {
				goMain();
			}
		}
	};
}
