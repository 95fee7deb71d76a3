/*
 * Shows one project's tasks as a timeline list under a summary of total, finished and progress,
 * and lets the user check tasks, add or open tasks, edit the project or delete it. onResume
 * registers a local broadcast receiver and calls updateData, which finds the project row by uid,
 * fills the header, then asks mProject for the task list and the summary. Those results come back
 * through the overridden receSelectResult and receFindResult callbacks, which fill listData and
 * resultInfo. Check changes from swipes or toggle buttons go through CheckHelper, whose finish
 * callback re-requests only the summary. initUI must run before updateData, because the callbacks
 * use list and adapter.
 */
package net.renretix.fdtodolist.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.data.DbBatchOperator;
import cn.fenvefen.xsqlite.model.MProject;
import cn.fenvefen.xsqlite.util.MyData;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.text.DecimalFormat;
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
 * Swipes back from the left edge and receives the button clicks of the delete confirmation dialog.
 */
public class AcProjectDetail extends SwipeBackActivity implements FgDialogSimple.FgDialogSimpleListener {

	/**
	 * Project uid from the "uid" extra; left empty when absent, which makes updateData close the
	 * screen.
	 */
	private String uId;
    /**
     * Read once in onCreate and reused for queries, checks and deletion, where it is parsed as a
     * long.
     */
    private String spaceId;
	private Context mContext;
    private TimeLineListView list;
    private AdapterTimeline adapter;
    private TimeLineTouchListener listTouchListener;
    private FrameLayout headLoader;
    private FrameLayout footLoader;
    private RelativeLayout footGap;
    /**
     * Final list shared by reference with the adapter, so results are copied into it in place
     * rather than replacing it.
     */
    private final ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
    /**
     * Model subclass whose overridden callbacks deliver both the task list and the summary row.
     */
    private MProject mProject;
    /**
     * Last row found by updateData; buildEmptyView reads its user_id, so it is set before any list
     * result is handled.
     */
    private Map<String, String> project;

    private String entityName;
    /**
     * 0 means active and shows the add button; any other value shows the archive icon and hides
     * add.
     */
    private int projectStatus;

    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Summary row from receFindResult; may be null, in which case the summary shows zeros.
     */
    private Map<String, String> resultInfo;

