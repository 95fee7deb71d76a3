// Stand-in for the Sina Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk.api.share), which is not served.
// No Weibo app: a share request is answered, on the main thread after the call returns, as the
// Weibo app's reply would be, through handleWeiboResponse to the sending activity's
// IWeiboHandler.Response: cancelled (ERR_CANCEL), or done (ERR_OK) once a test says shares are
// done. The authorization listener is not called: nothing is authorized here.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;

public class WeiboShareSDK {

	private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
	private static boolean shareDone;

	/** For tests: whether shares from now on are done (true) or cancelled (false, the start). */
	public static void handShareDone(boolean done) {
		shareDone = done;
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERRCODE)) {
					return false;
				}
				BaseResponse r = new BaseResponse();
				r.errCode = intent.getIntExtra(EXTRA_ERRCODE, WBConstants.ErrorCode.ERR_FAIL);
				handler.onResponse(r);
				return true;
			}

			@Override
			public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request,
					AuthInfo authInfo, String token, WeiboAuthListener listener) {
				if (!(activity instanceof IWeiboHandler.Response)) {
					return false;
				}
				final Intent reply = new Intent(activity, activity.getClass());
				reply.putExtra(EXTRA_ERRCODE, shareDone ? WBConstants.ErrorCode.ERR_OK : WBConstants.ErrorCode.ERR_CANCEL);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handleWeiboResponse(reply, (IWeiboHandler.Response) activity);
					}
				});
				return true;
			}
		};
	}
}
