/*
 * Shows one space member's schedule timeline, with a header of the member's avatar, nickname and
 * today's totals. The member id comes from the launching intent's "user_id" extra, and the space
 * id comes from the current user info. On each resume and each down-sync broadcast, the screen
 * asks the MUser model for the member's profile and the MTaskUserMap model for the member's tasks.
 * Their overridden callbacks fill the header, refill the shared listData, redraw the adapter and
 * recount today's totals on a background task. Row swipes and toggle taps flip an item's
 * check_status and pass it to CheckHelper; row taps and the add buttons open EzAcTask.
 */
package net.renretix.fdtodolist.space;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTaskUserMap;
import cn.fenvefen.xsqlite.model.MUser;
import cn.fenvefen.xsqlite.util.MyData;

import com.android.volley.toolbox.NetworkImageViewRound;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.listener.ListSwipeListener;
import net.renretix.fdtodolist.task.EzAcTask;
import net.renretix.fdtodolist.timeline.AdapterTimeline;
import net.renretix.fdtodolist.timeline.FirstItemTimeChangedListener;
import net.renretix.fdtodolist.timeline.TimeLineListView;
import net.renretix.fdtodolist.timeline.TimeLineTouchListener;
import net.renretix.fdtodolist.util.CheckHelper;
import net.renretix.fdtodolist.util.TimeLineLocateHelper;
import net.renretix.fdtodolist.widget.CWEmptyView;

// 显示用户当天的日程安排
// 开始为当天的时间线
public class AcMemberDetail extends SwipeBackActivity {

	private Context mContext;
	/**
	 * This is the adapter's backing list. It is cleared and refilled in place so the adapter keeps
	 * the same instance. updateTaskFinishStatus copies it for its background count.
	 */
	private final ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
	private TimeLineListView list;
	private AdapterTimeline adapter;
	private String spaceId;
	/**
	 * Stays null when the intent carries no "user_id" extra, and is passed unchanged to both
	 * queries and to EzAcTask.
	 */
	private String userId;
	private FrameLayout headLoader;
	private FrameLayout footLoader;
	private RelativeLayout footGap;
	private MUser mUser;
	private Map<String, String> userInfo = null;
	private MTaskUserMap mTaskUserMap;
	/**
	 * Created on first use by the background count and then reused. It holds "today_task_num" and
	 * "today_finished_task_num" as decimal strings for onPostExecute to show.
	 */
	private Map<String, String> taskFinishStatus = null;
	private TimeLineTouchListener listTouchListener;
	/**
	 * Top-of-list item as last reported by the touch listener, and null until the first report.
	 * receSelectResult passes it with the day start to TimeLineLocateHelper when the list is
	 * refilled.
	 */
	private Map<String, String> curPositionTag = null;

