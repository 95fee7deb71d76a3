/*
 * Shows FgLogAndReg in one container and swaps it between login and register when the fragment
 * calls showLogin or showRegister. showMain ends the flow by opening Main and closing this window.
 */
package net.renretix.fdtodolist.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

/**
 * 登录注册窗体：按openmode（FgLogAndReg.Key_OpenMode）显示FgLogAndReg，1登录，2注册，
 * 3忘记开屏密码时重新登录，4老版本用户自动登录；没有给出时为登录。
 */
public class AcLogAndReg extends FragmentActivity {

	private int openMode = FgLogAndReg.OpenMode_Login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_emptycontainer);

		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey(FgLogAndReg.Key_OpenMode)) {
			openMode = b.getInt(FgLogAndReg.Key_OpenMode);
		}
		// On recreation the fragment manager brings back the shown fragment itself, so adding one
		// again here would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, FgLogAndReg.newInstance(openMode)).commit();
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

	public void showLogin() {
		// Login enters from the left and register from the right, with the old form leaving the
		// opposite way.
		showFg(FgLogAndReg.OpenMode_Login, R.anim.left_in, R.anim.right_out);
	}

	public void showRegister() {
		showFg(FgLogAndReg.OpenMode_Register, R.anim.right_in, R.anim.left_out);
	}

	private void showFg(int mode, int enterAni, int exitAni) {
		openMode = mode;
		// commitAllowingStateLoss lets the swap go through even after the state was saved, where
		// commit would throw; such a swap can be lost if the activity is later restored.
		getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAni, exitAni)
				.replace(R.id.container, FgLogAndReg.newInstance(mode)).commitAllowingStateLoss();
	}

	/**
	 * 登录或注册完成以后打开主界面，并关闭本窗体
	 */
	public void showMain() {
		Intent i = new Intent();
		i.setClass(this, Main.class);
		startActivity(i);
		// Finishing keeps this window out of the back stack, so back from Main does not return to
		// the form.
		finish();
	}
}
