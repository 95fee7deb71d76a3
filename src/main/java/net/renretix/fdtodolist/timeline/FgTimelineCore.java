/*
 * Shows one time range of timeline tasks in a list, reloading them on each resume and whenever a
 * local broadcast for newly synced data arrives. A reload goes through an `MTask` whose result
 * callback stores the rows in `dataLoaded` and marks data as prepared. `tryToUpdateUI` then copies
 * them into the adapter's list, but only once no fragment transition animation is running. A
 * `TimeLineTouchListener` wired to the list turns pulls into range changes on the parent fragment
 * and swipes into check toggles. Clicking a task or a day's add button opens `EzAcTask`.
 */
package net.renretix.fdtodolist.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.util.MyData;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.listener.ListPullListener;
import net.renretix.fdtodolist.listener.ListSwipeListener;
import net.renretix.fdtodolist.task.EzAcTask;
import net.renretix.fdtodolist.util.CheckHelper;
import net.renretix.fdtodolist.util.TimeLineLocateHelper;
import net.renretix.fdtodolist.widget.CWEmptyView;

public class FgTimelineCore extends Fragment {
	/**
	 * Bundle keys read by init; begin and end times are in seconds, and the display mode is passed
	 * unchanged to the task query.
	 */
	public final static String Key_BeginTime = "begin_time";
	public final static String Key_EndTime = "end_time";
	public final static String Key_DisplayMode = "displaymode";
	public final static String Key_TimeUnit = "time_unit";

	protected final static int UpdateMode_Clear = 1;
	protected final static int UpdateMode_AddTop = 2;
	protected final static int UpdateMode_AddFoot = 3;

	private long startTimeInSec;
	private long endTimeInSec;

	/**
	 * The two flags gate `updateUI`: it runs only after a query result has arrived and no enter or
	 * exit animation is playing, whichever of the two happens last.
	 */
	private boolean isAniming = false;
	private boolean isDataPrepared = false;
	private String spaceId;
	private String userId;
	private MTask mTask;

	private LocalBroadcastManager mLocalBroadcastManager;

	private int displayMode;

	private FrameLayout headLoader;
	private FrameLayout footLoader;

	private TimeLineListView list;
	private AdapterTimeline adapter;
	/**
	 * Owned by the adapter for the fragment's whole life, so it is refilled in place rather than
	 * replaced.
	 */
	private final ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();

	/**
	 * The raw result list handed over by the query callback; it is emptied after being copied so
	 * the same rows are not applied twice.
	 */
	private ArrayList<Map<String, String>> dataLoaded;

	private TimeLineTouchListener listTouchListener;

	/**
	 * Row at the top of the list as last reported by the touch listener; passed to the scroll
	 * helper so a reload can keep the reader's place.
	 */
	private Map<String, String> curPositionTag = null;
	
	public FgTimelineCore() {
	}

