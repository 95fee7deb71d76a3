package net.renretix.fdtodolist.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zaltedor.ggg.R;

/**
 * The "please wait" dialog shown while a web call runs. Screens show it, hand it to WebUtil, and
 * the result callbacks dismiss it.
 */
public class FgLoaderDialog extends DialogFragment {

	private static final String Key_Tip = "tip";

	public static FgLoaderDialog newInstance(String tip) {
		FgLoaderDialog fg = new FgLoaderDialog();
		Bundle b = new Bundle();
		b.putString(Key_Tip, tip);
		fg.setArguments(b);
		return fg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getDialog() != null) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(false);
		}
		View v = inflater.inflate(R.layout.ez_dfg_loader, container, false);
		String tip = getArguments() != null ? getArguments().getString(Key_Tip) : null;
		if (!TextUtils.isEmpty(tip)) {
			((TextView) v.findViewById(R.id.loader_tv_tip)).setText(tip);
		}
		return v;
	}

	/**
	 * A callback may dismiss a loader the user already closed, or after its screen was saved;
	 * neither may throw.
	 */
	@Override
	public void dismiss() {
		try {
			super.dismissAllowingStateLoss();
		} catch (Exception e) {
		}
	}
}
