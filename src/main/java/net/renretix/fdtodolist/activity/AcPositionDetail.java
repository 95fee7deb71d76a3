/*
 * Shows one saved position: it reads the position uid from the launching intent and loads the
 * record through an MPosition subclass. The find callback draws a static Baidu map with a marker
 * and title, then asks for the tasks at that position, and the select callback refills the
 * timeline list in place. Each resume registers for a local sync broadcast and reloads, and each
 * pause unregisters. List taps, the add button and the empty-view add action open the task editor.
 * Swipes and toggle buttons flip a task's check status, and the empty-view delete action leads to
 * a confirmation dialog that removes the position.
 */
package net.renretix.fdtodolist.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MPosition;
import cn.fenvefen.xsqlite.util.MyData;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.common.fg.FgDialogSimple;
import net.renretix.fdtodolist.listener.ListSwipeListener;
import net.renretix.fdtodolist.task.EzAcTask;
import net.renretix.fdtodolist.timeline.AdapterTimeline;
import net.renretix.fdtodolist.timeline.FirstItemTimeChangedListener;
import net.renretix.fdtodolist.timeline.TimeLineListView;
import net.renretix.fdtodolist.timeline.TimeLineTouchListener;
import net.renretix.fdtodolist.util.CheckHelper;
import net.renretix.fdtodolist.util.TimeLineLocateHelper;
import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * Implements the simple-dialog listener so the delete confirmation opened from the empty view
 * reports back here.
 */
public class AcPositionDetail extends SwipeBackActivity implements  FgDialogSimple.FgDialogSimpleListener{
	private String spaceId;//用户当前所在的团队
	private Context mContext;
	private RelativeLayout footGap;
	private FrameLayout footLoader;
	private FrameLayout headLoader;
	private LocalBroadcastManager mLocalBroadcastManager;
	private MPosition mPosition;
	
