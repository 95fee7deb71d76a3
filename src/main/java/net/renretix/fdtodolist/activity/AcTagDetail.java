/*
 * Shows the tasks that carry one named tag in a timeline list and lets the user tick them, add
 * tasks under the tag, or delete the tag. The tag name arrives as the "name" extra, and an empty
 * name closes the screen at once. On each resume, and whenever a local sync broadcast arrives,
 * updateData asks an MTag model to find the tag in the current space. receFindResult then shows
 * the name and requests the tag's task list, and receSelectResult refills the shared listData,
 * restores the scroll position and swaps in an action empty view when there are no tasks. Ticks
 * come from row toggle buttons or swipes and are written through CheckHelper.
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
import cn.fenvefen.xsqlite.model.MTag;
import cn.fenvefen.xsqlite.util.MyData;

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

public class AcTagDetail extends SwipeBackActivity implements FgDialogSimple.FgDialogSimpleListener {
    /**
     * These are the buttons inside the combined empty view. lbt_op1 asks to delete the tag, and
     * lbt_op2 opens the task editor preset with this tag's name.
     */
    private View.OnClickListener onEmptyViewOpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.lbt_op1) {
                FragmentManager fm = getSupportFragmentManager();
                FgDialogSimple.newInstance(0, getString(R.string.label_tag_del_wintitle), getString(R.string.tip_tag_del_wincontent), getString(R.string.cancel), getString(R.string.delete)).show(fm, "");
            }
            else if (v.getId() == R.id.lbt_op2) {
                Intent addIntent = new Intent();
                Bundle addB = new Bundle();
                addB.putString("tag_name", tagName);
                addIntent.putExtras(addB);
                addIntent.setClass(AcTagDetail.this, EzAcTask.class);
                startActivity(addIntent);
                AcTagDetail.this.overridePendingTransition(R.anim.right_in, R.anim.stay);
            }

        }
    };

    /**
     * The header's add button does the same thing as the empty view's lbt_op2.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.add:
                Intent addIntent = new Intent();
                Bundle addB = new Bundle();
                addB.putString("tag_name", tagName);
                addIntent.putExtras(addB);
                addIntent.setClass(AcTagDetail.this, EzAcTask.class);
                startActivity(addIntent);
                AcTagDetail.this.overridePendingTransition(R.anim.right_in, R.anim.stay);
                break;
            case R.id.back:
                aniFinish();
                break;
            }
        }
    };

    /**
     * Each row's view tag is its data map, and rows without "uid" are ignored. Passing uid,
     * schedule_id, start_at and end_at opens that task in the editor, while the add path passes
     * only tag_name.
     */
    private View.OnClickListener onListItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            @SuppressWarnings("unchecked")
            Map<String, String> tag = (Map<String, String>) v.getTag();
            if (tag != null && tag.containsKey("uid")) {
                Intent i = new Intent();
                Bundle b = new Bundle();
                b.putString("uid", tag.get("uid"));
                b.putString("schedule_id", tag.get("schedule_id"));
                b.putString("start_at", tag.get("start_at"));
                b.putString("end_at", tag.get("end_at"));
                i.putExtras(b);
                i.setClass(mContext, EzAcTask.class);
                startActivity(i);
                AcTagDetail.this.overridePendingTransition(R.anim.right_in, R.anim.stay);
            }
        }
    };

    /**
     * The new checked state is written into the row map as "1" or "0" before CheckHelper runs, so
     * the list data and the stored state change together.
     */
    private View.OnClickListener onItemTbtClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            @SuppressWarnings("unchecked")
            Map<String, String> tag = (Map<String, String>) v.getTag();
            if (tag != null && tag.containsKey("uid")) {

                ToggleButton tbt = (ToggleButton) v;
                tag.put("check_status", "" + (tbt.isChecked() ? 1 : 0));

                CheckHelper.toggleCheck(spaceId, DUserInfo.getInstance().getUserIdAsStr(), tag, true);
            }
        }
    };

    /**
     * This keeps the map of the item currently first in view, so a later reload can scroll back to
     * it.
     */
    private FirstItemTimeChangedListener firstItemChangeListener = new FirstItemTimeChangedListener() {

        @Override
        public void onTimeChange(Map<String, String> itemInfo) {
            curPositionTag = itemInfo;
        }
    };

    /**
     * Only the start and finish hooks act. Start toggles the swiped row, and finish redraws the
     * list so the change shows.
     */
    private ListSwipeListener swipeListener = new ListSwipeListener() {

        @Override
        public void onShowSwipeTip(float dis) {
        }

        @Override
        public void onStartAction(float dis, int position) {
            toggleCheck(dis, position);
        }

        @Override
        public void onPrepare(float dis) {
        }

        @Override
        public void onSwipeTrigger(float dis) {

        }

        @Override
        public void onFinished(float dis) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCancel(float dis) {

        }

        @Override
        public void onDismiss(int position) {

        }
    };

    private MTag mTag;
    private String spaceId, tagName;
    /**
     * Holds the row found for tagName. It stays null until the first find result arrives.
     */
    private Map<String, String> tag;
    private FrameLayout headLoader, footLoader;
    private AdapterTimeline adapter;
    private TimeLineListView list;
    private TimeLineTouchListener listTouchListener;
    /**
     * The adapter shares this final list. It is cleared and refilled in place, so the adapter
     * always sees the same list object.
     */
    private final ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
    private RelativeLayout footGap;
    private Context mContext;
    private Map<String, String> curPositionTag = null;
    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_ac_tag_detail);

        SwipeBackLayout swipeBackLayout = getSwipeBackLayout();
        swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT); //设置左面滑动可以滑动关闭

        mContext = this;
        tagName = "";
        spaceId = DUserInfo.getInstance().getCurSpaceId();
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("name")) {
            tagName = b.getString("name");
        }

        // An empty or missing name closes the screen with a sync tip. initUI is skipped in that
        // case, so mTag is never created.
        if (TextUtils.isEmpty(tagName)) {
            Toast.makeText(this, R.string.error_data_missing_please_sync, Toast.LENGTH_LONG).show();
            aniFinish();
        }
        else {
            initUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered once and unregistered only in onDestroy, so sync
        // broadcasts still reload data while the screen is paused.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.renretix.fdtodolist.down_sync_new_data");
        // Unregistering before registering means each resume leaves only one registration of the
        // receiver.
        mLocalBroadcastManager.unregisterReceiver(receiver);
        mLocalBroadcastManager.registerReceiver(receiver, filter);

        // Reloading on every resume makes the list reflect changes made while the screen was
        // hidden.
        updateData();
        MobclickAgent.onPageStart("TasksTagView"); // 统计页面
        MobclickAgent.onResume(this);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TasksTagView");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // mLocalBroadcastManager is set only in onResume. When onCreate finishes early the
            // activity is destroyed without resuming, so it can still be null here, and the catch
            // absorbs that.
            mLocalBroadcastManager.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    private void initUI() {
        // This MTag subclass handles the query results. The flow is updateData calls find, which
        // reports to receFindResult, which calls selectTaskListInTag, which reports to
        // receSelectResult.
        mTag = new MTag(spaceId) {
            @Override
            public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
                super.receSelectResult(rsList, searchID);
                // Clearing first means a null result leaves an empty list instead of stale rows.
                listData.clear();
                if (rsList != null) {
                    // Both branches copy the same items into listData.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        listData.addAll(rsList);
                    }
                    else {
                        for (Map<String, String> item : rsList) {
                            listData.add(item);
                        }
                    }
                    // Passes the start of today in seconds and the last first-visible item, so the
                    // list returns to where the user was reading.
                    TimeLineLocateHelper.scrollListToTargetIndex(list, listData, MyData.getDayBeginInSec(), curPositionTag);
                }
                // When there are no tasks, the loading empty view is replaced with one that offers
                // actions.
                if (rsList == null || rsList.size() == 0) {
                    buildEmptyView();
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void receFindResult(Map<String, String> rsMap, int searchID) {
                super.receFindResult(rsMap, searchID);
                tag = rsMap;
                // A null map means no row matches the team and name. The screen then shows a tip
                // and closes instead of listing tasks.
                if (tag != null) {
                    updateUI();
                    // Tasks are fetched only after the tag is found, using the space id, the
                    // current user id and the tag name.
                    mTag.selectTaskListInTag(spaceId, DUserInfo.getInstance().getUserIdAsStr(), tagName, 0, true);
                }
                else {
                    Toast.makeText(mContext, R.string.error_data_deleted_please_sync, Toast.LENGTH_LONG).show();
                    aniFinish();
                }

            }
        };

        ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
        ibtBack.setOnClickListener(onButtonClick);
        ImageButton ibtAdd = (ImageButton) findViewById(R.id.add);
        ibtAdd.setOnClickListener(onButtonClick);

        // 添加loadview
        RelativeLayout loadRLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.ez_it_timeline_load_header, null);
        headLoader = (FrameLayout) loadRLayout.findViewById(R.id.timeline_loading_c);
        RelativeLayout.LayoutParams headLoaderLP = (RelativeLayout.LayoutParams) headLoader.getLayoutParams();
        // The header and footer loaders and the footer gap start with zero height, so they stay
        // collapsed. Pulling is disabled below.
        headLoaderLP.height = 0;
        headLoader.requestLayout();

        RelativeLayout foot = (RelativeLayout) getLayoutInflater().inflate(R.layout.ez_it_timeline_load_footer, null);
        footLoader = (FrameLayout) foot.findViewById(R.id.timeline_footloading_c);
        footGap = (RelativeLayout) foot.findViewById(R.id.timeline_footloadinggap);
        RelativeLayout.LayoutParams gapLP = (RelativeLayout.LayoutParams) footGap.getLayoutParams();
        gapLP.height = 0;
        footGap.requestLayout();
        RelativeLayout.LayoutParams footLoaderLP = (RelativeLayout.LayoutParams) footLoader.getLayoutParams();
        footLoaderLP.height = 0;
        footLoader.requestLayout();

        list = (TimeLineListView) findViewById(R.id.ac_entity_detail_list);
        adapter = new AdapterTimeline(this, R.layout.ez_at_timeline, listData, onListItemClick);
        adapter.setOnTbtClickListener(onItemTbtClick);
        list.setAdapter(adapter);
        // The loading text is shown until receSelectResult puts in the action view for an empty
        // result.
        list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) findViewById(R.id.emptyview), null, getString(R.string.loading)));

        listTouchListener = new TimeLineTouchListener(list);
        listTouchListener.setPullMode(TimeLineListView.PULL_MODE_NONE);
        listTouchListener.setSwipeListener(swipeListener);
        listTouchListener.setFirstTimeChangeListener(firstItemChangeListener);
        listTouchListener.setDis(mContext);
        list.setMytouchListener(listTouchListener);
    }

    private void updateUI() {
        TextView tvTag = (TextView) findViewById(R.id.entity_tv_name);
        tvTag.setText(tag.get("name"));
    }

    private void buildEmptyView() {
        // Only the tag's owner, when user_id equals the current user, gets the delete option.
        // Others get add only, with -1 meaning no icon or label. tag is non-null here because
        // receSelectResult follows a non-null find result.
        if (tag.get("user_id").equals(DUserInfo.getInstance().getUserIdAsStr()))
            list.setEmptyView(CWEmptyView.buildCombinedEmptyView((LinearLayout) findViewById(R.id.emptyview), R.string.tip_tag_timeline_empty_main, R.string.tip_tag_timeline_empty_sub, R.drawable.icon_del_gray, R.string.tip_tag_timeline_empty_op_del,
                    R.drawable.icon_add_gray, R.string.tip_tag_timeline_empty_op_add, onEmptyViewOpClickListener));
        else
            list.setEmptyView(CWEmptyView.buildCombinedEmptyView((LinearLayout) findViewById(R.id.emptyview), R.string.tip_tag_timeline_empty_main, R.string.tip_tag_timeline_empty_sub, -1, -1,
                    R.drawable.icon_add_gray, R.string.tip_tag_timeline_empty_op_add, onEmptyViewOpClickListener));
    }

    private void updateData() {
        // This guard keeps mTag from being used when onCreate closed early and never created it.
        if (!TextUtils.isEmpty(tagName)) {
            Condition c = new Condition();
            c.rawAdd("team_id", spaceId).rawAdd("name", tagName);
            mTag.find(c, true);
        }
    }

    @Override
    public void onPositiveClick(int id) {

    }

    @Override
    public void onNegtiveClick(int id) {
        // 执行删除标签
        Condition c = new Condition();
        // Rows are matched by tag name alone. A deleted count above 0 counts as success and closes
        // the screen.
        c.rawAdd("name", tagName);

        if (mTag.delete(c) > 0) {
            Toast.makeText(mContext, R.string.tip_tag_del_success, Toast.LENGTH_SHORT).show();
            aniFinish();
        }
        else {
            Toast.makeText(mContext, R.string.tip_tag_del_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 用于滑动checkbox
     * 
     * @param disX
     *        正为滑动向右，否则负为向左滑动
     */
    private void toggleCheck(float disX, int position) {
        // Positions outside listData are ignored.
        if (position >= 0 && position < listData.size()) {
            Map<String, String> item = listData.get(position);
            // Example: if "check_status" is missing or not a number, status is -1, so a left swipe
            // (disX < 0) gives 0 and a right swipe gives 1. A stored 1 becomes 0, and any other
            // stored value becomes 1.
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
                }
                else {
                    status = 1;
                }
            }
            else {
                if (status == 1) {
                    status = 0;
                }
                else {
                    status = 1;
                }
            }
            // The new value is stored back as a string before CheckHelper persists it. The swipe's
            // onFinished then redraws the row.
            item.put("check_status", "" + status);
            CheckHelper.toggleCheck(spaceId, DUserInfo.getInstance().getUserIdAsStr(), item, true);
        }
    }

    /**
     * 添加回退监听动画
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Only the first back press is handled, and returning true consumes the event so the
        // animated aniFinish replaces the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            aniFinish();
            res = true;
        }
        else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    private void aniFinish() {
        finish();
        // Called after finish so this screen leaves with the slide-out-right animation.
        this.overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
