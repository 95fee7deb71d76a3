/*
 * Settings screen that shows and edits system preferences held in the DUserInfo singleton: the
 * main interface type, the timeline order, the abstract notification and access-password
 * protection. initUI runs on every onResume and re-reads every stored value, so returning from the
 * password screen refreshes the protect switch from whatever was saved there. Taps reach the code
 * through two click listeners and one checked-change listener. The list dialogs store the chosen
 * index and then redraw their label through the matching update method. Analytics page start and
 * end are paired across onResume and onPause under the same page name.
 */
package net.renretix.fdtodolist.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.kyleduo.switchbutton.SwitchButton;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.util.NotiAbstractHelper;

public class AcSettingSystem extends SwipeBackActivity{

	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_setting_system);
		// Swipe-to-close only reacts to drags that start at the left edge.
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		// Kept for the dialogs, the anonymous listeners and the password-screen intent, where
		// "this" would mean the inner class.
		mContext = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume rather than once in onCreate, so the displayed values catch up with
		// preferences changed on other screens.
		initUI();
		MobclickAgent.onPageStart("SettingsSysPreference");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingsSysPreference");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Plays the closing animation pair whenever the screen finishes, including the system back
		// key.
		overridePendingTransition(R.anim.ac_f_l_ease_in, R.anim.ac_t_r_out);
	}
	
	private void initUI() {
		ImageButton ibtBack = (ImageButton)findViewById(R.id.back);
		ibtBack.setOnClickListener(onBtClick);
		
		LinearLayout lbtMainFace = (LinearLayout)findViewById(R.id.lbt_mainface_type);
		lbtMainFace.setOnClickListener(onLbtClick);
		
		LinearLayout lbtTimeLineOrder = (LinearLayout) findViewById(R.id.lbt_timeline_order);
		lbtTimeLineOrder.setOnClickListener(onLbtClick);
		
		SwitchButton sbShowAbstractNotif = (SwitchButton)findViewById(R.id.sb_noti_abstract);
		sbShowAbstractNotif.setChecked(DUserInfo.getInstance().getAsBoolean(DUserInfo.SHOW_ABSTRACT_NOTIF));
		sbShowAbstractNotif.setOnCheckedChangeListener(onSbCheckChange);
		
		SwitchButton sbOpenProtect = (SwitchButton)findViewById(R.id.sb_open_protect);
		updateOpenProtect();
		sbOpenProtect.setOnCheckedChangeListener(onSbCheckChange);
		
		updateMainFaceType();
		updateTimeLineOrder();
	}
	private void updateOpenProtect() {
		SwitchButton sbOpenProtect = (SwitchButton)findViewById(R.id.sb_open_protect);
		String openPw = DUserInfo.getInstance().getAsStr(DUserInfo.ACCESS_PASSWORD);
		boolean isOpenProtect = false;
		// Protection counts as on only for a non-empty password of exactly 4 characters; a stored
		// "12" leaves the switch off, while "1234" turns it on.
		if(!TextUtils.isEmpty(openPw) && openPw.length() == 4)
			isOpenProtect = true;
		sbOpenProtect.setChecked(isOpenProtect);
		Log.d("ICY", "the pw is set:"+isOpenProtect);
	}
	private void updateMainFaceType()
	{
		Log.d("ICY", "the main face:"+DUserInfo.getInstance().getMainFacePref());
		TextView tvFaceType = (TextView) findViewById(R.id.tv_mainface_type);
		// The stored preference is used directly as an index into ct_mainface_type, so it must lie
		// within that array's bounds.
		String faceType = getResources().getStringArray(R.array.ct_mainface_type)[DUserInfo.getInstance().getMainFacePref()];
		tvFaceType.setText(faceType);
	}
	private void updateTimeLineOrder()
	{
		TextView tvOrder = (TextView) findViewById(R.id.tv_timeline_order);
		// Same indexing rule as the main face: the stored order must be a valid index into
		// ct_timeline_order.
		String order = getResources().getStringArray(R.array.ct_timeline_order)[DUserInfo.getInstance().getTimeLineOrder()];
        tvOrder.setText(order);
	}
	private void chooseMainFace()
	{
		// Single-choice dialog that preselects the stored index. Tapping an entry saves it and
		// closes at once, while Cancel leaves the preference unchanged.
		new AlertDialog.Builder(mContext)
		.setTitle(getString(R.string.dtitle_choose_mainface))
		.setSingleChoiceItems(getResources().getStringArray(R.array.ct_mainface_type), DUserInfo.getInstance().getMainFacePref(), new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DUserInfo.getInstance().set(DUserInfo.MAIN_INTERFACE_PREF, which);
						Log.d("ICY", "the click ed :" + which);
						updateMainFaceType();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
    private void chooseTimeLineOrder(){
        // Mirrors chooseMainFace for the timeline order: the selected index is stored under
        // TIME_LINE_ORDER and the label redrawn.
        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.dtitle_choose_timeline_order))
                .setSingleChoiceItems(getResources().getStringArray(R.array.ct_timeline_order), DUserInfo.getInstance().getTimeLineOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                DUserInfo.getInstance().set(DUserInfo.TIME_LINE_ORDER, which);
                                updateTimeLineOrder();
                                dialog.dismiss();
                        }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();

    }
	//-------------------------------------------事件监听--------------------------------------
	private View.OnClickListener onBtClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the back button is handled here; any other id falls through with no action.
			switch (v.getId()) {
			case R.id.back:
				aniFinish();
				break;

			default:
				break;
			}
		}
	};
	private View.OnClickListener onLbtClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Both setting rows share this listener, which routes by view id to the matching
			// choice dialog.
			if(v.getId() == R.id.lbt_mainface_type)
				chooseMainFace();
            else if(v.getId() == R.id.lbt_timeline_order)
                chooseTimeLineOrder();
		}
	};
	
	private CompoundButton.OnCheckedChangeListener onSbCheckChange = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView.getId() == R.id.sb_noti_abstract){
				// Stores 1 or 0 and, in the same step, posts or removes the abstract notification,
				// so the saved preference and the shown notification change together.
				if(isChecked){
					DUserInfo.getInstance().set(DUserInfo.SHOW_ABSTRACT_NOTIF, 1);
					NotiAbstractHelper notiAbHelper = new NotiAbstractHelper(mContext);
					notiAbHelper.updateNotiAbstract();
				}else{
					DUserInfo.getInstance().set(DUserInfo.SHOW_ABSTRACT_NOTIF, 0);
					NotiAbstractHelper.removeNotiAbstract(mContext);
				}
			}else if(buttonView.getId() == R.id.sb_open_protect){
				// Turning protection on stores nothing here. It opens AcSettingOpenPw, and the
				// switch is re-derived from the saved password on the next onResume, so it reverts
				// to off if no 4-character password was saved.
				if(isChecked){
					Intent i = new Intent();
					i.setClass(mContext, AcSettingOpenPw.class);
					startActivity(i);
					overridePendingTransition(R.anim.right_in, R.anim.stay);
				}else {
					// Turning protection off clears the stored password to an empty string, which
					// updateOpenProtect reads as off.
					DUserInfo.getInstance().set(DUserInfo.ACCESS_PASSWORD, "");
				}
			}
		}
	};
	private void aniFinish()
	{
		// finish() already requests its own transition pair; a second pair is then requested here.
		this.finish();	
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
}
