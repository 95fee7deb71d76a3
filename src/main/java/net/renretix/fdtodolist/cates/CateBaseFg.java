/*
 * Base fragment for screens tied to one space. After the activity is created, it resolves the
 * space id from its arguments and hooks the optional space-mark view to the host activity's menu
 * callback. Each resume re-registers a local receiver for the down-sync broadcast and calls
 * updateData. A sync broadcast triggers updateData again, while the hooks here do nothing and are
 * meant to be overridden.
 */
package net.renretix.fdtodolist.cates;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.widget.SimpleSpaceMark;

public class CateBaseFg extends Fragment {
	public static final String Key_SpaceId = "spaceid";
	protected String spaceId = null;
	
	/**
	 * 标志按钮
	 */
	private SimpleSpaceMark spaceMark = null;
	
	/**
	 * Null when the host activity does not implement the interface; clicks on the space mark are
	 * then ignored.
	 */
	private OnMenuClickListener onMenuClickListener = null;
	
	private LocalBroadcastManager mLocalBroadcastManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the interface throws ClassCastException here, which
			// is caught and leaves the listener null.
			onMenuClickListener = (OnMenuClickListener) activity;
		} catch (Exception e) {
			onMenuClickListener = null;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("net.renretix.fdtodolist.down_sync_new_data");
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Unregistering first keeps repeated resumes from registering the same receiver twice;
        // LocalBroadcastManager ignores the call for a receiver it does not hold.
        mLocalBroadcastManager.unregisterReceiver(receiver);
        mLocalBroadcastManager.registerReceiver(receiver, filter);    
		
		updateData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		 try {
			 // The manager is still null if the fragment is destroyed without ever resuming, and
			 // the resulting exception is swallowed.
			 mLocalBroadcastManager.unregisterReceiver(receiver);
		 } catch (Exception e) {
		 }
	}
	
	protected void init() {
		try {
			// Missing arguments throw and fall back to the user's current space, but a bundle
			// without the key returns null without throwing, so spaceId can still be null.
			spaceId = this.getArguments().getString(Key_SpaceId);
		} catch (Exception e) {
			spaceId = DUserInfo.getInstance().getCurSpaceId();
		}
		
		// Runs from onActivityCreated, after the view exists; a layout without this id yields
		// null, and the mark is skipped.
		spaceMark = (SimpleSpaceMark) getView().findViewById(R.id.spacemark);
		if ( null != spaceMark ) {
			spaceMark.setOnClickListener(onMenuClick);
			try {
				// Any failure while reading the current space's icon leaves the mark without an
				// image.
				spaceMark.setSpaceMarkUrl(DUserInfo.getInstance().getCurSpace().get("icon"));
			} catch (Exception e2) {
			}
		}
	}
	
	public void updateData() {

	}
	
	/**
	 * 同步后刷新界面
	 */
	public void updateUI() {
		
	}

	/**
	 * 得到显示内容的类型
	 */
	public int getDisplayContentType() {
		// -1 is the default for subclasses that do not report a content type.
		return -1;
	}

	/**
	 * 得到隶属于哪个空间
	 */
	public String getSpaceId() {
		return spaceId;
	}

	public int getDisplayMode() {
		return 0;
	}

	public void setDisplayMode(int mode) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	public interface OnMenuClickListener {
		public void onMenuClick();
	}
	
	private View.OnClickListener onMenuClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if ( null != onMenuClickListener ) {
				onMenuClickListener.onMenuClick();
			}
		}
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, so overrides of updateData may
			// touch views directly.
			updateData();
		}
	};
}
