/*
 * Digits enter through inputOneKey, which caps the entry at the number of display boxes, redraws
 * the asterisks and calls checkCode. checkCode acts only once the entry is full. The clear and
 * back keys shrink the entry and redraw the boxes. init must run before any key press, because it
 * fills tvKeys, and the size of tvKeys sets the length limit.
 */
package net.renretix.fdtodolist.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

import java.util.ArrayList;

import net.renretix.fdtodolist.cates.CateBaseFg;

/**
 * The open-password pad Main shows before the tasks while DUserInfo.ACCESS_PASSWORD holds 4 digits
 * (set in AcSettingOpenPw). The 4 digits entered are compared with it: a match shows the tasks
 * (Main.showTask()), a wrong entry is told and cleared, and "forgotten" leads to the login that
 * releases the password (Main.showLoginReleaseOpenPw()).
 */
public class FgOpenPw extends CateBaseFg {

	/**
	 * Entered digits as one-character strings, oldest first.
	 */
	private ArrayList<String> keysInput = new ArrayList<String>();
	private ArrayList<TextView> tvKeys = new ArrayList<TextView>();

	/**
	 * The position in this array is the digit: bt_7 sits at index 7, so its click enters "7".
	 */
	private static final int[] Key_Ids = { R.id.bt_0, R.id.bt_1, R.id.bt_2, R.id.bt_3, R.id.bt_4, R.id.bt_5,
			R.id.bt_6, R.id.bt_7, R.id.bt_8, R.id.bt_9 };

	public static FgOpenPw newInstance() {
		return new FgOpenPw();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_open_pw, container, false);
	}

	@Override
	protected void init() {
		super.init();
		View root = getView();
		// Cleared first so that running init again for a new view keeps four boxes, not eight, and
		// the limit stays four.
		tvKeys.clear();
		tvKeys.add((TextView) root.findViewById(R.id.tv_pw_1));
		tvKeys.add((TextView) root.findViewById(R.id.tv_pw_2));
		tvKeys.add((TextView) root.findViewById(R.id.tv_pw_3));
		tvKeys.add((TextView) root.findViewById(R.id.tv_pw_4));
		for (int i = 0; i < Key_Ids.length; i++) {
			root.findViewById(Key_Ids[i]).setOnClickListener(onKeyPadClick);
		}
		root.findViewById(R.id.bt_c).setOnClickListener(onKeyPadClick);
		root.findViewById(R.id.bt_b).setOnClickListener(onKeyPadClick);
		root.findViewById(R.id.tv_forget_open_pw).setOnClickListener(onKeyPadClick);
	}

	private View.OnClickListener onKeyPadClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int vid = v.getId();
			for (int i = 0; i < Key_Ids.length; i++) {
				if (vid == Key_Ids[i]) {
					inputOneKey("" + i);
					return;
				}
			}
			switch (vid) {
			case R.id.bt_c:
				keysInput.clear();
				updateKeyDisplay();
				break;
			case R.id.bt_b:
				if (keysInput.size() > 0) {
					keysInput.remove(keysInput.size() - 1);
					updateKeyDisplay();
				}
				break;
			case R.id.tv_forget_open_pw:
				if (getActivity() instanceof Main) {
					((Main) getActivity()).showLoginReleaseOpenPw();
				}
				break;
			default:
				break;
			}
		}
	};

	private void inputOneKey(String strKey) {
		// Presses after the fourth digit are ignored until the entry is cleared.
		if (keysInput.size() < tvKeys.size()) {
			keysInput.add(strKey);
			updateKeyDisplay();
			checkCode();
		}
	}

	private void updateKeyDisplay() {
		for (int i = 0; i < tvKeys.size(); i++) {
			// Box i shows an asterisk once more than i digits are entered; with two digits, boxes
			// 0 and 1 show "*".
			tvKeys.get(i).setText(keysInput.size() > i ? "*" : "");
		}
	}

	private void checkCode() {
		if (keysInput.size() < tvKeys.size()) {
			return;
		}
		// Example: the keys 1, 9, 0, 4 build "1904", which must equal the stored string exactly.
		String input = "";
		for (int i = 0; i < keysInput.size(); i++) {
			input += keysInput.get(i);
		}
		if (input.equals(DUserInfo.getInstance().getAsStr(DUserInfo.ACCESS_PASSWORD))) {
			if (getActivity() instanceof Main) {
				((Main) getActivity()).showTask();
			}
		} else {
			// A wrong code empties all four boxes so that the next try starts fresh.
			Toast.makeText(getActivity(), R.string.tip_open_pw_wrong, Toast.LENGTH_SHORT).show();
			keysInput.clear();
			updateKeyDisplay();
		}
	}
}