	/**
	 * With null args no arguments are set, and init then falls back to the current month and the
	 * current space.
	 */
	public static FgTimelineCore newInstance(Bundle args) {
		FgTimelineCore fragment = new FgTimelineCore();
		if (args != null)
			fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_timeline_core,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// `mTask` already exists here, because onActivityCreated runs init before the first
		// resume.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter=new IntentFilter();
		filter.addAction("net.renretix.fdtodolist.down_sync_new_data");
		// Registered on every resume and unregistered on every pause.
		mLocalBroadcastManager.registerReceiver(receiver, filter);
		
		// Reloads on every resume, so edits made in `EzAcTask` show up when the user returns.
		updateData();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mLocalBroadcastManager.unregisterReceiver(receiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver was already unregistered in `onPause`, so any exception from this second
		// unregister is swallowed.
		try{
			mLocalBroadcastManager.unregisterReceiver(receiver);
		}catch(Exception e){
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = null;
		// A zero resource id means the transition has no animation, so data that is already
		// waiting is shown at once.
		if (nextAnim == 0) {
			isAniming = false;
			tryToUpdateUI();
		} else {
			try {
				anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						isAniming = true;
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						isAniming = false;
						tryToUpdateUI();
					}
				});
			} catch (Exception e) {
				// If the animation cannot be loaded, the fragment is treated as not animating so
				// pending data is not held back.
				isAniming = false;
				tryToUpdateUI();
			}
		}
		return anim;
	}

	/**
	 * Stores the mode so later reloads through `updateData()` and the broadcast receiver keep
	 * using it.
	 */
	public void updateData(int mode) {
		isDataPrepared = false;
		displayMode = mode;
		mTask.getTimelineTasks(spaceId, userId, startTimeInSec, endTimeInSec,
				mode, true);
	}

	public void updateData() {
		isDataPrepared = false;
		mTask.getTimelineTasks(spaceId, userId, startTimeInSec, endTimeInSec,
				displayMode, true);
	}

	/**
	 * Clears the prepared flag before drawing, so a later call without a new result does nothing.
	 */
	public void tryToUpdateUI() {
		if (isDataPrepared && !isAniming) {
			isDataPrepared = false;
			updateUI();
		}
	}

	/**
	 * Copies the loaded rows into the adapter's list; below Honeycomb the copy is made one element
	 * at a time instead of with `addAll`. When no result has arrived yet, the list is only
	 * cleared.
	 */
	public void updateUI() {
		listData.clear();
		if(dataLoaded!=null){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				listData.addAll(dataLoaded);
			}else{
				int size=dataLoaded.size();
				for (int i = 0; i < size; i++) {
					listData.add(dataLoaded.get(i));
				}
			}
			dataLoaded.clear();
			
			adapter.notifyDataSetChanged();
			
			
			// Seconds are multiplied by 1000 for the millisecond comparison; only a range that
			// begins in the current month scrolls toward today's begin or the remembered row.
			if(MyData.isSameMonth(startTimeInSec*1000, System.currentTimeMillis()))
				TimeLineLocateHelper.scrollListToTargetIndex(list, listData, MyData.getDayBeginInSec(), curPositionTag);
		}
	}

	/**
	 * Builds the views and the query object; it must run before `updateData`, which dereferences
	 * `mTask`.
	 */
	private void init() {
		Bundle b = getArguments();
		if (b != null) {
			startTimeInSec = b.getLong(FgTimelineCore.Key_BeginTime);
			endTimeInSec = b.getLong(FgTimelineCore.Key_EndTime);
			displayMode = b.getInt(FgTimelineCore.Key_DisplayMode);
			spaceId = b.getString("spaceid");
		} else {
			// Without arguments, the range runs from this month's begin to next month's begin, and
			// the display mode is -1.
			startTimeInSec = MyData.getMonthBeginInSec();
			endTimeInSec = MyData.getNextMonthBeginInSecFromSec(startTimeInSec);
			displayMode = -1;
			spaceId = DUserInfo.getInstance().getCurSpaceId();
		}

		userId=DUserInfo.getInstance().getUserIdAsStr();

		headLoader = (FrameLayout) getView().findViewById(
				R.id.timeline_head_loader);

		RelativeLayout.LayoutParams headLoaderLP = (RelativeLayout.LayoutParams) headLoader
				.getLayoutParams();
		// Both loaders start at zero height, so they are hidden until the touch listener changes
		// them.
		headLoaderLP.height = 0;
		headLoader.requestLayout();

		footLoader = (FrameLayout) getView().findViewById(
				R.id.timeline_foot_loader);
		RelativeLayout.LayoutParams footLoaderLP = (RelativeLayout.LayoutParams) footLoader
				.getLayoutParams();
		footLoaderLP.height = 0;
		footLoader.requestLayout();

		list = (TimeLineListView) getView().findViewById(R.id.fg_timeline_list);

		adapter = new AdapterTimeline(getActivity(), R.layout.ez_at_timeline,
				listData, onListItemClick);
		adapter.setOnTbtClickListener(onItemTbtClick);
		adapter.showAdd(true);
		adapter.setAddClickListener(onItemAddClick);
		list.setAdapter(adapter);
		
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout)getView().findViewById(R.id.emptyview), null,getString(R.string.loading)));

		// The touch listener receives the loaders, the pull and swipe callbacks and the first-item
		// callback before the list starts forwarding touches to it.
		listTouchListener = new TimeLineTouchListener(list);

		listTouchListener.setFootLoader(footLoader);
		listTouchListener.setHeadLoader(headLoader);
		listTouchListener.setPullListener(pullListener);
		listTouchListener.setSwipeListener(swipeListener);
		listTouchListener.setFirstTimeChangeListener(firstItemChangeListener);
		listTouchListener.setDis(getActivity());

		list.setMytouchListener(listTouchListener);
		
		
		String teamId = DUserInfo.getInstance().getCurSpaceId();
		// The query is built with the current space id from `DUserInfo`, while the arguments'
		// `spaceId` is what gets passed to each query. The overridden callback is the only place
		// where `dataLoaded` and `isDataPrepared` are set.
		mTask = new MTask(teamId) {
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList,
					int searchID) {
				super.receSelectResult(rsList, searchID);
				dataLoaded=rsList;
				
				isDataPrepared = true;
				tryToUpdateUI();
			}
		};
	}

	/**
	 * The view's tag must be a row map with `day_time` in seconds; any parse or cast failure is
	 * swallowed and nothing opens.
	 */
	private View.OnClickListener onItemAddClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				@SuppressWarnings("unchecked")
				Map<String,String>tag=(Map<String,String>) v.getTag();
				if(tag!=null&&tag.containsKey("day_time")){
					long dateTime=Long.parseLong(tag.get("day_time"));
					Intent intent=new Intent();
					intent.setClass(getActivity(), EzAcTask.class);
					
					Bundle bundle=new Bundle();
					// for other days, default the start time to 9:00
					if(!MyData.isTodayInSec(dateTime)){
						// 32400 is 9 × 3600 seconds; for today no start time is passed, so
						// `EzAcTask` uses its own default.
						bundle.putString("start_at", ""+(dateTime+32400));
					}
					intent.putExtras(bundle);
					
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);

				}
			}catch(Exception e){
			}
		}
	};
	
	private View.OnClickListener onItemTbtClick = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			Map<String, String> tag = (Map<String, String>) v.getTag();
			if (tag != null && tag.containsKey("uid")) {
				// By the time `onClick` runs the toggle has already flipped, so `isChecked` is the
				// new state, stored as "1" or "0" before the map goes to `CheckHelper`.
				ToggleButton tbt = (ToggleButton) v;
				tag.put("check_status", ""
						+ (tbt.isChecked() ? 1 : 0));
				CheckHelper.toggleCheck(spaceId,
						DUserInfo.getInstance().getUserIdAsStr(),
						tag, true);
			}
		}
	};

	private View.OnClickListener onListItemClick = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			// Only rows carrying a `uid` are tasks; their ids and times are handed to `EzAcTask`
			// as strings.
			Map<String, String> tag = (Map<String, String>) v.getTag();
			if (tag != null && tag.containsKey("uid")) {
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("uid", tag.get("uid"));
				bundle.putString("schedule_id", tag.get("schedule_id"));
				bundle.putString("start_at", tag.get("start_at"));
				bundle.putString("end_at", tag.get("end_at"));
				intent.putExtras(bundle);
				intent.setClass(getActivity(), EzAcTask.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
			}
		}
	};

	private FirstItemTimeChangedListener firstItemChangeListener = new FirstItemTimeChangedListener() {
		@Override
		public void onTimeChange(Map<String, String> itemInfo) {
			curPositionTag=itemInfo;
		}
	};

	private ListPullListener pullListener = new ListPullListener() {
		@Override
		public void onStartRefresh(float disY) {
			// The float distance is truncated to an int before it reaches the parent fragment.
			passPullToParent((int)disY);
		}

		@Override
		public void onShowPullTip(float disY) {
			// A positive distance is a downward pull at the head, which loads earlier items; zero
			// or a negative distance updates the foot tip for later items.
			if (disY > 0) {
				listTouchListener
						.setHeadLoadingTip(getString(R.string.tip_timeline_pull_load_previous));
			} else {
				listTouchListener
						.setFootLoadingTip(getString(R.string.tip_timeline_pull_load_futrue));
			}
		}

		@Override
		public void onRefreshTrigger(float disY) {
			if (disY > 0) {
				listTouchListener
						.setHeadLoadingTip(getString(R.string.tip_timeline_release_load_previous));
			} else {
				listTouchListener
						.setFootLoadingTip(getString(R.string.tip_timeline_release_load_futrue));
			}
		}

		@Override
		public void onPrepare(float disY) {
			if (disY > 0) {
				listTouchListener
						.setHeadLoadingTip(getString(R.string.tip_timeline_loading_prepare));
			} else {
				listTouchListener
						.setFootLoadingTip(getString(R.string.tip_timeline_loading_prepare));
			}
		}

		@Override
		public void onFinished(float disY) {
		}

		@Override
		public void onCancel(float disY) {
		}
	};

	private ListSwipeListener swipeListener = new ListSwipeListener() {
		@Override
		public void onPrepare(float disX) {
		}

		@Override
		public void onShowSwipeTip(float disX) {
		}

		@Override
		public void onStartAction(float disX, int position) {
			toggleCheck(disX, position);
		}

		@Override
		public void onSwipeTrigger(float disX) {
		}

		@Override
		public void onFinished(float disX) {
			// Redraws after a swipe so the `check_status` written by `toggleCheck` becomes
			// visible.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onCancel(float disX) {
		}

		@Override
		public void onDismiss(int pos) {
		}
	};

	/**
	 * An out-of-range position is ignored. A stored status of 1 becomes 0, and any other number
	 * becomes 1. A missing or unparsable status is decided by direction: for example, `disX` = -40
	 * gives 0, and `disX` = 30 gives 1.
	 */
	private void toggleCheck(float disX, int position) {
		if (position >= 0 && position < listData.size()) {
			Map<String, String> item = listData.get(position);
			int status = -1;
			if (item.containsKey("check_status")) {
				try {
					status = Integer.parseInt(item.get("check_status"));
				} catch (Exception e) {
				}
			}
			// unknown status: swipe direction decides
			if (status == -1) {
				if (disX < 0) {
					status = 0;
				} else {
					status = 1;
				}
			} else if (status == 1) {
				status = 0;
			} else {
				status = 1;
			}
			item.put("check_status", "" + status);
			CheckHelper.toggleCheck(spaceId,
					DUserInfo.getInstance().getUserIdAsStr(),
					item, true);
		}
	}

	/**
	 * Prefers a day header's `day_time` over a task's `start_at`; an empty list, or a row with
	 * neither key, yields today's begin in seconds.
	 */
	private long getListFirstTimeInSec() {
		long timeInSec = MyData.getDayBeginInSec();
		if (listData.size() > 0) {
			Map<String, String> item = listData.get(0);
			if (item.containsKey("day_time")) {
				timeInSec = Long.parseLong(item
						.get("day_time"));
			} else if (item.containsKey("start_at")) {
				timeInSec = Long.parseLong(item
						.get("start_at"));
			}
		}
		return timeInSec;
	}

	/**
	 * Same rule as `getListFirstTimeInSec`, applied to the last row.
	 */
	private long getListLastTimeInSec() {
		long timeInSec = MyData.getDayBeginInSec();
		if (listData.size() > 0) {
			Map<String, String> item = listData.get(listData.size() - 1);
			if (item.containsKey("day_time")) {
				timeInSec = Long.parseLong(item
						.get("day_time"));
			} else if (item.containsKey("start_at")) {
				timeInSec = Long.parseLong(item
						.get("start_at"));
			}
		}
		return timeInSec;
	}

	private void passPullToParent(int dis){
		// Range changes are handled by the parent only when it is an `FgTaskTimeline`; under any
		// other parent, pulls have no effect.
		if (getParentFragment() != null
				&& getParentFragment() instanceof FgTaskTimeline) {
			FgTaskTimeline parent = (FgTaskTimeline) getParentFragment();
			parent.changeLineCoreByPull(dis);
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast for the registered sync action triggers a reload with the current
			// range and display mode.
			updateData();
		}

	};
}
