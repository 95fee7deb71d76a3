/*
 * Base screen for task property pickers. On each resume it wires the back and action2 title
 * buttons and the foot bar's two buttons to one listener, which dispatches by view id to
 * overridable hooks. Back and negative finish without setting a result; positive calls
 * finishAndPassSetting, which subclasses override to set a result before calling up to finishAc.
 * The title and foot bar helpers look their views up by id with no null check, so a subclass
 * layout must contain them.
 */
package net.renretix.fdtodolist.task;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaltedor.ggg.R;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.widget.CWButtonBar;

public class EzAcTaskPropertyBase extends SwipeBackActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Wiring happens here rather than in onCreate because subclasses call setContentView after
		// super.onCreate, so the views do not yet exist at that point.
		initAc();
	}
	
	private void initAc(){
		final ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
		// Each view is optional; layouts without it are simply skipped.
		if (ibtBack != null)
			ibtBack.setOnClickListener(onActionBtClick);
		
		final ImageButton ibtAction2 = (ImageButton) findViewById(R.id.action2);
		if (ibtAction2 != null)
			ibtAction2.setOnClickListener(onActionBtClick);
		
		final CWButtonBar footBar = (CWButtonBar) findViewById(R.id.foot);
		if(footBar != null)
			footBar.setTopLine().setOnButtonClickListener(onActionBtClick);
	}
	

	/**
	 * One listener serves all four buttons. An id matching none of them does nothing.
	 */
	private View.OnClickListener onActionBtClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.back){
				ibtBackAction();
			}else if(v.getId() == R.id.action2){
				ibtAction2Action();
			}else if(v.getId() == R.id.bt_negative){
				footBtNegativeAction();
			}else if(v.getId() == R.id.bt_positive){
				footBtPositiveAction();
			}
		}
	};
	
	protected void ibtBackAction(){
		finishAc();
	}
	
	/**
	 * Empty by default; subclasses that show the action2 button override it.
	 */
	protected void ibtAction2Action(){
	}
	
	protected void footBtNegativeAction(){
		finishAc();
	}
	
	protected void footBtPositiveAction(){
		finishAndPassSetting();
	}
	
	protected void setWinTitle(String title){
		TextView tvWintitle = (TextView)findViewById(R.id.wintitle);
		tvWintitle.setText(title);
	}
	
	protected void setWinTitle(int res){
		TextView tvWintitle = (TextView)findViewById(R.id.wintitle);
		tvWintitle.setText(res);
	}
	
	protected void showAction2Bt(boolean show){
		ImageButton ibtAction2 = (ImageButton)findViewById(R.id.action2);
		ibtAction2.setVisibility(show?View.VISIBLE:View.GONE);
	}
	
	protected void showAction2Bt(int res){
		ImageButton ibtAction2 = (ImageButton)findViewById(R.id.action2);
		ibtAction2.setVisibility(View.VISIBLE);
		ibtAction2.setImageResource(res);
	}
	
	protected void setFootBarLabel(int resNegative,int resPositive){
		CWButtonBar footBar = (CWButtonBar)findViewById(R.id.foot);
		footBar.setButtonLabel(resNegative,resPositive);
	}
	
	protected void showFootBarButton(boolean bt1,boolean bt2){
		CWButtonBar footBar = (CWButtonBar)findViewById(R.id.foot);
		footBar.showButton(bt1,bt2);
	}
	
	protected View.OnClickListener onTitleBtClick(){return null;}
	
	/**
	 * Subclasses set their result first and then call this, so the result is in place before
	 * finish.
	 */
	protected void finishAndPassSetting(){
		finishAc();
	}

	protected void finishAc() {
		finish();
		// Called right after finish so the closing uses this slide-out pair instead of the default
		// animation.
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// A repeated key event from holding Back is passed to super, so only the first press
		// finishes. That press goes through finishAc, so no result is set.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finishAc();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
}
