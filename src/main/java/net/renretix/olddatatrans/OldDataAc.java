/*
 * Runs the migration screen. onCreate binds the views, registers a local receiver for the three
 * ServiceSync_oldData broadcasts and starts the service. A running broadcast updates the status
 * text by step. An error broadcast hides the progress bar and shows Retry, plus FindPw for an
 * account error. The finished broadcast opens Main and closes this screen. Retry starts the
 * service again through the same startTrans.
 */
package net.renretix.olddatatrans;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;


import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

/**
 * Opened by Main while the older version's database "ezdo" is there: runs ServiceSync_oldData,
 * which moves that data to the web service, shows its progress and errors, offers a retry and
 * FindPw, and goes on to Main once the move is finished.
 */
public class OldDataAc extends Activity {
	private Context context;
	private LocalBroadcastManager mLocalBroadcastManager;
	private View pb;
	private TextView tvState;
	private View btRetry;
	private View btFindPw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.olddata_ac_trans);
		context = this;

		pb = findViewById(R.id.olddata_pb);
		tvState = (TextView) findViewById(R.id.olddata_tv_state);
		btRetry = findViewById(R.id.olddata_bt_retry);
		btFindPw = findViewById(R.id.olddata_bt_findpw);
		btRetry.setOnClickListener(onClick);
		btFindPw.setOnClickListener(onClick);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ServiceSync_oldData.Action_BroadCast_SyncRunning);
		filter.addAction(ServiceSync_oldData.Action_BroadCast_SyncError);
		filter.addAction(ServiceSync_oldData.Action_BroadCast_OldDataTransFinished);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		// The receiver is registered before startTrans, so broadcasts sent as soon as the service
		// starts already find it; onDestroy unregisters it.
		mLocalBroadcastManager.registerReceiver(receiver, filter);

		startTrans();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocalBroadcastManager.unregisterReceiver(receiver);
	}

	/**
	 * Puts the screen back in its running state and hides both buttons left from a failed attempt
	 * before starting the service; a service that is still running gets the intent instead of
	 * starting a second time.
	 */
	private void startTrans() {
		pb.setVisibility(View.VISIBLE);
		btRetry.setVisibility(View.GONE);
		btFindPw.setVisibility(View.GONE);
		tvState.setText("正在迁移旧版本数据，请稍候…");
		Intent i = new Intent();
		i.setClass(context, ServiceSync_oldData.class);
		startService(i);
	}

	private void goMain() {
		Intent i = new Intent();
		i.setClass(context, Main.class);
		startActivity(i);
		// finish removes this screen, so Back from Main does not return to it.
		finish();
	}

	/**
	 * Picks the message for the code carried by the error broadcast; -1 (no code) and any unknown
	 * code fall to the default upload message. Only the account error shows FindPw, and startTrans
	 * hides it again on retry.
	 */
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
			msg = "旧版本账号的密码已失效";
			btFindPw.setVisibility(View.VISIBLE);
			break;
		case ServiceSync_oldData.Value_SyncErrorCode_NotLog:
			msg = "旧版本数据没有登录过账号，无法迁移";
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
				startTrans();
			} else if (v == btFindPw) {
				Intent i = new Intent();
				i.setClass(context, FindPw.class);
				startActivity(i);
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if (ServiceSync_oldData.Action_BroadCast_SyncRunning.equals(action)) {
				// Value_Process_Init is the fallback for a missing step; it, like any step other
				// than Prepare or Up, leaves the text as it is.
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
