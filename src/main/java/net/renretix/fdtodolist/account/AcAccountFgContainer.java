/*
 * Hosts one FgAccountItemEdit in the empty container and passes it the button id from the intent.
 * When the fragment is done it calls finishContainer, which closes the window with the same
 * slide-out as the back key.
 */
package net.renretix.fdtodolist.account;

import android.os.Bundle;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 账号信息的编辑窗体：找回密码、修改邮箱、昵称、简介和密码。打开哪一项由Key_FgTypeTag给出，
 * 值为打开它的那个按钮的id（R.id.bt_forget_pw, lbt_email, lbt_nick, lbt_intro, lbt_changepw）。
 */
public class AcAccountFgContainer extends SwipeBackActivity {
	public static final String Key_FgTypeTag = "fgtypetag";

	private int fgTypeTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_emptycontainer);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey(Key_FgTypeTag)) {
			// Without the extra the tag stays 0, which matches none of the edit buttons, so the
			// fragment falls into its find-password branch.
			fgTypeTag = b.getInt(Key_FgTypeTag);
		}
		// 重建时FragmentManager已经恢复了窗体
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, FgAccountItemEdit.newInstance(fgTypeTag)).commit();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is taken here; key repeats from a held key go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			aniFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void aniFinish() {
		finish();
		// Called after finish so that the closing window slides out to the right while the one
		// beneath stays in place.
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}

	public void finishContainer() {
		aniFinish();
	}
}
