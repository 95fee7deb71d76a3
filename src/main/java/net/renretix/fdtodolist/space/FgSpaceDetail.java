/*
 * Base fragment for the space detail screens: when attached it takes the host activity as an
 * FgActionListener, if the activity implements it, and creates its own Volley queue, which it
 * stops on detach. After the activity is created it calls initUI, which subclasses override,
 * calling super, to wire their views; the base wires an optional back button that asks the host to
 * close. Loader dialogs are shown through the child fragment manager.
 */
package net.renretix.fdtodolist.space;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.fragment.FgLoaderDialog;

public class FgSpaceDetail extends Fragment {
	protected FgLoaderDialog loaderDialog;
	protected Context mContext;
	protected RequestQueue mQueue;

	protected FgActionListener actionListener = null;
	
	protected int layoutRes = -1;
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so getView() is non-null in initUI and its overrides.
		initUI();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A host that does not implement FgActionListener leaves the listener null, and the back
		// button then does nothing.
		try {
			actionListener = (FgActionListener)activity;			
		} catch (Exception e) {
			actionListener = null;
		}
		
		mContext = getActivity();
		mQueue = Volley.newRequestQueue(mContext);
	}
	
	@Override
	public void onDetach() {
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDetach();
	}
	
	@Override
    public void onResume() {
		super.onResume();
        
	}
	
	protected void initUI() {

		ImageButton ibtBack = (ImageButton)getView().findViewById(R.id.back);
		
		// Layouts without a back view are allowed; the lookup returns null and nothing is wired.
		if (ibtBack != null) {
			ibtBack.setOnClickListener(onBtBackClick);
		}
		
	}
	
	private View.OnClickListener onBtBackClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (actionListener != null) {
				actionListener.finishContainer();
			}
		}
	};

	public void showLoader(String tip) {
		loaderDialog = FgLoaderDialog.newInstance(tip);
		loaderDialog.show(getChildFragmentManager(), "dialog");
	}

	public void showLoader(int tipRes) {
		loaderDialog = FgLoaderDialog.newInstance(getString(tipRes));
		loaderDialog.show(getChildFragmentManager(), "dialog");		
	}

	public void dismissLoader() {
		if (loaderDialog != null) {
			loaderDialog.dismiss();
		}
	}

	/**
	 * Returns layoutRes, which stays -1 unless a subclass assigns it.
	 */
	public int getDisplayContentType() {
		return layoutRes;
	}
	
	public interface FgActionListener {
		public void finishContainer();
	}

}
