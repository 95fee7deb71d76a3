package net.renretix.fdtodolist.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

import net.renretix.fdtodolist.cates.CateBaseFg;

/**
 * The guide that Main shows on the first open (DUserInfo.IS_FIRST_OPEN): what the app does, and two
 * buttons that lead on to registering or logging in through Main. The flag is cleared by the log
 * in or register that follows.
 */
public class FgSoftGuideSplash extends CateBaseFg {

	public static FgSoftGuideSplash newInstance() {
		return new FgSoftGuideSplash();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_soft_guide_splash, container, false);
	}

	@Override
	protected void init() {
		super.init();
		getView().findViewById(R.id.bt_guide_register).setOnClickListener(onBtClick);
		getView().findViewById(R.id.bt_guide_login).setOnClickListener(onBtClick);
	}

	private View.OnClickListener onBtClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!(getActivity() instanceof Main)) {
				return;
			}
			Main main = (Main) getActivity();
			switch (v.getId()) {
			case R.id.bt_guide_register:
				main.showRegister();
				break;
			case R.id.bt_guide_login:
				main.showLogin();
				break;
			default:
				break;
			}
		}
	};
}
