/*
 * Hosts one of several screens chosen by an int extra under Key_ContentType, inside an activity
 * that can be closed by swiping from the left edge. onCreate reads the extra and defaults to -1
 * when the intent has no extras or no such key. A negative value closes the activity at once; any
 * other value goes to showContent, which swaps the matching fragment into R.id.container. showMain
 * opens Main and then closes this screen through the same animated finish.
 */
package net.renretix.fdtodolist.navglobal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class AcNavGlobalContainer extends SwipeBackActivity{
	
	/**
	 * Values 1 to 4 are matched in showContent; any value below 0, including the -1 default set in
	 * onCreate, makes the screen close without showing content.
	 */
	public static final String Key_ContentType = "contenttype";
	public static final int ContentType_TaskSearch = 1;
	public static final int ContentType_Message = 2;
	public static final int ContentType_Stat = 3;
	public static final int ContentType_Setting = 4;
	
	private Fragment fgContent;
	private int contentType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_emptycontainer);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		
		contentType = -1;
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey(Key_ContentType)){
				contentType = bundle.getInt(Key_ContentType);
			}
		}
		
		if(contentType < 0){
			aniFinish();
		}else{
			showContent(contentType);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.ac_f_l_ease_in, R.anim.ac_t_r_out);
	}
	
	private void showContent(int type){
		switch(type){
		case ContentType_TaskSearch:
			fgContent = FgSearch.newInstance();
			break;
		case ContentType_Message:
			fgContent = FgMessages.newInstance();
			break;
		case ContentType_Stat:
			break;
		case ContentType_Setting:
			break;
		}
		
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fgContent).commit();
	}
	
	public void showMain(){
		Intent mainIntent = new Intent();
		mainIntent.setClass(this, Main.class);
		startActivity(mainIntent);
		finishContainer();
	}
	
	/**
	 * finish() already requests its own exit transition, and this call comes after it, so the
	 * stay/right_out pair is the last one requested.
	 */
	private void aniFinish(){
		finish();    
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
	
	public void finishContainer(){
		aniFinish();
	}
	
}
