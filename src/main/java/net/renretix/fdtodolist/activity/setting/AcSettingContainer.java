/*
 * Hosts one settings fragment inside the settingcontainer view of a swipe-back screen. onCreate
 * reads an int tag from the intent extras, which stays 0 when the extras or the key are missing,
 * and then calls switchContent, which replaces the container's content with the fgContent field in
 * one committed transaction. The back key and the public finishContainer both close the screen
 * through aniFinish with the same stay and right-out animation.
 */
package net.renretix.fdtodolist.activity.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.zaltedor.ggg.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class AcSettingContainer extends SwipeBackActivity {
	/**
	 * This is the extras key that callers use to pass the int read into tag.
	 */
	public final static String Key_Setting_Tag="settingtag";
	private int tag;
	private Fragment fgContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_settingcontainer);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			if(bundle.containsKey(Key_Setting_Tag)){
				tag=bundle.getInt(Key_Setting_Tag);
			}
		}
		
		switchContent(tag);
		
	}
	private void switchContent(int tag){
		FragmentManager fm=getSupportFragmentManager();
		FragmentTransaction ft=fm.beginTransaction();
		
		ft.replace(R.id.settingcontainer, fgContent);
		ft.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back event is handled here, and returning true stops the default back
		// handling. Key repeats and other keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// 自定义返回执行效果
			aniFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void aniFinish(){
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
	
	/**
	 * This is public so that other code can close this screen with the same animation as the back
	 * key.
	 */
	public void finishContainer(){
		aniFinish();
	}
}