	/**
	 * The adapter is built over this same list instance, so results are copied into it in place
	 * rather than by replacing the reference.
	 */
	private final ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
	private TimeLineListView list;
	private TimeLineTouchListener listTouchListener;
	private AdapterTimeline adapter;
	/**
	 * Comes from the "uid" extra; if it is null or empty, the activity finishes before initUI
	 * runs.
	 */
	private String positionId = null;
	/**
	 * Stays null until the first find result arrives; the map, title, empty view and big-map
	 * button all read fields from it.
	 */
	private Map<String, String> positionInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_position_detail);
		// track swipe-back from the left edge
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mContext = this;
		
		spaceId = DUserInfo.getInstance().getCurSpaceId();
		Bundle b = this.getIntent().getExtras();
        if (b != null && b.containsKey("uid")) {
            positionId = b.getString("uid");
        }
        // Returning here leaves mPosition, list and adapter null; updateData checks positionId
        // first, so the later onResume call does not reach them.
        if(TextUtils.isEmpty(positionId)){
        	Toast.makeText(this, R.string.error_data_missing_please_sync, Toast.LENGTH_LONG).show();
        	aniFinish();
        	return;
        }
        initUI();
	}
	
	@Override
    protected void onDestroy() {
		// mapView is null until the first find result has been drawn, and the receiver was already
		// unregistered in onPause; the empty catches absorb both cases.
		try{
			mapView.onDestroy();
			mapView = null;
		}catch(Exception e){}
		try{
			mLocalBroadcastManager.unregisterReceiver(receiver);
		}catch(Exception e){}
        super.onDestroy();
    }
	
	@Override
	protected void onResume() {
		try{
			mapView.onResume();
		}catch(Exception e){}
		// Registration here is paired with unregistration in onPause, so sync broadcasts only
		// trigger reloads while the screen is in the foreground.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.renretix.fdtodolist.down_sync_new_data");
		mLocalBroadcastManager.registerReceiver(receiver, filter);
		// Reloading on every resume picks up changes made in the task editor or the big map before
		// the user returned.
		updateData();
	    super.onResume();
	    MobclickAgent.onPageStart("TasksPositionView");
	    MobclickAgent.onResume(this);
    }
	
	@Override
    protected void onPause() {
       	try{
    		mapView.onPause();
    	}catch(Exception e){}
		try{
			mLocalBroadcastManager.unregisterReceiver(receiver);
		}catch(Exception e){}
        super.onPause();
        MobclickAgent.onPageEnd("TasksPositionView");
	    MobclickAgent.onPause(this);
    }
	 
	private MapView mapView;
	private BaiduMap mBaiduMap;
	
	private void initUI(){
		// The data flow is find, then receFindResult, which draws the map and calls
		// selectTaskListInPosition, then receSelectResult, which fills the list.
		mPosition = new MPosition(spaceId){
			@Override
			public void receFindResult(Map<String, String> rsMap, int searchID) {
				super.receFindResult(rsMap, searchID);
				positionInfo = rsMap;
				// A null record means the position no longer exists, so the screen shows an error
				// and closes instead of drawing.
				if(positionInfo!=null){
					updateUI();
					mPosition.selectTaskListInPosition(spaceId, DUserInfo.getInstance().getUserIdAsStr(), positionId, 0, true);
				}else{
					Toast.makeText(mContext, R.string.error_data_deleted_please_sync, Toast.LENGTH_LONG).show();
					aniFinish();
				}
			}
			
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList, searchID);
				// The list is cleared even when rsList is null, so a failed query leaves an empty
				// timeline.
				listData.clear();
				if(rsList!=null){
					// Both branches append every row in order.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						listData.addAll(rsList);
					} else {
						for (Map<String, String> item:rsList) {
							listData.add(item);
						}
					}
					// Passes the start of today in seconds and the item last reported by
					// firstItemChangeListener; that item is null on the first load.
					TimeLineLocateHelper.scrollListToTargetIndex(list, listData, MyData.getDayBeginInSec(),curPositionTag);
				}

				// The combined empty view only replaces the initial loading view when the query
				// returned no rows.
				if(rsList==null || rsList.size()==0){
					buildEmptyView();
				}
				adapter.notifyDataSetChanged();
			}
		};
		
		ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
		ibtBack.setOnClickListener(onButtonClick);
		ImageButton ibtAdd = (ImageButton) findViewById(R.id.add);
		ibtAdd.setOnClickListener(onButtonClick);
		ImageButton ibtBig = (ImageButton) findViewById(R.id.position_detail_ibt_big);
		ibtBig.setOnClickListener(onButtonClick);

		RelativeLayout head = (RelativeLayout) this.getLayoutInflater()
				.inflate(R.layout.ez_it_timeline_load_header, null);
		headLoader = (FrameLayout) head
				.findViewById(R.id.timeline_loading_c);
		RelativeLayout.LayoutParams headLoaderLP = (RelativeLayout.LayoutParams) headLoader
				.getLayoutParams();
		// Header and footer loaders start with zero height so they take no space.
		headLoaderLP.height = 0;
		headLoader.requestLayout();

		RelativeLayout foot = (RelativeLayout) this.getLayoutInflater()
				.inflate(R.layout.ez_it_timeline_load_footer, null);
		footLoader = (FrameLayout) foot
				.findViewById(R.id.timeline_footloading_c);
		footGap = (RelativeLayout) foot
				.findViewById(R.id.timeline_footloadinggap);
		RelativeLayout.LayoutParams gapLP = (RelativeLayout.LayoutParams) footGap
				.getLayoutParams();
		gapLP.height = 0;
		footGap.requestLayout();

		RelativeLayout.LayoutParams footLoaderLP = (RelativeLayout.LayoutParams) footLoader
				.getLayoutParams();
		footLoaderLP.height = 0;
		footLoader.requestLayout();

		list = (TimeLineListView) findViewById(R.id.ac_entity_detail_list);
		adapter = new AdapterTimeline(this, R.layout.ez_at_timeline, listData,onListItemClick);
		adapter.setOnTbtClickListener(onItemTbtClick);
		list.setAdapter(adapter);
		// Until the first select result arrives, the empty view shows a loading text.
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout)findViewById(R.id.emptyview), null, getString(R.string.loading)));
		listTouchListener = new TimeLineTouchListener(list);
		// Pull mode none turns off pull-to-load; the touch listener still reports swipes and the
		// first visible item.
		listTouchListener.setPullMode(TimeLineListView.PULL_MODE_NONE);
		listTouchListener.setSwipeListener(swipeListener);
		listTouchListener.setFirstTimeChangeListener(firstItemChangeListener);
		listTouchListener.setDis(mContext);
		list.setMytouchListener(listTouchListener);
	}
	
	/**
	 * Last first-visible item reported while scrolling, reused to position the list after a
	 * reload.
	 */
	private Map<String,String> curPositionTag = null;
	
	private void updateUI(){
		LinearLayout lcMapView = (LinearLayout)findViewById(R.id.position_map);
		Point sp = new Point();
		// Places the map target horizontally centred and one fifth down, for example (200, 60) in
		// a 400 by 300 container.
		sp.set(lcMapView.getWidth() / 2, lcMapView.getHeight() / 5);
		// parseDouble throws if latitude or longitude is missing or not numeric.
		LatLng latLng = new LatLng(Double.parseDouble(positionInfo.get("latitude")), Double.parseDouble(positionInfo.get("longitude")));
		MapStatus ms = new MapStatus.Builder().zoom(16).target(latLng).targetScreen(sp).build();
		BaiduMapOptions bo = new BaiduMapOptions().mapStatus(ms).compassEnabled(false).zoomControlsEnabled(false);
		// Every find result builds a new MapView, so the old one is removed and destroyed and the
		// container keeps only one.
		if(mapView != null){
			lcMapView.removeView(mapView);
			mapView.onDestroy();
		}
		mapView = new MapView(this,bo);
		LinearLayout.LayoutParams mapViewLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lcMapView.addView(mapView, mapViewLP);
		mBaiduMap = mapView.getMap();
	 	UiSettings mUiSettings = mBaiduMap.getUiSettings();
		mBaiduMap.setOnMapLoadedCallback(onMapLoaded);
		// All gestures are off, which makes the small map static; the big button opens
		// AcPositionBigMap for interaction.
		mUiSettings.setZoomGesturesEnabled(false);
		mUiSettings.setScrollGesturesEnabled(false);
		mUiSettings.setRotateGesturesEnabled(false);
	    mUiSettings.setOverlookingGesturesEnabled(false); 
		mUiSettings.setCompassEnabled(false);
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
		OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmap);
		mBaiduMap.addOverlay(option);
		
		TextView tvPositionName = (TextView) findViewById(R.id.title);
		tvPositionName.setText(positionInfo.get("name"));
	}
	
	private FirstItemTimeChangedListener firstItemChangeListener = new FirstItemTimeChangedListener(){
		@Override
		public void onTimeChange(Map<String, String> itemInfo) {
			curPositionTag = itemInfo;
		}
	};
	/**
	 * Only the position's creator gets the delete action; other users get -1 in place of the
	 * delete icon and label. positionInfo is non-null here because the task query is only issued
	 * after a non-null find result.
	 */
	private void buildEmptyView(){
		if(positionInfo.get("user_id").equals(DUserInfo.getInstance().getUserIdAsStr())){
			list.setEmptyView(CWEmptyView.buildCombinedEmptyView((LinearLayout)findViewById(R.id.emptyview),
					R.string.tip_position_timeline_empty_main,R.string.tip_position_timeline_empty_sub,R.drawable.icon_del_gray,
					R.string.tip_position_timeline_empty_op_del,R.drawable.icon_add_gray,R.string.tip_position_timeline_empty_op_add,onEmptyViewOpClickListener));
		}else{
			list.setEmptyView(CWEmptyView.buildCombinedEmptyView((LinearLayout)findViewById(R.id.emptyview),
					R.string.tip_position_timeline_empty_main,R.string.tip_position_timeline_empty_sub,-1,
					-1,R.drawable.icon_add_gray,R.string.tip_position_timeline_empty_op_add,onEmptyViewOpClickListener));
		}
	}
	
	private View.OnClickListener onEmptyViewOpClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Dialog id 0; the buttons are labelled cancel and delete in that order.
			if(v.getId() == R.id.lbt_op1){
				FragmentManager fm = getSupportFragmentManager();
				FgDialogSimple.newInstance(0,  
						getString(R.string.label_position_del_wintitle),
						getString(R.string.tip_position_del_wincontent), 
						getString(R.string.cancel),getString(R.string.delete)).show(fm,"");
			}else if(v.getId() == R.id.lbt_op2){
				Intent addIntent = new Intent();
				Bundle addB = new Bundle();
				addB.putString("position_id", positionId);
				addIntent.putExtras(addB);
				addIntent.setClass(AcPositionDetail.this, EzAcTask.class);
			    AcPositionDetail.this.startActivity(addIntent);
			    AcPositionDetail.this.overridePendingTransition(R.anim.right_in, R.anim.stay);
			}
		}
	};

	/**
	 * Once the map has loaded, the target point is animated down to two thirds of the height, for
	 * example from y 60 to y 200 in a 300-pixel-high container.
	 */
	private BaiduMap.OnMapLoadedCallback onMapLoaded = new BaiduMap.OnMapLoadedCallback(){
		@Override
		public void onMapLoaded() {
			LinearLayout lcMapView = (LinearLayout)findViewById(R.id.position_map);
			Point sp = new Point();
			sp.set(lcMapView.getWidth() / 2, lcMapView.getHeight() * 2/ 3);
			MapStatus mMapStatus = new MapStatus.Builder().targetScreen(sp).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			mBaiduMap.animateMapStatus(mMapStatusUpdate);
		}
	};
	
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					// Same exit animation as aniFinish, called directly.
					AcPositionDetail.this.finish();
					overridePendingTransition(R.anim.stay,R.anim.right_out);
					break;
				case R.id.add:
					Intent addIntent = new Intent();
					Bundle addB = new Bundle();
					addB.putString("position_id", positionId);
					addIntent.putExtras(addB);
					addIntent.setClass(AcPositionDetail.this, EzAcTask.class);
				    AcPositionDetail.this.startActivity(addIntent);
				    AcPositionDetail.this.overridePendingTransition(R.anim.right_in, R.anim.stay);
					break;
				case R.id.position_detail_ibt_big:
					Intent i = new Intent();
					i.setClass(AcPositionDetail.this, AcPositionBigMap.class);
					Bundle b = new Bundle();
					// The big map receives the name and the parsed coordinates, so positionInfo
					// must already be loaded.
					b.putString("name", positionInfo.get("name"));
					b.putDouble("latitude", Double.parseDouble(positionInfo.get("latitude")));
					b.putDouble("longitude", Double.parseDouble(positionInfo.get("longitude")));
					i.putExtras(b);
					AcPositionDetail.this.startActivity(i);
					AcPositionDetail.this.overridePendingTransition(R.anim.right_in, R.anim.stay);
					break;
				default:
					break;
			}
		}
	};
	
	private void updateData() {
		if(!TextUtils.isEmpty(positionId)){
			Condition c = new Condition();
			// Looks the record up by team and uid; the result arrives in receFindResult.
			c.rawAdd("team_id", spaceId).rawAdd("uid",positionId);
			mPosition.find(c, true);
		}
	}
	
	/**
	 * Deletion is done in onNegtiveClick; this callback does nothing.
	 */
	@Override
	public void onPositiveClick(int dialogId) {
	}

	@Override
	public void onNegtiveClick(int dialogId) {
		Condition c = new Condition();
		c.rawAdd("uid", positionId);
		// delete returns the number of rows removed. Only a positive count closes the screen;
		// otherwise an error toast is shown and the screen stays open.
		if(mPosition.delete(c)>0){
			Toast.makeText(mContext, R.string.tip_position_del_success, Toast.LENGTH_SHORT).show();
			aniFinish();
		}else{
			Toast.makeText(mContext, R.string.tip_position_del_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	private View.OnClickListener onListItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The adapter stores each row's map as the view tag. Rows without a uid are ignored.
			Map<String,String> tag = (Map<String,String>)v.getTag();
			if (tag != null && tag.containsKey("uid")) {
				Intent i = new Intent();
				Bundle b = new Bundle();
				// Passes the task uid, schedule id and its time range so the editor opens that
				// occurrence.
				b.putString("uid", tag.get("uid"));
				b.putString("schedule_id", tag.get("schedule_id"));
				b.putString("start_at", tag.get("start_at"));
				b.putString("end_at", tag.get("end_at"));
				i.putExtras(b);
				i.setClass(mContext, EzAcTask.class);
				AcPositionDetail.this.startActivity(i);
				AcPositionDetail.this.overridePendingTransition(R.anim.right_in, R.anim.stay);
			}
		}
	};
	
	private View.OnClickListener onItemTbtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Map<String,String> tag = (Map<String,String>)v.getTag();
			if(tag!=null && tag.containsKey("uid")){
				ToggleButton tbt = (ToggleButton) v;
				// Writes the toggle's new state into the row map as "1" or "0" before handing it
				// to CheckHelper, so the list data matches the button.
				tag.put("check_status", "" + (tbt.isChecked() ? 1 : 0));
				CheckHelper.toggleCheck(spaceId, DUserInfo
						.getInstance().getUserIdAsStr(), tag, true);
				
			}
		}
	};
	
	private ListSwipeListener swipeListener = new ListSwipeListener() {
		@Override
		public void onCancel(float disX) {
		}

		@Override
		public void onDismiss(int position) {
		}

		@Override
		public void onFinished(float disX) {
			// Redraws the list after a swipe so a status changed in toggleCheck shows up.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onPrepare(float disX) {
		}

		@Override
		public void onShowSwipeTip(float disX) {
		}

		@Override
		public void onStartAction(float disX,int pos) {
			toggleCheck(disX,pos);
		}

		@Override
		public void onSwipeTrigger(float disX) {
		}
	};
	
	/**
	 * Ignores positions outside listData. With no readable status (missing key or unparsable, so
	 * -1), a left swipe (x < 0) sets 0 and a right swipe sets 1. A stored "1" becomes 0, and any
	 * other number becomes 1, for example "0" or "2" both become 1.
	 */
	private void toggleCheck(float x,int position) {
		if(position>=0 && position < listData.size()){
			Map<String, String> item = listData.get(position);
			int status = -1;
			if(item.containsKey("check_status")){
				try{
					status = Integer.parseInt(item.get("check_status"));
				}catch(Exception e){}
			}
			if(status==-1){
				if(x<0){
					status=0;
				}else{
					status=1;
				}
			}else{
				if(status==1){
					status=0;
				}else{
					status=1;
				}
			}
			// The new status is written into the shared row map, so the adapter shows it after
			// onFinished calls notifyDataSetChanged.
			item.put("check_status", ""+status);
			CheckHelper.toggleCheck(spaceId, DUserInfo
					.getInstance().getUserIdAsStr(), item, true);
		}
	} 
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A sync broadcast refetches the position and, through the find callback, its task
			// list as well.
			updateData();
		}
	};
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled here, closing with the slide-out animation; repeats
		// and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			aniFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Every exit path uses the same animation pair, keeping this screen in place and sliding the
	 * old one out to the right.
	 */
	private void aniFinish() {
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
}
