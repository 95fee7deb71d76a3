package net.renretix.fdtodolist.common;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

/**
 * Caps a field at maxLength characters and shows the tip whenever input is cut short.
 */
public class MyInputLengthFilter extends InputFilter.LengthFilter {

	private Context mContext;
	private String tip;

	public MyInputLengthFilter(Context context, String tip, int maxLength) {
		super(maxLength);
		this.mContext = context;
		this.tip = tip;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
			int dend) {
		CharSequence result = super.filter(source, start, end, dest, dstart, dend);
		// LengthFilter keeps the input as typed by returning null; anything else means it was cut.
		if (result != null) {
			Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
		}
		return result;
	}
}