	/**
	 * Set only in onResume. If onResume never ran, this is still null in onDestroy, and the
	 * resulting exception is swallowed there.
	 */
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Enables swipe-back from the left edge only. The extras are optional, so a missing bundle or
	 * key just leaves userId null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_member_detail);
		getSwipeBackLayout().setEdgeTrackingEnabled(
				SwipeBackLayout.EDGE_LEFT);
		mContext = this;
		spaceId = DUserInfo.getInstance().getCurSpaceId();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("user_id")) {
				userId = b.getString("user_id");
			}
		}
		
		// Must come after spaceId is read, because initUI builds MTaskUserMap with it.
		initUI();
	}

	/**
	 * Re-registers the receiver and reloads both the header and the list on every resume, so
	 * returning from EzAcTask shows the current data.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.renretix.fdtodolist.down_sync_new_data");
		// onPause does not unregister, so unregistering first keeps repeated resumes from
		// registering the same receiver twice.
		mLocalBroadcastManager.unregisterReceiver(receiver);
		mLocalBroadcastManager.registerReceiver(receiver, filter);

		// update info of entity
		updateUserInfo();

		// update list
		updateTaskList();

		// This page start pairs with the page end of the same name in onPause.
		MobclickAgent.onPageStart("TasksMemberView"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TasksMemberView");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			mLocalBroadcastManager.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Listener for the buttons of the combined empty view built by buildEmptyView. lbt_op2 opens
	 * EzAcTask with the member's id under "member_id", the same as the add button.
	 */
	private OnClickListener onEmptyViewOpClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.lbt_op1) {
				
			} else if (v.getId() == R.id.lbt_op2) {
				// 新建协作行为
				Intent addIntent = new Intent();
				Bundle addB = new Bundle();
				addB.putString("member_id", userId);
				addIntent.putExtras(addB);
				addIntent.setClass(AcMemberDetail.this, EzAcTask.class);
				startActivity(addIntent);
				overridePendingTransition(R.anim.right_in, R.anim.stay);
			}
		}
	};

	/**
	 * Back closes with the slide-out animation. Add opens EzAcTask for a new schedule with only
	 * "member_id" set.
	 */
	private OnClickListener onButtonClick = new OnClickListener() {
		// 既可以是title的返回按钮，也可以是底部按钮
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				overridePendingTransition(R.anim.stay, R.anim.right_out);
				break;
			case R.id.add:
				// 新建空白日程
				Intent addIntent = new Intent();
				Bundle addB = new Bundle();
				addB.putString("member_id", userId);
				addIntent.putExtras(addB);
				addIntent.setClass(AcMemberDetail.this, EzAcTask.class);
				startActivity(addIntent);
				overridePendingTransition(R.anim.right_in, R.anim.stay);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each row view carries its item map as its tag, and only items with a "uid" react. Unlike
	 * add, this passes uid, schedule_id, start_at and end_at to EzAcTask.
	 */
	private OnClickListener onListItemClick = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			Map<String, String> tag = (Map<String, String>) v.getTag();
			if (tag != null && tag.containsKey("uid")) {
				// 切换到查看日程的页面
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putString("uid", tag.get("uid"));
				b.putString("schedule_id", tag.get("schedule_id"));
				b.putString("start_at", tag.get("start_at"));
				b.putString("end_at", tag.get("end_at"));
				i.putExtras(b);
				i.setClass(AcMemberDetail.this, EzAcTask.class);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.stay);
			}
		}
	};

	/**
	 * Writes the toggle's new checked state into the row's map as "1" or "0" before calling
	 * CheckHelper. The checker id passed is the signed-in user's id from DUserInfo, not the userId
	 * being viewed.
	 */
	private OnClickListener onItemTbtClick = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			Map<String, String> tag = (Map<String, String>) v.getTag();
			if (tag != null && tag.containsKey("uid")) {
				// toggle the status, check if it's done
				ToggleButton tbt = (ToggleButton) v;
				tag.put("check_status", "" + (tbt.isChecked() ? 1 : 0));
				CheckHelper.toggleCheck(spaceId, DUserInfo.getInstance()
						.getUserIdAsStr(), tag, true);
			}
		}
	};

	private FirstItemTimeChangedListener firstItemChangeListener = new FirstItemTimeChangedListener() {
		@Override
		public void onTimeChange(final Map<String, String> itemInfo) {
			curPositionTag = itemInfo;
		}
	};

	/**
	 * Only the start and the end of a row swipe act. onStartAction flips the row's check state
	 * through toggleCheck, and onFinished redraws the rows and recounts today's totals.
	 */
	private ListSwipeListener swipeListener = new ListSwipeListener() {

		@Override
		public void onSwipeTrigger(final float disX) {
		}

		@Override
		public void onShowSwipeTip(final float disX) {
		}

		@Override
		public void onStartAction(final float disX, final int position) {
			toggleCheck(disX, position);
		}

		@Override
		public void onPrepare(final float disX) {
		}

		@Override
		public void onFinished(final float disX) {
			adapter.notifyDataSetChanged();
			updateTaskFinishStatus();
		}

		@Override
		public void onDismiss(final int position) {
		}

		@Override
		public void onCancel(final float disX) {
		}
	};

	/**
	 * Runs on the down-sync broadcast and reloads the same way onResume does.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			updateUserInfo();
			updateTaskList();
		}
	};

	/**
	 * Builds the views, adapter, touch handling and both data models. The models' callbacks are
	 * the only places that refill listData and fill the header.
	 */
	private void initUI() {
		// Initialize top and bottom bar
		ImageButton ibtBack = (ImageButton) this.findViewById(R.id.back);
		ibtBack.setOnClickListener(onButtonClick);
		ImageButton ibtAdd = (ImageButton) this.findViewById(R.id.add);
		ibtAdd.setOnClickListener(onButtonClick);

		// Initialize head and foot loading tips
		RelativeLayout head = (RelativeLayout) this.getLayoutInflater().inflate(
				R.layout.ez_it_timeline_load_header, null);
		headLoader = (FrameLayout) head.findViewById(R.id.timeline_loading_c);
		RelativeLayout.LayoutParams headLoaderLP = (RelativeLayout.LayoutParams) headLoader
				.getLayoutParams();
		// The header loader starts collapsed at height 0.
		headLoaderLP.height = 0;
		headLoader.requestLayout();

		RelativeLayout foot = (RelativeLayout) this.getLayoutInflater().inflate(
				R.layout.ez_it_timeline_load_footer, null);
		footLoader = (FrameLayout) foot.findViewById(R.id.timeline_footloading_c);
		footGap = (RelativeLayout) foot.findViewById(R.id.timeline_footloadinggap);
		RelativeLayout.LayoutParams gapLP = (RelativeLayout.LayoutParams) footGap
				.getLayoutParams();
		// The footer gap and footer loader also start collapsed at height 0.
		gapLP.height = 0;
		footGap.requestLayout();
		RelativeLayout.LayoutParams footLoaderLP = (RelativeLayout.LayoutParams) footLoader
				.getLayoutParams();
		footLoaderLP.height = 0;
		footLoader.requestLayout();

		// Initialize the view
		list = (TimeLineListView) findViewById(R.id.ac_member_detail_list);
		adapter = new AdapterTimeline(this, R.layout.ez_at_timeline, listData,
				onListItemClick);
		adapter.setOnTbtClickListener(onItemTbtClick);
		list.setAdapter(adapter);
		// Until the first query returns, the empty view shows only the loading text.
		// buildEmptyView replaces it when a result comes back empty.
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView(
				(LinearLayout) findViewById(R.id.emptyview), null, getString(R.string.loading)));

		listTouchListener = new TimeLineTouchListener(list);
		// Pull-to-load is off, so the touch listener only handles row swipes and first-item
		// reporting.
		listTouchListener.setPullMode(TimeLineListView.PULL_MODE_NONE);
		listTouchListener.setSwipeListener(swipeListener);
		listTouchListener.setDis(mContext);
		listTouchListener
				.setFirstTimeChangeListener(firstItemChangeListener);
		list.setMytouchListener(listTouchListener);

		// initialize task user map model
		mTaskUserMap = new MTaskUserMap(spaceId) {
			@Override
			public void receSelectResult(
					final ArrayList<Map<String, String>> rsList,
					final int searchID) {
				super.receSelectResult(rsList, searchID);
				listData.clear();
				if (rsList != null) {
					// addAll and the item loop both append the rows in result order.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						listData.addAll(rsList);
					} else {
						// Compatibility code
						for (Map<String, String> item : rsList) {
							listData.add(item);
						}
					}
					TimeLineLocateHelper.scrollListToTargetIndex(list, listData,
							MyData.getDayBeginInSec(), curPositionTag);
				}
				// Null and empty results both switch to the empty view that has an add action.
				if (rsList == null || rsList.size() == 0) {
					buildEmptyView();
				}
				adapter.notifyDataSetChanged();
				updateTaskFinishStatus();
			}
		};

		// initialize user model
		mUser = new MUser() {
			@Override
			public void receFindResult(final Map<String, String> rsMap,
					final int searchID) {
				super.receFindResult(rsMap, searchID);

				if (rsMap != null) {
					NetworkImageViewRound avatar = (NetworkImageViewRound) findViewById(R.id.entity_avatar);
					avatar.setImageUrl(rsMap.get("avatar"), ImageCacheManager
							.getInstance().getImageLoader());
					TextView tvName = (TextView) findViewById(R.id.entity_tv_name);
					tvName.setText(rsMap.get("nickname"));
				} else {
					// 网络数据异常，可能部分数据缺失
					Toast.makeText(mContext,
							R.string.error_data_missing_please_sync,
							Toast.LENGTH_LONG).show();
					aniFinish();
				}
			}
		};

	}

	/**
	 * Replaces the loading empty view with the main and sub tips and an add button wired to
	 * onEmptyViewOpClickListener.
	 */
	private void buildEmptyView() {
		list.setEmptyView(CWEmptyView.buildCombinedEmptyView(
				(LinearLayout) findViewById(R.id.emptyview),
				R.string.tip_member_timeline_empty_main,
				R.string.tip_member_timeline_empty_sub, -1, -1,
				R.drawable.icon_add_gray,
				R.string.tip_member_timeline_empty_op_add,
				onEmptyViewOpClickListener));
	}
	
	/**
	 * Looks up the member by user_id; the answer arrives in mUser's receFindResult.
	 */
	private void updateUserInfo() {
		Condition c = new Condition();
		c.rawAdd("user_id", userId);
		mUser.find(c, true);
	}

	/**
	 * The answer arrives in mTaskUserMap's receSelectResult.
	 */
	private void updateTaskList() {
		mTaskUserMap.selectTaskListInUser(spaceId, userId, 0, true);
	}

	/**
	 * Copies listData first, so the background loop does not read the list while the UI thread
	 * refills it. The total counts items whose start_at falls on today. The finished count comes
	 * from schedule_check rows for this space and member with status '1' and start_at in [day
	 * start, next day start). For example, five of today's rows with two checked shows 5 and 2.
	 */
	private void updateTaskFinishStatus() {
		// sending a async task in case of a long time query
		final ArrayList<Map<String, String>> snapshot = new ArrayList<Map<String, String>>(listData);
		AsyncTask<Integer, Integer, Map<String, String>> asyncTask = new AsyncTask<Integer, Integer, Map<String, String>>() {

			@Override
			protected Map<String, String> doInBackground(final Integer... params) {
				int todayTaskNum = 0, todayFinishedNum = 0;

				// 首先计算总的事务数
				for (int i = 0; i < snapshot.size(); i++) {
					Map<String, String> item = snapshot.get(i);
					// Items without start_at are not counted. start_at is in seconds, so it is
					// multiplied by 1000 for MyData.isToday.
					if (item.containsKey("start_at")) {
						long timeInSec = Long
								.parseLong(item.get("start_at"));
						if (MyData.isToday(timeInSec * 1000)) {
							++todayTaskNum;
						}
					}
				}

				// 计算已经完成的事务数
				long todayBeginInSec = MyData.getDayBeginInMil() / 1000;
				long todayEndInSec = MyData.getNextDay0C() / 1000;
				StringBuilder sql = new StringBuilder(
						"select uid from schedule_check where team_id=?");
				sql.append(" and user_id=?");
				sql.append(" and status='1' and start_at>='");
				sql.append(todayBeginInSec);
				sql.append("' and start_at<'");
				sql.append(todayEndInSec);
				sql.append("'");
				Cursor corCheck = null;
				try {
					// The space and member ids are bound as parameters, while the day bounds are
					// written into the SQL as quoted literals.
					corCheck = GroupDB.getInstance().rawQuery(sql.toString(),
							new String[] { String.valueOf(spaceId),
									String.valueOf(userId) });
					if (corCheck != null) {
						todayFinishedNum = corCheck.getCount();
					}
				} finally {
					if (corCheck != null) {
						corCheck.close();
						corCheck = null;
					}
				}
				if (taskFinishStatus == null) {
					taskFinishStatus = new HashMap<String, String>();
				}
				taskFinishStatus.put("today_finished_task_num", ""
						+ todayFinishedNum);
				taskFinishStatus.put("today_task_num", "" + todayTaskNum);
				return null;
			}

			// Runs on the UI thread after the counts are stored, and reads them from
			// taskFinishStatus rather than from the result.
			@Override
			protected void onPostExecute(final Map<String, String> result) {
				super.onPostExecute(result);
				TextView tvTodayTotal = (TextView) findViewById(R.id.entity_tv_today_total);
				tvTodayTotal.setText(taskFinishStatus.get("today_task_num"));
				TextView tvTodayFinished = (TextView) findViewById(R.id.entity_tv_today_finished);
				tvTodayFinished.setText(taskFinishStatus
						.get("today_finished_task_num"));
			}

		};
		asyncTask.execute(0);
	}
	
	/**
	 * Positions outside listData are ignored. A stored 1 becomes 0 and any other number becomes 1.
	 * A missing, unparsable or -1 status falls back to the swipe direction: left (disX < 0) gives
	 * 0 and right gives 1. For example, no status with disX = -40 writes "0".
	 */
	private void toggleCheck(final float disX, final int position) {
		// disX means the horizontal distance, X>0,right;X<0,left
		if (position >= 0 && position < listData.size()) {
			Map<String, String> item = listData.get(position);
			int status = -1;
			if (item.containsKey("check_status")) {
				try {
					status = Integer.parseInt(item.get("check_status"));
				} catch (Exception e) {
				}
			}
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

			// toggle check
			item.put("check_status", "" + status);
			// Uses the signed-in user as checker, as the toggle button does. The row is redrawn
			// later, in the swipe's onFinished.
			CheckHelper.toggleCheck(spaceId, DUserInfo.getInstance()
					.getUserIdAsStr(), item, true);
		}
	}

	/**
	 * Only the first back event of a press is handled, giving the same slide-out exit as the back
	 * button. Repeated events and other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			aniFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The transition override comes right after finish() so the closing screen uses the stay and
	 * right_out animations.
	 */
	private void aniFinish() {
		this.finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
}
