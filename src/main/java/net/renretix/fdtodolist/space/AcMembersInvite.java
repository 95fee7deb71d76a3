/*
 * Collects any number of email addresses for inviting members. Each tap on the more button appends
 * a styled email field to a container, and the send button walks that container and reads every
 * field. Back, whether the title button or the hardware key, closes the screen with a slide-out
 * animation.
 */
package net.renretix.fdtodolist.space;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zaltedor.ggg.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class AcMembersInvite extends SwipeBackActivity {
	private Context mContext;
	/**
	 * The send loop casts every child of this container to EditText, so only EditText views may be
	 * added to it.
	 */
	private LinearLayout lcEmailContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_members_invite);
		getSwipeBackLayout().setEdgeTrackingEnabled(
				SwipeBackLayout.EDGE_LEFT);
		mContext = this;
		initUi();
	}
	
	private void initUi(){
		lcEmailContainer = (LinearLayout) findViewById(R.id.ac_members_invite_lc_emailcontainer);
		Button btAddEmail = (Button) findViewById(R.id.ac_members_invite_bt_more);
		btAddEmail.setOnClickListener(onBtAddEmailClick);
		Button btSend = (Button) findViewById(R.id.ac_members_invite_bt_send);
		btSend.setOnClickListener(onbtSendClick);
		ImageButton btBack = (ImageButton) findViewById(R.id.back);
		btBack.setOnClickListener(onbtBackClick);
	}
	
	/**
	 * Builds each field in code with a medium top margin, small padding on all sides and a text
	 * size given in pixels. The size comes from a pixel dimension, so using COMPLEX_UNIT_PX keeps
	 * it from being scaled a second time.
	 */
	private OnClickListener onBtAddEmailClick = new OnClickListener(){

		@Override
		public void onClick(View v) {
			EditText etEmail = new EditText(mContext);
			etEmail.setHint("输入邮箱");
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.ez_space_medium), 0, 0);
			etEmail.setLayoutParams(lp);
			etEmail.setBackgroundResource(R.drawable.sel_bg_et_onwhite_underline);
			etEmail.setPadding(getResources().getDimensionPixelSize(R.dimen.ez_space_small), 
					getResources().getDimensionPixelSize(R.dimen.ez_space_small), 
					getResources().getDimensionPixelSize(R.dimen.ez_space_small), 
					getResources().getDimensionPixelSize(R.dimen.ez_space_small));
			etEmail.setTextColor(getResources().getColor(R.color.text_black_main));
			etEmail.setHintTextColor(getResources().getColor(R.color.text_black_hint));
			etEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ez_text_medium));
			// The email input type and the Next IME action let the keyboard move on from one field
			// to the next.
			etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			etEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			
			lcEmailContainer.addView(etEmail);
			
			// Focuses the new field so the user can type into it at once.
			etEmail.requestFocus();
		}};
	
	/**
	 * Logs each field's text with its index, in container order, under the ICY tag.
	 */
	private OnClickListener onbtSendClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			for(int i = 0; i < lcEmailContainer.getChildCount(); i++){
				EditText etEmail = (EditText) lcEmailContainer.getChildAt(i);
				Log.d("ICY", "the email " + i + " is:" + etEmail.getText().toString());
			}
		}};
	
	private OnClickListener onbtBackClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			aniFinish();
		}};
	
	/**
	 * Only the first back event of a press is handled, closing the screen with the slide-out
	 * animation. Repeated events and other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			aniFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The transition override comes right after finish() so the closing screen uses the stay and
	 * right_out animations.
	 */
	private void aniFinish() {
		this.finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
}
