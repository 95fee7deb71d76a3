/*
 * Shows one message on a swipe-back screen. The message comes either as a JSON string in the
 * intent or, failing that, is fetched from the server by its numeric id. Once the JSON is in hand,
 * onMesgPrepared fills in sender, avatar, time, title and body, quietly reports the message as
 * read, and cancels the notification whose id equals the message id. The msg string and msgId
 * field are shared state: initUI overwrites msgId from the JSON, and the read, delete, agree and
 * disagree requests all read them. Every request goes through WebUtil on one Volley queue, which
 * is stopped in onDestroy.
 */
package net.renretix.fdtodolist.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageViewRound;
import com.android.volley.toolbox.Volley;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.util.MyMessage;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.fdtodolist.util.WebUtil.WebCommListener;

import org.json.JSONObject;

public class AcMsgContent extends SwipeBackActivity {
	/**
	 * Intent extra keys. In prepareMesg a non-empty msg is used before msgid is considered.
	 */
	public static final String Key_Mesg = "msg";
	public static final String Key_MesgId ="msgid";
	private Context mContext;
	protected RequestQueue mQueue;
	/**
	 * Holds only the most recently shown loader, because each showLoader call replaces it.
	 */
	private FgLoaderDialog loaderDialog;
	private String msg = null;
	/**
	 * Zero means no id was supplied. prepareMesg treats 0 as absent, and the same value is the
	 * notification id cancelled in clearNotification.
	 */
	private int msgId = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_msg_content);
		// Only a swipe from the left edge starts the swipe-back gesture.
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mContext = this;
		// One queue per activity instance, shared by every request below, so stopping it in
		// onDestroy covers all of them.
		mQueue = Volley.newRequestQueue(mContext);
		Bundle b = this.getIntent().getExtras();
		// Extras may be missing entirely. Both fields then keep their defaults (null and 0), which
		// sends prepareMesg to the error toast and finish.
		if(b!=null){
			if(b.containsKey(Key_Mesg))
				msg = b.getString(Key_Mesg);
			if(b.containsKey(Key_MesgId))
				msgId = b.getInt(Key_MesgId);
		}
		prepareMesg();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MessageContent"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MessageContent");
	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if(mQueue!=null) mQueue.stop();
		super.onDestroy();
	}
	
	private void showLoader(String tip){
		loaderDialog = FgLoaderDialog.newInstance(tip);
		loaderDialog.show(getSupportFragmentManager(), "dialog");
	}
	
	private void showLoader(int tipRes){
		loaderDialog = FgLoaderDialog.newInstance(getString(tipRes));
		loaderDialog.show(getSupportFragmentManager(), "dialog");
	}
	
	private void dismissLoader(){
		if(loaderDialog!=null) loaderDialog.dismiss();
	}
	
	/**
	 * Chooses the source. A non-empty msg string wins even when an id is also given; otherwise a
	 * non-zero id triggers a fetch; with neither, the screen shows an error and closes.
	 */
	private void prepareMesg(){
		if(!TextUtils.isEmpty(msg)){
			onMesgPrepared();
		}
		else if(msgId!=0){
			loadMesg();
		}
		else{
			Toast.makeText(this, R.string.error_data_missing, Toast.LENGTH_LONG).show();
			aniFinish();
		}
	}
	
	private void loadMesg(){
		// With no connection the screen closes at once rather than showing an empty layout.
		if(!WebUtil.isNetworkConnected(mContext)){
			Toast.makeText(mContext, R.string.net_not_find_please_set,
					Toast.LENGTH_LONG).show();
			aniFinish();
		}
		else{
			// Shown before the request is built so that loaderDialog is already set when passed to
			// setLoader. The listener receives it back and dismisses it.
			showLoader(R.string.net_wait);
			Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
			// Auth params from UserInfoUtil plus the id as a decimal string; for example, id 42
			// becomes "42".
			params.put("message_id", ""+msgId);
			WebUtil webUtil = new WebUtil(mContext, mQueue);
			webUtil.setMethod(Request.Method.POST)
					.setLoader(loaderDialog)
					.setUrl("https://www.service.example/api/v6/message/detail")
					.setWebCommListener(msgLoaded)
					.setParams(params)
					.startNetComm();	
		}		
	}
	
	/**
	 * initUI must run first because it reads message_id from the JSON into msgId. The read report
	 * and the notification cancel then use that id, even when the intent carried only the msg
	 * string.
	 */
	private void onMesgPrepared(){
		initUI();
		readOrDelMessage(false);
		clearNotification();
	}
	
	private WebCommListener msgLoaded = new WebCommListener() {

		@Override
		public void onSucess(String response, DialogFragment loader) {
			if(loader!=null) loader.dismiss();
			try {
				JSONObject msgJson = new JSONObject(response);
				// Only the "data" object is kept, re-serialised, so msg has the same shape as a
				// message passed through the intent.
				msg = msgJson.optJSONObject("data").toString();
				onMesgPrepared();
			} catch (Exception e) {

			}
		}
	
		@Override
		public boolean onError(String status, String response,
				DialogFragment loader) {
			if(loader!=null) loader.dismiss();
			return false;
		}
	};
	
	private void initUI(){
		ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
		ImageButton ibtDel = (ImageButton) findViewById(R.id.del);	    
		// Both title buttons share one listener, which branches on view id.
		ibtBack.setOnClickListener(onTitleBtClick);	
		ibtDel.setOnClickListener(onTitleBtClick);
	    
		//content		
		boolean empty = TextUtils.isEmpty(msg);
		try{
			if(!empty){
				JSONObject jsonMsg = new JSONObject(msg);
				// Replaces any id from the intent with the one in the JSON; optInt gives 0 when
				// the key is absent.
				msgId = jsonMsg.optInt("message_id");
				String sender = jsonMsg.optString("from_user_nickname");
				String avatarUrl = jsonMsg.optString("from_user_avatar");
				String time = jsonMsg.optString("created_at");
				// MyMessage.readMessage supplies the title and body under the keys "msgtitle" and
				// "msgcontent".
				Map<String, String> jsonContent = MyMessage.readMessage(jsonMsg, this);
				String title = jsonContent.get("msgtitle");
				String content = jsonContent.get("msgcontent");
				NetworkImageViewRound avatar = (NetworkImageViewRound) findViewById(R.id.avatar);
				TextView tvSender = (TextView) findViewById(R.id.message_sender);
				TextView tvTime = (TextView) findViewById(R.id.message_time);
				TextView tvTitle = (TextView) findViewById(R.id.tv_msgtitle);
				TextView tvContent = (TextView) findViewById(R.id.tv_msgcontent);
				avatar.setDefaultImageResId(R.drawable.icon_avatar_default);
				avatar.setErrorImageResId(R.drawable.icon_avatar_default);
				avatar.setImageUrl(avatarUrl, ImageCacheManager.getInstance().getImageLoader());
				tvSender.setText(sender);
				tvTime.setText(time);
				// The title is rendered as HTML and the body as plain text. An empty title leaves
				// the view as the layout defines it, while an empty body hides its view.
				if(!TextUtils.isEmpty(title)){
					tvTitle.setText(Html.fromHtml(title));
				}
				if(!TextUtils.isEmpty(content)){
					tvContent.setText(content);
				}
				else{
					tvContent.setVisibility(View.GONE);
				}
				showOperate(jsonMsg);
			}
		}
		catch(Exception e){
			// Any parse or lookup failure ends the same way as missing data: a toast, then the
			// screen closes.
			Log.d("ICY", "the error :"+e.toString());
			Toast.makeText(this, R.string.error_data_missing, Toast.LENGTH_LONG).show();
			aniFinish();
		}
	}
	
	private OnClickListener onTitleBtClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				aniFinish();
				break;
			case R.id.del:
				// Delete reuses the same request as marking read, with is_delete added.
				readOrDelMessage(true);
				break;
			}
		}
	};
	
	private OnClickListener onAgreeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unlike loadMesg, a missing connection here only warns and keeps the screen open so
			// the user can retry.
			if(!WebUtil.isNetworkConnected(mContext)){
				Toast.makeText(mContext, R.string.net_not_find_please_set,
						Toast.LENGTH_LONG).show();
			}
			else{
				Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
				showLoader(R.string.net_wait);
				try{
					JSONObject jsonMsg = new JSONObject(msg);				
					JSONObject jsonData = jsonMsg.optJSONObject("content");
					// Agree sets operate to 1 on a freshly parsed copy of content; the msg string
					// itself is not changed. Disagree uses 2, and these are the values showOperate
					// tests for.
					jsonData.put("operate", 1);
					// The reply is posted as type "1", event "12", addressed to the original
					// sender, for the same message_id.
					params.put("type", "1");
					params.put("event", "12");
					params.put("recipient", jsonMsg.optString("from_user_id"));
					params.put("message_id", jsonMsg.optString("message_id"));
					params.put("_data", jsonData.toString());					
				}
				catch(Exception e){}
				WebUtil webUtil = new WebUtil(mContext, mQueue);
				webUtil.setMethod(Request.Method.POST)
						.setLoader(loaderDialog)
						.setUrl("https://www.service.example/api/v6/message/base")
						.setWebCommListener(agreeListener)
						.setParams(params)
						.startNetComm();	
			}			
		}
	};
	
	private WebCommListener agreeListener = new WebCommListener() {
		@Override
		public void onSucess(String response, DialogFragment loader) {
			if(loader!=null) loader.dismiss();
			Toast.makeText(mContext, R.string.label_apply_agreed,
					Toast.LENGTH_LONG).show();
			// After success the screen closes instead of re-rendering with the new state.
			aniFinish();
		}

		@Override
		public boolean onError(String status, String response,
				DialogFragment loader) {
			if(loader!=null) loader.dismiss();
			return false;
		}
	};
	
	private OnClickListener onDisagreeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!WebUtil.isNetworkConnected(mContext)){
				Toast.makeText(mContext, R.string.net_not_find_please_set,
						Toast.LENGTH_LONG).show();
			}
			else{
				showLoader(R.string.net_wait);
				Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
				try{
					JSONObject jsonMsg = new JSONObject(msg);				
					JSONObject jsonData = jsonMsg.optJSONObject("content");
					// Same reply as onAgreeClick except for operate 2 and the listener that
					// reports the result.
					jsonData.put("operate", 2);
					params.put("type", "1");
					params.put("event", "12");
					params.put("recipient", jsonMsg.optString("from_user_id"));
					params.put("message_id", jsonMsg.optString("message_id"));
					params.put("_data", jsonData.toString());					
				}
				catch(Exception e){} 
				WebUtil webUtil = new WebUtil(mContext, mQueue);
				webUtil.setMethod(Request.Method.POST)
						.setLoader(loaderDialog)
						.setUrl("https://www.service.example/api/v6/message/base")
						.setWebCommListener(disagreeListener)
						.setParams(params)
						.startNetComm();
			}			
		}
	};
	
	private WebCommListener disagreeListener = new WebCommListener() {
		@Override
		public void onSucess(String response, DialogFragment loader) {
			if(loader!=null) loader.dismiss();
			Toast.makeText(mContext, R.string.label_apply_disagree,
					Toast.LENGTH_LONG).show();
			aniFinish();
		}

		@Override
		public boolean onError(String status, String response,
				DialogFragment loader) {
			if(loader!=null) loader.dismiss();
			return false;
		}
	};
	
	/**
	 * Action buttons appear only for event 11, where content.operate picks the layout. A value of
	 * 0 gives two active buttons with disagree on the left; 1 gives one disabled "agreed" button;
	 * 2 gives one disabled "disagreed" button. Any other value or event adds nothing.
	 */
	private void showOperate(JSONObject jsonMsg){
		LinearLayout lcOp = (LinearLayout) findViewById(R.id.lc_msg_operate);
		int msgType = jsonMsg.optInt("type");
		int eventCate = jsonMsg.optInt("event");
		switch(eventCate){
		case 11:
			int curOp = jsonMsg.optJSONObject("content").optInt("operate");
			if(curOp == 0){
				Button btAgree = new Button(this);
				Button btDisagree = new Button(this);
				btAgree.setText(R.string.label_apply_agree);
				btDisagree.setText(R.string.label_apply_disagree);
				btAgree.setTextColor(Color.WHITE);
				btDisagree.setTextColor(Color.WHITE);
				btAgree.setBackgroundResource(R.drawable.sel_bg_blue_roundrec);
				btDisagree.setBackgroundResource(R.drawable.sel_bg_orange_roundrec);
				// A width of 0 with weight 1 splits the row evenly. The one params object is used
				// for both buttons.
				LinearLayout.LayoutParams btLP = new LinearLayout.LayoutParams(0,
						this.getResources().getDimensionPixelSize(R.dimen.ez_d50));
				btLP.weight = 1;
				btLP.setMargins(getResources().getDimensionPixelSize(R.dimen.ez_space_small), 0,
						0, getResources().getDimensionPixelSize(R.dimen.ez_space_small));
				lcOp.addView(btDisagree, btLP);
				lcOp.addView(btAgree, btLP);
				btAgree.setOnClickListener(onAgreeClick);
				btDisagree.setOnClickListener(onDisagreeClick);
			}
		    else if(curOp == 1){
		    	Button btAgree = new Button(this);				
				btAgree.setText(R.string.label_apply_agreed);
				btAgree.setTextColor(Color.WHITE);
				btAgree.setBackgroundResource(R.drawable.sel_bg_blue_roundrec);
				btAgree.setEnabled(false);
				LinearLayout.LayoutParams btLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						this.getResources().getDimensionPixelSize(R.dimen.ez_d50));				
				btLP.setMargins(getResources().getDimensionPixelSize(R.dimen.ez_space_small), 0,
						0, getResources().getDimensionPixelSize(R.dimen.ez_space_small));
				lcOp.addView(btAgree, btLP);
		    }
		    else if(curOp == 2){
		    	Button btDisagree = new Button(this);
				btDisagree.setText(R.string.label_apply_disagreed);
				btDisagree.setTextColor(Color.WHITE);
				btDisagree.setBackgroundResource(R.drawable.sel_bg_orange_roundrec);
				btDisagree.setEnabled(false);
				LinearLayout.LayoutParams btLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						this.getResources().getDimensionPixelSize(R.dimen.ez_d50));
				btLP.setMargins(getResources().getDimensionPixelSize(R.dimen.ez_space_small), 0,
						0, getResources().getDimensionPixelSize(R.dimen.ez_space_small));
				lcOp.addView(btDisagree, btLP);
		    }
		}
	}
	
	/**
	 * With del false the request only marks the message read: no listener is set, so the response
	 * is not handled. With del true, is_delete=1 is added, a loader is shown, and delListener
	 * closes the screen on success.
	 */
	private void readOrDelMessage(boolean del){
		if(!WebUtil.isNetworkConnected(mContext)){
			Toast.makeText(mContext, R.string.net_not_find_please_set,
					Toast.LENGTH_LONG).show();
		}
		else{			
			Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
			params.put("message_id", ""+msgId);
			// The request goes out as POST carrying _method=PUT as a method override.
			params.put("_method", "PUT");
			if(del) {
				params.put("is_delete", "1");
				// In the read case no new loader is created, so setLoader below gets whatever
				// loaderDialog currently holds, possibly null.
				showLoader(R.string.net_wait);
			}
			WebUtil webUtil = new WebUtil(mContext, mQueue);
			webUtil.setMethod(Request.Method.POST)
					.setLoader(loaderDialog)
					.setUrl("https://www.service.example/api/v6/message/base")
					.setParams(params);
			if(del)
			      webUtil.setWebCommListener(delListener);
			webUtil.startNetComm();
		}
	}
	
	private WebCommListener delListener = new WebCommListener() {
		@Override
		public void onSucess(String response, DialogFragment loader) {
			if(loader!=null) loader.dismiss();
			// Finishes before the toast, so the confirmation appears as the screen slides away.
			aniFinish();
			Toast.makeText(mContext, R.string.label_msg_del_sucess, Toast.LENGTH_LONG).show();
		}

		@Override
		public boolean onError(String status, String response,
				DialogFragment loader) {
			if(loader!=null) loader.dismiss();
			return false;
		}
	};
	
	/**
	 * Cancels the notification posted under the message id; for example, msgId 42 cancels
	 * notification 42. Exceptions are ignored.
	 */
	private void clearNotification(){
		try{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(msgId);
		}
		catch(Exception e){}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Only the first back-key event, not auto-repeats, closes through aniFinish so that the
		// exit animation matches. Other keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			aniFinish();				
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void aniFinish(){
		finish();
		// Must come right after finish: the leaving screen slides out to the right while the one
		// beneath stays put.
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
}