    /**
     * Item info of the first visible timeline item, reported by the touch listener and used to
     * restore the scroll position after a reload.
     */
    private Map<String, String> curPositionTag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_project_detail);

		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mContext = this;

		// Defaults keep updateData's length check and the title setText working when no extras are
		// passed.
		uId = "";
        entityName = "";
        spaceId = DUserInfo.getInstance().getCurSpaceId();

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("uid")) {
				uId = b.getString("uid");
			}
            if (b.containsKey("name")) {
                entityName = b.getString("name");
            }
        }
		
		// Builds mProject, the list and the adapter before onResume triggers the first load.
		initUI();
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and unregistered in onPause, so sync broadcasts refresh the
        // screen only while it is visible.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.renretix.fdtodolist.down_sync_new_data");
        mLocalBroadcastManager.registerReceiver(receiver, filter);

        // Reloads on every resume, so changes made in the task or edit screens show on return.
        updateData();

        MobclickAgent.onPageStart("TasksProjectView");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mLocalBroadcastManager.unregisterReceiver(receiver);

        MobclickAgent.onPageEnd("TasksProjectView");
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

    private void initUI(){
        mProject = new MProject(spaceId){
            @Override
            public void receSelectResult(ArrayList<Map<String, String>> rsList,
                                         int searchID) {
                super.receSelectResult(rsList, searchID);

                // Cleared first so a null or empty result leaves the list empty instead of keeping
                // old rows.
                listData.clear();
                if(rsList != null){
                	// HONEYCOMB and later add the rows with addAll; older versions add them one at
                	// a time.
                	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    	listData.addAll(rsList);
                    }else{
                    	for(Map<String, String> item : rsList){
                			listData.add(item);
                		}
            		}
                    // Gives the helper the start of today in seconds and the last first-visible
                    // item so it can reposition the reloaded list.
                    TimeLineLocateHelper.scrollListToTargetIndex(list, listData,
                            MyData.getDayBeginInSec(), curPositionTag);
                }

                // A null or empty result swaps the loading placeholder for the combined empty view
                // with its operations.
                if(rsList == null || rsList.size() == 0){
                    buildEmptyView();
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void receFindResult(Map<String, String> rsMap, int searchID) {
                super.receFindResult(rsMap, searchID);

                // Kept in a field so updateProjectSummary can read it.
                resultInfo = rsMap;

                updateProjectSummary();
            }
        };
        
        ImageButton ibtEdit = (ImageButton) findViewById(R.id.edit);
		
		ibtEdit.setOnClickListener(onButtonClick);
		ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
        ibtBack.setOnClickListener(onButtonClick);

        ImageButton ibtAdd = (ImageButton) findViewById(R.id.add);

        ibtAdd.setOnClickListener(onButtonClick);

        TextView tvEntity = (TextView) findViewById(R.id.entity_tv_name);
        tvEntity.setText(entityName);

        // The header and footer loaders are inflated and their heights set to zero so they take no
        // space.
        RelativeLayout head = (RelativeLayout)getLayoutInflater().inflate(R.layout.ez_it_timeline_load_header, null);
        headLoader = (FrameLayout)head.findViewById(R.id.timeline_loading_c);
        RelativeLayout.LayoutParams headLoaderLP = (RelativeLayout.LayoutParams) headLoader.getLayoutParams();
        headLoaderLP.height = 0;
        headLoader.requestLayout();

        RelativeLayout foot = (RelativeLayout)getLayoutInflater().inflate(R.layout.ez_it_timeline_load_footer, null);
        footLoader = (FrameLayout) foot.findViewById(R.id.timeline_footloading_c);
        footGap = (RelativeLayout) foot.findViewById(R.id.timeline_footloadinggap);

        RelativeLayout.LayoutParams gapLP = (RelativeLayout.LayoutParams) footGap.getLayoutParams();
        gapLP.height = 0;
        footGap.requestLayout();

        RelativeLayout.LayoutParams footLoaderLP = (RelativeLayout.LayoutParams) footLoader.getLayoutParams();
        footLoaderLP.height = 0;
        footLoader.requestLayout();

        list = (TimeLineListView) findViewById(R.id.ac_project_detail_list);
        // The adapter gets separate listeners for opening an item, its toggle button and the
        // per-day add button.
        adapter = new AdapterTimeline(this, R.layout.ez_at_timeline, listData, onListItemClick);
        adapter.setOnTbtClickListener(onItemTbtClick);
        adapter.showAdd(true);
        adapter.setAddClickListener(onItemAddClick);
        list.setAdapter(adapter);

        // Shows loading text until the first result arrives and buildEmptyView may replace it.
        list.setEmptyView(CWEmptyView.buildSimpleEmptyView(
                (LinearLayout)findViewById(R.id.emptyview),
                null,
                getString(R.string.loading)));

        // Reports swipe actions and changes of the first visible item; pulling is turned off with
        // PULL_MODE_NONE.
        listTouchListener = new TimeLineTouchListener(list);
        listTouchListener.setSwipeListener(swipeListener);
        listTouchListener.setFirstTimeChangeListener(firstItemChangeListener);
        listTouchListener.setPullMode(TimeLineListView.PULL_MODE_NONE);
        listTouchListener.setDis(mContext);
        list.setMytouchListener(listTouchListener);
    }

	private void updateData() {
		// An empty uid means no project to show, so the screen fades out.
		if (uId.length() > 0) {
			MProject pp = new MProject(DUserInfo.getInstance().getCurSpaceId());
			Condition c = new Condition().rawAdd("uid", uId);
			// find returns the row directly; null means the project no longer exists, so a toast
			// is shown and the screen closes.
			project = pp.find(c);

            if (project == null) {
                Toast.makeText(this, R.string.tip_project_hasbeen_deleted, Toast.LENGTH_LONG).show();
                aniVanish();
            } else {
                entityName = project.get("name");
                // parseInt throws if status is missing or not numeric.
                projectStatus = Integer.parseInt(project.get("status"));

                TextView tvEntity = (TextView) findViewById(R.id.entity_tv_name);
                tvEntity.setText(entityName);

                ImageView ivEntityMark = (ImageView) findViewById(R.id.entity_iv_mark);
                ImageButton ibtAdd = (ImageButton) findViewById(R.id.add);

                if (projectStatus == 0) {
                    ivEntityMark.setImageResource(R.drawable.icon_project_active);
                    ibtAdd.setVisibility(View.VISIBLE);
                } else {
                    ivEntityMark.setImageResource(R.drawable.icon_project_archive);
                    ibtAdd.setVisibility(View.GONE);
                }

                ImageButton ibtEdit = (ImageButton) findViewById(R.id.edit);

                // The edit button is shown only to the owner, by comparing the row's user_id with
                // the current user's id string.
                if (project.get("user_id").equals(DUserInfo.getInstance().getUserIdAsStr())) {
                    ibtEdit.setVisibility(View.VISIBLE);
                } else {
                    ibtEdit.setVisibility(View.GONE);
                }

                // Requests the task list, answered in receSelectResult; refreshProjectInfo then
                // requests the summary, answered in receFindResult.
                mProject.selectTaskListInProject(spaceId, DUserInfo.getInstance().getUserIdAsStr(), uId, 0, true);

                refreshProjectInfo();
            }
		} else {
            aniVanish();
		}
	}

    private void refreshProjectInfo() {
        mProject.selectTaskListInfoByProject(spaceId, uId, 0, true);
    }

    /**
     * Parse failures in either field leave both counts at their current values, zero if the first
     * fails.
     */
    private void updateProjectSummary() {
        int totalNum = 0;
        int finalCheck = 0;
        float progress;

        Log.d("ICY", "the result info:" + resultInfo);

        if (resultInfo != null) {
            try {
                totalNum = Integer.parseInt(resultInfo.get("task_num"));
                finalCheck = Integer.parseInt(resultInfo.get("final_check_num"));
            } catch (Exception e) {}
        }

        // Guards the division; with no tasks the finished count and progress both show 0.
        if (totalNum == 0) {
            finalCheck = 0;
            progress = 0;
        } else {
            // Example: task_num 8 and final_check_num 3 give 0.375, which "#.##%" formats as
            // 37.5%; 1 of 3 gives 33.33%.
            progress = (float)finalCheck / totalNum;
        }

        TextView tvTotal = (TextView) findViewById(R.id.entity_tv_alltask);
        TextView tvFinished = (TextView) findViewById(R.id.entity_tv_finished);
        TextView tvProgress = (TextView) findViewById(R.id.entity_tv_progress);

        tvTotal.setText(""+totalNum);
        tvFinished.setText(""+finalCheck);

        tvProgress.setText(new DecimalFormat("#.##%").format(progress));
    }

    private void buildEmptyView(){
        // Owners get both a delete and an add operation; others get only add, with -1 passed for
        // the missing icon and label.
        if(project.get("user_id").equals(DUserInfo.getInstance().getUserIdAsStr())){
            list.setEmptyView(CWEmptyView.buildCombinedEmptyView(
                    (LinearLayout)findViewById(R.id.emptyview),
                    R.string.tip_project_timeline_empty_main,
                    R.string.tip_project_timeline_empty_sub,
                    R.drawable.icon_del_gray,
                    R.string.tip_project_timeline_empty_op_del,
                    R.drawable.icon_add_gray,
                    R.string.tip_project_timeline_empty_op_add,
                    onEmptyViewOpClickListener));
        }else{
            list.setEmptyView(CWEmptyView.buildCombinedEmptyView(
                    (LinearLayout)findViewById(R.id.emptyview),
                    R.string.tip_project_timeline_empty_main,
                    R.string.tip_project_timeline_empty_sub,
                    -1,
                    -1,
                    R.drawable.icon_add_gray,
                    R.string.tip_project_timeline_empty_op_add,
                    onEmptyViewOpClickListener));
        }
    }

    private View.OnClickListener onEmptyViewOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // lbt_op1 opens the delete confirmation as dialog id 0; lbt_op2 opens the task screen
            // with this project preset.
            if (v.getId() == R.id.lbt_op1) {
                FragmentManager fm = getSupportFragmentManager();
                FgDialogSimple.newInstance(
                        0,
                        getString(R.string.label_project_del_wintitle),
                        getString(R.string.tip_project_del_wincontent),
                        getString(R.string.cancel),
                        getString(R.string.delete)).show(fm, "");
            } else if (v.getId() == R.id.lbt_op2) {
                Intent addIntent = new Intent();
                Bundle addB = new Bundle();

                addB.putString("project_id", uId);

                addIntent.putExtras(addB);
                addIntent.setClass(AcProjectDetail.this, EzAcTask.class);
                startActivity(addIntent);
                overridePendingTransition(R.anim.right_in, R.anim.stay);
            }
        }
    };

    /**
     * No action here; deleting runs from onNegtiveClick.
     */
    @Override
    public void onPositiveClick(int dialogId) {

    }

    /**
     * Deletes the project in a batch; on success it toasts and slides the screen out, on failure
     * it only toasts.
     */
    @Override
    public void onNegtiveClick(int dialogId) {
        DbBatchOperator dbBatchOperator = new DbBatchOperator() {
            @Override
            public void receOperateResult(boolean result, int operateId) {
                // Exceptions raised while showing the result are caught and ignored.
                try {
                    if(result){
                        Toast.makeText(mContext, R.string.tip_project_del_success, Toast.LENGTH_SHORT).show();
                        aniFinish();
                    }else{
                        Toast.makeText(mContext, R.string.tip_project_del_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {}
            }
        };

        // Long.parseLong throws NumberFormatException if spaceId is not numeric.
        dbBatchOperator.delProject(Long.parseLong(spaceId), uId, true);
    }

    private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			// back slides out, add opens a new task preset to this project, edit opens
			// AcProjectEdit with the current name and uid.
			switch (v.getId()) {
            case R.id.back:
                finish();
                overridePendingTransition(R.anim.stay, R.anim.right_out);
                break;
            case R.id.add:
            {
                Intent addIntent = new Intent();
                Bundle addB = new Bundle();

                addB.putString("project_id", uId);

                addIntent.putExtras(addB);
                addIntent.setClass(AcProjectDetail.this, EzAcTask.class);
                startActivity(addIntent);
                overridePendingTransition(R.anim.right_in, R.anim.stay);
            }
                break;
			case R.id.edit:
				Intent i = new Intent();
				Bundle b = new Bundle();
				
				b.putString("name", entityName);
				b.putString("uid", uId);
				i.putExtras(b);
				i.setClass(mContext, AcProjectEdit.class);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.stay);
				break;
			default:
				break;
			}
		}
	};

    /**
     * Out-of-range positions are ignored. A missing or unparsable check_status is -1 and takes its
     * new value from the swipe direction: disX of -3 gives 0, disX of 5 gives 1. Otherwise 1
     * becomes 0 and any other value becomes 1.
     */
    private void toggleCheck(float disX, int position){
        if(position >= 0 && position < listData.size()){
            Map<String, String> item = listData.get(position);

            int status = -1;
            if (item.containsKey("check_status")) {
                try {
                    status = Integer.parseInt(item.get("check_status"));
                } catch (Exception e) {}
            }

            // 状态反转
            if (status == -1) {
                if (disX < 0) {
                    status = 0;
                } else {
                    status = 1;
                }
            } else {
                if (status == 1) {
                    status = 0;
                } else {
                    status = 1;
                }
            }

            // Written into the shared map in listData, so the adapter shows the change after
            // onFinished calls notifyDataSetChanged.
            item.put("check_status", ""+status);

            // Stores the change through CheckHelper; checkFinishedListener then refreshes the
            // summary.
            CheckHelper.toggleCheck(spaceId, DUserInfo.getInstance().getUserIdAsStr(), item, true, checkFinishedListener);
        }
    }

    private CheckHelper.CheckFinishedListener checkFinishedListener = new CheckHelper.CheckFinishedListener() {
        @Override
        public void onCheckFinished() {
            // Only the summary is re-requested; the list keeps the in-place status change.
            refreshProjectInfo();
        }
    };

    //list滑动事件监听类对象
    private ListSwipeListener swipeListener =  new ListSwipeListener() {

        @Override
        public void onShowSwipeTip(float disX) {
        }

        @Override
        public void onPrepare(float disX) {
        }

        @Override
        public void onSwipeTrigger(float disX) {
        }

        @Override
        public void onCancel(float disX) {
        }

        @Override
        public void onStartAction(float disX, int position) {
            // The sign of the swipe's distance picks the new status when the item had none.
            toggleCheck(disX, position);
        }

        @Override
        public void onFinished(float disX) {

            // Redraws after the swipe so the new status of the swiped item shows.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onDismiss(int position) {
        }

    };

    private View.OnClickListener onItemTbtClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the item map; views without a map or a uid are ignored.
            Map<String, String> tag = (Map<String, String>) v.getTag();

            if (tag == null || !tag.containsKey("uid")) {
                return;
            }

            ToggleButton tbt = (ToggleButton)v;

            // The new status follows the toggle's checked state after the click: 1 when checked, 0
            // when not.
            tag.put("check_status", ""+(tbt.isChecked() ? 1 : 0));

            CheckHelper.toggleCheck(spaceId, DUserInfo.getInstance().getUserIdAsStr(),
                    tag, true, checkFinishedListener);
        }
    };

    private View.OnClickListener onItemAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a usable day_time tag the task screen opens with no extras, not even
            // project_id.
            Intent i = new Intent();
            i.setClass(mContext, EzAcTask.class);
            try {
                Map<String, String> tag = (Map<String, String>) v.getTag();

                if (tag != null && tag.containsKey("day_time")) {

                    // A parse failure here jumps to the catch before putExtras, so the intent
                    // starts without extras.
                    long dateTime = Long.parseLong(tag.get("day_time"));

                    Bundle b = new Bundle();

                    // 不是今天，设置创建新任务的默认时间为指定日期9点钟整
                    if (!MyData.isTodayInSec(dateTime)) {
                        // Days other than today default the new task to 9:00 of that day: day_time
                        // plus 32400 seconds, so day_time 1000 gives 33400.
                        b.putString("start_at", (9*60*60 + dateTime)+"");
                    }

                    b.putString("project_id", uId);

                    i.putExtras(b);
                }
            } catch (Exception e) {}

            startActivity(i);
            overridePendingTransition(R.anim.right_in, R.anim.stay);
        }
    };

    //在list中的task都点击以后的响应函数
    private View.OnClickListener onListItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views without an item map or a uid are ignored; otherwise the task screen opens for
            // that task and its schedule times.
            Map<String, String> tag = (Map<String, String>) v.getTag();

            if (tag == null || !tag.containsKey("uid")) {
                return;
            }

            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putString("uid",
                    tag.get("uid"));
            b.putString("schedule_id",
                    tag.get("schedule_id"));
            b.putString("start_at",
                    tag.get("start_at"));
            b.putString("end_at",
                    tag.get("end_at"));
            i.putExtras(b);
            i.setClass(mContext, EzAcTask.class);
            startActivity(i);
            overridePendingTransition(R.anim.right_in, R.anim.stay);
        }
    };

    private FirstItemTimeChangedListener firstItemChangeListener = new FirstItemTimeChangedListener() {
        @Override
        public void onTimeChange(Map<String, String> itemInfo) {
            // Stored so the next reload can scroll back to this item.
            curPositionTag = itemInfo;
        }
    };

    /**
     * Any sync broadcast reruns updateData, which reloads the project, list and summary.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 更新数据
            updateData();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, not held repeats; it slides out and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            aniFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes with the slide-right animation used for normal exits.
     */
    private void aniFinish() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

    /**
     * Closes with a fade, used when there is no project to show.
     */
    private void aniVanish() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.fade_out);
    }
}
