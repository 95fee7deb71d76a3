/*
 * Fragment for the space payment detail: it inflates its own layout, and initUI adds an OK button
 * to the back-button wiring inherited from FgSpaceDetail.
 */
package net.renretix.fdtodolist.space;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zaltedor.ggg.R;

public class FgSpaceDetailPay extends FgSpaceDetail {

	/**
	 * Takes no arguments, so the fragment carries no space data.
	 */
	public static FgSpaceDetailPay newInstance() {
		FgSpaceDetailPay fragment = new FgSpaceDetailPay();

		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
								ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.ez_fg_space_detail_pay, container, false);
	}

	@Override
	protected void initUI() {
		super.initUI();
		
		ImageButton ibtOk = (ImageButton)getView().findViewById(R.id.ok);
		// The OK view must exist in ez_fg_space_detail_pay, because this lookup has no null check.
		ibtOk.setOnClickListener(onbtClick);
		
		
	}
	
	private View.OnClickListener onbtClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
	

	
}
