/*
 * Sets a four-digit opening password with a confirm step, using an on-screen keypad and a Cancel
 * button. Keypad taps call inputOneKey, delOneKey or delAllKey, and each of these changes
 * keysInput and redraws the four digit views through updateKeyDisplay. When the fourth digit
 * arrives, checkCode either saves the digits as firstInput and asks for them again, or compares
 * the second entry with the first. A match stores the value under DUserInfo.ACCESS_PASSWORD and
 * closes the screen, and a mismatch starts over. The back key, the back button and Cancel all
 * close the screen without saving.
 */
package net.renretix.fdtodolist.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.zaltedor.ggg.R;

import java.util.ArrayList;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.widget.CWButtonBar;

public class AcSettingOpenPw extends SwipeBackActivity {
	private Context mContext;
	/**
	 * Holds the digits typed so far, in order. Its size is capped at the number of digit views,
	 * which is four.
	 */
	private ArrayList<String> keysInput=new ArrayList<String>();
	/**
	 * This holds the four digit views in display order. The size of this list sets the password
	 * length for inputOneKey and checkCode.
	 */
	private ArrayList<TextView> tvKeys=new ArrayList<TextView>();
	private TextView tvPw1,tvPw2,tvPw3,tvPw4;
	private TextView tvPwTip;
	/**
	 * An empty value means the first entry is still being typed. Otherwise it holds the first four
	 * digits, waiting for the confirm entry.
	 */
	private String firstInput="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_setting_open_pw);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mContext=this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// initUI runs on every resume, so its lists are rebuilt each time the screen returns.
		initUI();
	}
	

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
	
	private View.OnClickListener onFootBarClick = new View.OnClickListener() {
		@Override
		public void onClick(View viewG) {
			int vid = viewG.getId();
			switch(vid){
				case R.id.bt_negative:
					aniFinish();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * 键盘按键处理
	 */
	private View.OnClickListener onKeyPadClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_1:
				inputOneKey("1");
				break;
			case R.id.bt_2:
				inputOneKey("2");
				break;
			case R.id.bt_3:
				inputOneKey("3");
				break;
			case R.id.bt_4:
				inputOneKey("4");
				break;
			case R.id.bt_5:
				inputOneKey("5");
				break;
			case R.id.bt_6:
				inputOneKey("6");
				break;
			case R.id.bt_7:
				inputOneKey("7");
				break;
			case R.id.bt_8:
				inputOneKey("8");
				break;
			case R.id.bt_9:
				inputOneKey("9");
				break;
			case R.id.bt_0:
				inputOneKey("0");
				break;
			case R.id.bt_c:
				delAllKey();
				break;
			case R.id.bt_b:
				delOneKey();
				break;
			default:
				break;
			}
		}
	};
	
	private void initUI(){
		ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
		ibtBack.setOnClickListener(onBtClick);
		
		tvPwTip=(TextView)findViewById(R.id.tv_pw_title);
		tvPwTip.setText(R.string.label_input_open_pw);
		
		tvPw1=(TextView)findViewById(R.id.tv_pw_1);
		tvPw2=(TextView)findViewById(R.id.tv_pw_2);
		tvPw3=(TextView)findViewById(R.id.tv_pw_3);
		tvPw4=(TextView)findViewById(R.id.tv_pw_4);
		
		// The list is cleared before the views are added, so repeated resumes keep it at four
		// views. A longer list would raise the digit limit and stop checkCode from ever seeing a
		// full entry.
		tvKeys.clear();
		tvKeys.add(tvPw1);
		tvKeys.add(tvPw2);
		tvKeys.add(tvPw3);
		tvKeys.add(tvPw4);
		
		CWButtonBar footBar = (CWButtonBar) findViewById(R.id.foot);
		// The bar shows one button labelled Cancel. The other label is null, and onFootBarClick
		// acts only on the negative button.
		footBar.setTopLine().showButton(true, true).setButtonLabel(
				getString(R.string.cancel), null).setOnButtonClickListener(onFootBarClick);
		
		Button bt1=(Button)findViewById(R.id.bt_1);
		Button bt2=(Button)findViewById(R.id.bt_2);
		Button bt3=(Button)findViewById(R.id.bt_3);
		Button bt4=(Button)findViewById(R.id.bt_4);
		Button bt5=(Button)findViewById(R.id.bt_5);
		Button bt6=(Button)findViewById(R.id.bt_6);
		Button bt7=(Button)findViewById(R.id.bt_7);
		Button bt8=(Button)findViewById(R.id.bt_8);
		Button bt9=(Button)findViewById(R.id.bt_9);
		Button bt0=(Button)findViewById(R.id.bt_0);
		Button btc=(Button)findViewById(R.id.bt_c);
		Button btb=(Button)findViewById(R.id.bt_b);
		
		bt1.setOnClickListener(onKeyPadClick);
		bt2.setOnClickListener(onKeyPadClick);
		bt3.setOnClickListener(onKeyPadClick);
		bt4.setOnClickListener(onKeyPadClick);
		bt5.setOnClickListener(onKeyPadClick);
		bt6.setOnClickListener(onKeyPadClick);
		bt7.setOnClickListener(onKeyPadClick);
		bt8.setOnClickListener(onKeyPadClick);
		bt9.setOnClickListener(onKeyPadClick);
		bt0.setOnClickListener(onKeyPadClick);
		btc.setOnClickListener(onKeyPadClick);
		btb.setOnClickListener(onKeyPadClick);
	}
	
	/**
	 * 输入单个键值
	 * @param strKey
	 */
	private void inputOneKey(final String strKey){
		// Taps after the fourth digit are ignored, so checkCode runs once for each full entry.
		if(keysInput.size()<tvKeys.size()){
			keysInput.add(strKey);
			updateKeyDisplay();
			checkCode();
		}
	};
	
	/**
	 * 删除一个键值
	 */
	private void delOneKey(){
		// When no digits have been typed, this does nothing instead of removing from an empty
		// list.
		if(keysInput.size()>0){
			keysInput.remove(keysInput.size()-1);
			updateKeyDisplay();
		}
	};
	
	/**
	 * 清除所有键值
	 */
	private void delAllKey(){
		keysInput.clear();
		updateKeyDisplay();
	};
	
	private void updateKeyDisplay(){
		// Typed digits are shown in order, and the remaining views are blanked, so after 1 and 2
		// the views read 1, 2, blank, blank.
		for(int i=0;i<tvKeys.size();i++){
			if(keysInput.size()>i){
				tvKeys.get(i).setText(keysInput.get(i));
			}else{
				tvKeys.get(i).setText("");
			}
		}
	}
	
	private void checkCode(){
		if(keysInput.size()==tvKeys.size()){//输入代码达到4个位数
			// First entry, for example 1234: the digits are joined into firstInput, the keypad is
			// cleared, and the title asks for the password again.
			if(TextUtils.isEmpty(firstInput)){//还没有第一次输入
				for (int i = 0; i < tvKeys.size(); i++) {
					firstInput+=keysInput.get(i);
				}
				delAllKey();
				Toast.makeText(mContext, R.string.label_input_open_pw_again, Toast.LENGTH_SHORT).show();
				tvPwTip.setText(R.string.label_input_open_pw_again);
			}else{//已经有第一次输入
				String secondeInput="";
				for (int i = 0; i < tvKeys.size(); i++) {
					secondeInput+=keysInput.get(i);
				}
				// If the confirm entry is also 1234, the value is stored and the screen closes. An
				// entry such as 1243 clears firstInput and the keypad and restores the first
				// prompt, so both entries must be typed again.
				if(secondeInput.equals(firstInput)){//两次输入一致
					DUserInfo.getInstance().set(DUserInfo.ACCESS_PASSWORD, firstInput);
					Toast.makeText(mContext, R.string.tip_set_open_pw_sucess, Toast.LENGTH_SHORT).show();
					aniFinish();
				}else{
					tvPwTip.setText(R.string.label_input_open_pw);
					Toast.makeText(mContext, R.string.tip_set_open_pw_error, Toast.LENGTH_SHORT).show();
					firstInput="";
					delAllKey();
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled here, and it closes the screen without saving.
		// Returning true stops the default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// 自定义返回执行效果
			aniFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * The back key, the back button, Cancel and a saved password all close the screen here with
	 * the stay and right-out transition.
	 */
	private void aniFinish() {
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
}
