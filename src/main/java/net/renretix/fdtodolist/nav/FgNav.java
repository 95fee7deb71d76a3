/*
 * Navigation drawer that lists the user's spaces, the menu for the current space and action
 * buttons for sync, search, messages, statistics and settings. It keeps curSpaceId and curMenuId,
 * seeded in initUI from the arguments or DUserInfo, and reports changes to the host activity
 * through NavClickListener when the activity implements it. A local broadcast receiver registered
 * in onResume redraws the spaces when team data changes and switches the sync button between its
 * syncing and cloud looks. The sync button itself broadcasts a manual sync command. A space of
 * type 1 never keeps the member menu selected; it falls back to lbt_fd.
 */
package net.renretix.fdtodolist.nav;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.fenvefen.xsqlite.data.DUserInfo;

import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.navglobal.AcNavGlobalContainer;
import net.renretix.fdtodolist.navglobal.AcSettings;
import net.renretix.fdtodolist.navglobal.AcStat;
import net.renretix.fdtodolist.space.AcGroupList;
import net.renretix.fdtodolist.widget.CWLBtSync;

public class FgNav extends Fragment {
	/**
	 * Argument keys read by initUI.
	 */
	public static String Key_CurSpaceId = "curspaceId";
	public static String Key_CurMenuId = "curmenuid";

	private String curSpaceId = null;
	/**
	 * Zero means unset; initUI replaces it with lbt_fd.
	 */
	private int curMenuId = 0;

	/**
	 * Set through setParentView, which may run before or after initUI, so both places pass it on
	 * to the space list.
	 */
	private DrawerLayout drawer;
	private NavSpaceList spaceList;
	private NavSpaceMenu spaceMenu;
	private LocalBroadcastManager mLocalBroadcastManager;

	private NavClickListener navClickListener;

	public FgNav() {

	}

	public static FgNav newInstance(Bundle args) {
		FgNav fragment = new FgNav();
		if (args != null) {
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface ends up with null here, and every
			// callback checks for that.
			navClickListener = (NavClickListener) activity;
		} catch (Exception e) {
			navClickListener = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_nav, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here because initUI needs the inflated view and the host activity.
		initUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter navIntentFilter = new IntentFilter();
		navIntentFilter
				.addAction("net.renretix.fdtodolist.team_data_change_finished");
		navIntentFilter.addAction("net.renretix.fdtodolist.sync_enter");
		navIntentFilter.addAction("net.renretix.fdtodolist.sync_exit");

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// Registered once, also while Main is covered. The try in onDestroy absorbs the
		// failed call when onResume never ran and the manager is still null.
		mLocalBroadcastManager.unregisterReceiver(navReceiver);
		// Removing the receiver first keeps repeated onResume calls from registering it twice, so
		// each broadcast is handled once.
		mLocalBroadcastManager.registerReceiver(navReceiver, navIntentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			mLocalBroadcastManager.unregisterReceiver(navReceiver);
		} catch (Exception e) {

		}
	}

	// 初始化界面
	private void initUI() {
		// 初始化各项状态
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(Key_CurSpaceId)) {
				curSpaceId = args.getString(Key_CurSpaceId);
			}

			if (args.containsKey(Key_CurMenuId)) {
				curMenuId = args.getInt(Key_CurMenuId);
			}
		}

		// If DUserInfo throws, the space stays null and updateSpaceMenuBySpaceId leaves the menu
		// alone.
		if (curSpaceId == null) {
			try {
				curSpaceId = DUserInfo.getInstance().getCurSpaceId();
			} catch (Exception e) {
				curSpaceId = null;
			}

		}

		if (curMenuId == 0) {
			curMenuId = R.id.lbt_fd;
		}

		// 初始化界面
		spaceList = (NavSpaceList) getView()
				.findViewById(R.id.space_list);
		spaceList.setDrawer(drawer);
		spaceList.init();
		spaceList.setOnSpaceClickListener(onSpaceListItemClick);

