/*
 * Sync button that swaps a cloud icon for a progress spinner while syncing. showSyncing and
 * showCloud set isSyncing and flip both views' visibility together, so isSyncing reports whichever
 * of them was called last. init makes the whole view clickable so it can take a click listener.
 */
package net.renretix.fdtodolist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zaltedor.ggg.R;

public class CWLBtSync extends RelativeLayout{

	private ImageView ivCloud;
	private ProgressBar pb;

	/**
	 * Starts false; within this class, only showSyncing and showCloud change it.
	 */
	boolean isSyncing=false;
	
	public CWLBtSync(Context context) {
		super(context);
		init();
	}

	public CWLBtSync(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CWLBtSync(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_bt_sync, this);
		ivCloud=(ImageView)this.findViewById(R.id.iv_cloud);
		pb=(ProgressBar)this.findViewById(R.id.pb_loader);
		
		isSyncing=false;
		
		setClickable(true);
	}
	
	public void showSyncing(){
		isSyncing=true;
		
		pb.setVisibility(View.VISIBLE);
		ivCloud.setVisibility(View.GONE);
	}
	
	public void showCloud(){
		isSyncing=false;
		
		pb.setVisibility(View.GONE);
		ivCloud.setVisibility(View.VISIBLE);
	}
	
	public boolean isSyncing(){
		return isSyncing;
	}
	
}