		spaceMenu = (NavSpaceMenu) getView()
				.findViewById(R.id.space_menu);
		spaceMenu.setOnItemClickListener(onSpaceMenuClick);
		spaceMenu.setSelectedMenu(curMenuId);

		// 设置当前空间
		spaceList.setCurSpace(curSpaceId);
		updateSpaceMenuBySpaceId(curSpaceId);

		CWLBtSync btSync = (CWLBtSync) getView().findViewById(
				R.id.nav_bt_sync);
		btSync.setOnClickListener(onActionBarClick);

		ImageButton btSearch = (ImageButton) getView().findViewById(
				R.id.nav_bt_search);
		btSearch.setOnClickListener(onActionBarClick);

		RelativeLayout btMessage = (RelativeLayout) getView().findViewById(
				R.id.nav_bt_message);
		btMessage.setOnClickListener(onActionBarClick);

		ImageButton btStatics = (ImageButton) getView().findViewById(
				R.id.nav_bt_statistics);
		btStatics.setOnClickListener(onActionBarClick);

		ImageButton btSetting = (ImageButton) getView().findViewById(
				R.id.nav_bt_setting);
		btSetting.setOnClickListener(onActionBarClick);
	}

	// 根据spaceId确定显示的菜单
	private void updateSpaceMenuBySpaceId(String spaceId) {
		// The type is read from DUserInfo's current space, not from spaceId, which only guards
		// against null. A missing or non-numeric type leaves the default of 1. For example, type
		// "1" with the member menu selected moves the selection to lbt_fd, while type "2" keeps
		// it.
		if (spaceId != null) {
			// 类型为未分组，不显示成员列表菜单
			int spaceType = 1;
			try {
				spaceType = Integer.parseInt(DUserInfo.getInstance()
						.getCurSpace().get("type"));
			} catch (Exception e) {

			}

			if (spaceType == 1 && curMenuId == R.id.lbt_member) {
				// 切换界面
				curMenuId = R.id.lbt_fd;
			}

			spaceMenu.setSelectedMenu(curMenuId);
			spaceMenu.setSpaceType(spaceType);
		}
	}

	// onSpaceListItemClick
	private View.OnClickListener onSpaceListItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tag ending in "add" marks the add entry, which opens AcGroupList; any other tag is
			// a space id.
			String tag = v.getTag().toString();
			if (tag.endsWith("add")) { // 新增
				Intent i = new Intent();
				i.setClass(getActivity(), AcGroupList.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.ac_f_r_in,
						R.anim.ac_t_l_ease_out);
			} else {
				// The new space is saved to DUserInfo before the menu update, because
				// updateSpaceMenuBySpaceId reads the type from DUserInfo's current space; in the
				// reverse order it would apply the old space's type.
				curSpaceId = tag;

				// 切换界面
				spaceList.setCurSpace(v, true);
				// 设置当前空间到数据库
				DUserInfo.getInstance().setCurSpace(tag);
				// 根据空间类型，更新导航菜单，无分组的不显示团队成员列表
				updateSpaceMenuBySpaceId(curSpaceId);
				// 触发事件
				if (navClickListener != null)
					navClickListener.onNavSpaceChange(curMenuId, curSpaceId);
			}
		}
	};

	private View.OnClickListener onSpaceMenuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			spaceMenu.setSelectedMenu(v.getId());
			// The clicked view's id becomes the menu id reported to the host.
			curMenuId = v.getId();
			if (navClickListener != null)
				navClickListener.onNavSpaceMenuChange(curMenuId, curSpaceId);
		}
	};

	// actionbar
	private View.OnClickListener onActionBarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			Bundle b = new Bundle();
			switch (v.getId()) {

			case R.id.nav_bt_sync:
				CWLBtSync ibtSync = (CWLBtSync) getView().findViewById(
						R.id.nav_bt_sync);
				// A second tap while syncing sends nothing. The sync_exit broadcast restores the
				// cloud icon.
				if (!ibtSync.isSyncing()) {
					ibtSync.showSyncing();
					mLocalBroadcastManager.sendBroadcast(new Intent("net.renretix.fdtodolist.sync_command_manual"));
				}
				break;
			case R.id.nav_bt_search:
				// Search and messages open the same container, which picks its content from
				// contenttype.
				b.putInt("contenttype", AcNavGlobalContainer.ContentType_TaskSearch);
				i.putExtras(b);

				i.setClass(getActivity(), AcNavGlobalContainer.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.ac_f_r_in,
						R.anim.ac_t_l_ease_out);
				break;

			case R.id.nav_bt_message:
				b.putInt("contenttype", AcNavGlobalContainer.ContentType_Message);
				i.putExtras(b);

				i.setClass(getActivity(), AcNavGlobalContainer.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.ac_f_r_in,
						R.anim.ac_t_l_ease_out);
				break;

			case R.id.nav_bt_statistics:
				i.setClass(getActivity(), AcStat.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.ac_f_r_in,
						R.anim.ac_t_l_ease_out);
				break;

			case R.id.nav_bt_setting:
				i.setClass(getActivity(), AcSettings.class);
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.ac_f_r_in,
						R.anim.ac_t_l_ease_out);
				break;

			}
		}
	};

	/**
	 * Called when team data changes: it reloads the spaces and re-reads the current space from
	 * DUserInfo, since that space may have changed.
	 */
	private void updateUI() {
		// update Spaces
		spaceList.refreshSpaceList();
		// update curspace
		try {
			curSpaceId = DUserInfo.getInstance().getCurSpaceId();
		} catch (Exception e) {
			curSpaceId = null;
		}
		spaceList.setCurSpace(curSpaceId);

		updateSpaceMenuBySpaceId(curSpaceId);
		// Main shows this space when the drawer closes (the shown one may be gone).
		if (navClickListener != null)
			navClickListener.onNavSpaceChange(curMenuId, curSpaceId);
	}

	private BroadcastReceiver navReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Exceptions, such as getView() returning null once the view is gone, are ignored.
			try {
				String action = intent.getAction();
				if(!TextUtils.isEmpty(action)){
					if (action.equals("net.renretix.fdtodolist.team_data_change_finished")) {
						updateUI();
					} else if (action.equals("net.renretix.fdtodolist.sync_enter")) {
						Log.d("SYNC", "fgnav sync begin-----------");
						CWLBtSync ibtSync = (CWLBtSync) getView().findViewById(
								R.id.nav_bt_sync);
						ibtSync.showSyncing();
					} else if(action.equals("net.renretix.fdtodolist.sync_exit")){
						Log.d("SYNC", "fgnav sync finished-----------");
						CWLBtSync ibtSync = (CWLBtSync) getView().findViewById(
								R.id.nav_bt_sync);
						ibtSync.showCloud();
					}
				}
			
			} catch (Exception e) {
			}

		}
	};

	public void setParentView(DrawerLayout v) {
		drawer = v;
		if (spaceList != null)
			spaceList.setDrawer(drawer);
	}

	/**
	 * Only stores the values without redrawing. If set before initUI, they survive unless the
	 * arguments carry the same keys.
	 */
	public void setCurState(int menuId, String spaceId) {
		curMenuId = menuId;
		curSpaceId = spaceId;
	}

	/**
	 * The field is updated even when the menu is not yet built.
	 */
	public void setCurMenuId(int menuId) {
		curMenuId = menuId;
		try {
			updateSpaceMenuBySpaceId(curSpaceId);
		} catch (Exception e) { // 未显示时不处理

		}
	}

	public String getCurSpaceId() {
		return curSpaceId;
	}

	public int getCurMenuId() {
		return curMenuId;
	}

	/**
	 * onNavSpaceChange fires after a space switch or a team data refresh, and onNavSpaceMenuChange
	 * after a menu click.
	 */
	public interface NavClickListener {
		public void onNavSpaceChange(int menuId, String spaceId);

		public void onNavSpaceMenuChange(int menuId, String spaceId);
	}
}
