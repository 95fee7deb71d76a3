/*
 * Shows the user's tasks in four lists laid out as a two-by-two grid of boards, and can enlarge
 * any one board so that it fills most of the screen. onActivityCreated runs init, which builds the
 * query object, the adapters and the touch listeners. onResume then registers a local broadcast
 * receiver and calls updateData, as does every matching broadcast. The query callback stores its
 * grouped rows in dataLoaded, and tryToUpdateUI copies them into dataR1..dataR4 once no transition
 * animation is running. Pull gestures on any list or board update the shared head and foot loader
 * tips and are passed to a parent FgTaskFD. A swipe dismissal in the enlarged list removes the row
 * and marks the task as checked through CheckHelper.
 */
package net.renretix.fdtodolist.fdlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.listener.ListPullListener;
import net.renretix.fdtodolist.listener.ListSwipeListener;
import net.renretix.fdtodolist.task.EzAcTask;
import net.renretix.fdtodolist.timeline.TimeLineListView;
import net.renretix.fdtodolist.util.CheckHelper;

/**
 * 沉浸视图核心视图
 */
public class FgFDCore extends Fragment {
    /**
     * True from onAnimationStart until onAnimationEnd of this fragment's transition animation;
     * while it is set, tryToUpdateUI holds back a delivered result instead of rebuilding the
     * lists.
     */
    private boolean isAniming = false;
    /**
     * Set only when the query callback has delivered dataLoaded, and cleared again by each
     * updateData and by the rebuild that uses it. The UI is rebuilt only when this is true and no
     * animation runs.
     */
    private boolean isDataPrepared = false;

    /**
     * Lists 1 to 4 go with FD_Rank1 to FD_Rank4, dataR1 to dataR4 and dataLoaded groups 0 to 3;
     * keep these four numberings in step when adding or reordering lists.
     */
    private FDListView list1;
    private FDListView list2;
    private FDListView list3;
    private FDListView list4;

    /**
     * Board listeners only get loaders, the board and the pull listener in init, so the boards
     * pass on pulls but never swipes.
     */
    private FDListBoardTouchListener board1TouchListener;
    private FDListBoardTouchListener board2TouchListener;
    private FDListBoardTouchListener board3TouchListener;
    private FDListBoardTouchListener board4TouchListener;
    /**
     * Created once in init over dataR1..dataR4; updateUI and onDismiss change those lists in place
     * and then call notifyDataSetChanged on the matching adapter.
     */
    private AdapterFDBase list1Adapter;
    private AdapterFDBase list2Adapter;
    private AdapterFDBase list3Adapter;
    private AdapterFDBase list4Adapter;
    /**
     * Row one holds boards 1 and 2 and row two holds boards 3 and 4; boards 1 and 3 always get the
     * same weight in showBig, and so do boards 2 and 4, so the columns stay lined up across both
     * rows.
     */
    private FDListBoard list1Board;
    private FDListBoard list2Board;
    private FDListBoard list3Board;
    private FDListBoard list4Board;
    private MutiTouchBoard fdBoard; //受touchlistener控制,在ontouch中做一些事情..

    private LinearLayout list1Header;
    private LinearLayout list2Header;
    private LinearLayout list3Header;
    private LinearLayout list4Header;

    private LinearLayout row1Container;
    private LinearLayout row2Container;

    /**
     * Filled from DUserInfo in init and used as the query scope in updateData; spaceId is also
     * handed to CheckHelper when a task is checked off.
     */
    private String spaceId;
    private String userId;
    /**
     * Read from the fragment arguments under Key_BeginTime and Key_EndTime, each 0 when absent,
     * and passed as the time range of every query.
     */
    private long beginTime;
    private long endTime;
    /**
     * Anonymous MTask subclass made in init; its receObjectResult override is the only place that
     * sets dataLoaded and isDataPrepared to true.
     */
    private MTask mTask;
    /**
     * Raw grouped result from the query: group 0 fills dataR1, group 1 fills dataR2, and so on.
     * Groups past index 3 are ignored, and a result with fewer than four groups leaves the
     * remaining lists empty.
     */
    private ArrayList<ArrayList> dataLoaded=new ArrayList<>();
    /**
     * These four lists are never reassigned, only cleared and refilled, so the list objects given
     * to the adapters in init stay the ones that change.
     */
    private ArrayList<Map<String,String>> dataR1=new ArrayList<>();
    private ArrayList<Map<String,String>> dataR2=new ArrayList<>();
    private ArrayList<Map<String,String>> dataR3=new ArrayList<>();
    private ArrayList<Map<String,String>> dataR4=new ArrayList<>();


    /**
     * Obtained in onResume; onDestroy wraps the unregister in a try, which also covers a fragment
     * destroyed before onResume ever set this field.
     */
    private LocalBroadcastManager mLocalBroadcastManager;


    //相关参数
    private float pullRefreshPrepareDis;
    /**
     * Pull thresholds in pixels, loaded in init and passed in prepare, show-tip, trigger order to
     * every list listener's setPullDisRule; they match the onPrepare, onShowPullTip and
     * onRefreshTrigger callbacks of pullListener.
     */
    private float pullRefreshShowtipDis;
    private float pullRefreshTriggerDis;
    /**
     * Swipe thresholds in the same prepare, show-tip, trigger order for setSwipeDisRule; they only
     * matter on a list whose swipe mode showBig has set to right.
     */
    private float swipeActionPrepareDis;
    private float swipeActionShowtipDis;
    private float swipeActionTriggerDis;
    /**
     * Read with getDimension, so unlike the other values it keeps its fractional pixels.
     */
    private float swipeLeftMargin;
    /**
     * Pixel size a shrunken board keeps; showBig divides by it to get the enlarge weights.
     */
    private float touchSize;

    /**
     * FD_Rank0 is the overview, where all four boards have equal size; ranks 1 to 4 each enlarge
     * the board with the same number.
     */
    public static final int FD_Rank0 = 0;
    public static final int FD_Rank1 = 1;
    public static final int FD_Rank2 = 2;
    public static final int FD_Rank3 = 3;
    public static final int FD_Rank4 = 4;
    /**
     * Argument keys that newInstance callers fill; init reads the begin and end values as longs.
     */
    public  static final String Key_BeginTime="begin_time";
    public  static final String Key_EndTime="end_time";
    public  static final String Key_TimeUnit="time_unit";
    /**
     * 沉浸核心
     */
    private    FrameLayout loaderHead;
    /**
     * Both loaders are shared by all eight touch listeners, and pullListener writes into their tip
     * text views, so any list or board drives the same head and foot tip.
     */
    private    FrameLayout loaderFoot;



    /**
     * Changed only by showBig; onDismiss uses it to tell which data list a swipe came from, and
     * onKeyDown uses it to decide whether Back is consumed.
     */
    private int curBigRank = FD_Rank0;
    /**
     * Weights for the enlarged column and row, computed again on every rank change because they
     * depend on fdBoard's current size.
     */
    private float xBigWeight = 0;
    private float yBigWeight = 0;


    /**
     * Opens the task screen for a row whose view tag is a map holding "uid". A tag that is not a
     * Map makes the cast throw and is treated like a missing tag, so the click does nothing. Keys
     * missing from the map go into the extras as null strings.
     */
    private View.OnClickListener onFDListItemBigClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map<String, String> tag = null;
            try {
                tag = (Map<String, String>) v.getTag();
            } catch (Exception ex) {
                //do nothing
            }
            if (tag != null&&tag.containsKey("uid")) {
                Intent i = new Intent();
                Bundle b = new Bundle();
                b.putString("uid", tag.get("uid"));
                b.putString("schedule_id", tag.get("schedule_id"));
                b.putString("start_at", tag.get("start_at"));
                b.putString("end_at", tag.get("end_at"));
                i.putExtras(b);
                i.setClass(getActivity(), EzAcTask.class);
                FgFDCore.this.startActivity(i);
                FgFDCore.this.getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
            }
        }
    };

    /**
     * Tapping an item in small mode enlarges the board that holds it; each of the four handlers is
     * bound only to the adapter of its own rank.
     */
    private View.OnClickListener onFDListItemSmallR1Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBig(FD_Rank1);
        }
    };

    private View.OnClickListener onFDListItemSmallR2Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBig(FD_Rank2);
        }
    };
    private View.OnClickListener onFDListItemSmallR3Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBig(FD_Rank3);
        }
    };
    private View.OnClickListener onFDListItemSmallR4Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBig(FD_Rank4);
        }
    };


    /**
     * Maps the tapped board's id to its rank; clicks from any other view fall through the switch
     * and change nothing.
     */
    private View.OnClickListener onListBoardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fdcore_listboard_1:
                    showBig(FD_Rank1);
                    break;
                case R.id.fdcore_listboard_2:
                    showBig(FD_Rank2);
                    break;
                case R.id.fdcore_listboard_3:
                    showBig(FD_Rank3);
                    break;
                case R.id.fdcore_listboard_4:
                    showBig(FD_Rank4);
                    break;
            }
        }
    };

    /**
     * The sign of disY picks the loader: a positive distance (pulling down at the top) updates the
     * head tip with "previous" texts, and a negative or zero one updates the foot tip with
     * "future" texts.
     */
    private ListPullListener pullListener = new ListPullListener() {
        @Override
        public void onPrepare(float disY) {
            if(disY>0){
                updateLoaderHeadTip(getString(R.string.tip_fdlist_loading_prepare));
            }else{
                updateLoaderFootTip(getString(R.string.tip_fdlist_loading_prepare));
            }
        }

        @Override
        public void onShowPullTip(float disY) {
            if(disY>0){
                updateLoaderHeadTip(getString(R.string.tip_fdlist_pull_load_previous));
            }else{
                updateLoaderFootTip(getString(R.string.tip_fdlist_pull_load_futrue));
            }
        }

        @Override
        public void onRefreshTrigger(float disY) {
            if(disY>0){
                updateLoaderHeadTip(getString(R.string.tip_fdlist_release_load_previous));
            }else{
                updateLoaderFootTip(getString(R.string.tip_fdlist_release_load_futrue));
            }
        }

        @Override
        public void onCancel(float disY) {

        }

        @Override
        public void onStartRefresh(float disY) {
            // The distance is cut to an int before the parent decides what to load.
            passPullToParent((int)disY);
        }

        @Override
        public void onFinished(float disY) {

        }
    };

    /**
     * Only onDismiss acts. Swipes can reach it only from the enlarged list, because showBig sets
     * right-swipe mode just there and every list starts with swipe turned off.
     */
    private ListSwipeListener swipeListener = new ListSwipeListener() {
        @Override
        public void onSwipeTrigger(float disX) {

        }

        @Override
        public void onStartAction(float disX, int position) {

        }

        @Override
        public void onShowSwipeTip(float disX) {

        }

        @Override
        public void onPrepare(float disX) {

        }

        @Override
        public void onFinished(float disX) {

        }

        @Override
        public void onDismiss(int position) {
            Map<String,String> taskItem=null;
            // Each list has one header view added in init, which takes position 0, so the data
            // index is one less: a dismissed position of 3 removes dataR1.get(2). Position 0 gives
            // -1 and fails the range check, so nothing is removed.
            int listPos=position-1;
            if(curBigRank==FD_Rank1){
                if(listPos>=0&&listPos<dataR1.size()){
                    taskItem=dataR1.get(listPos);
                    dataR1.remove(listPos);
                    list1Adapter.notifyDataSetChanged();
                }
            }else if(curBigRank==FD_Rank2){
                if(listPos>=0&&listPos<dataR2.size()){
                    taskItem=dataR2.get(listPos);
                    dataR2.remove(listPos);
                    list2Adapter.notifyDataSetChanged();
                }
            }else if(curBigRank==FD_Rank3){
                if(listPos>=0&&listPos<dataR3.size()){
                    taskItem=dataR3.get(listPos);
                    dataR3.remove(listPos);
                    list3Adapter.notifyDataSetChanged();
                }
            }else if(curBigRank==FD_Rank4){
                if(listPos>=0&&listPos<dataR4.size()){
                    taskItem=dataR4.get(listPos);
                    dataR4.remove(listPos);
                    list4Adapter.notifyDataSetChanged();
                }
            }
            // The item is removed from the list and notified first, then marked "1" and passed to
            // CheckHelper with true; if no list matched, nothing is checked.
            if(taskItem!=null){
                taskItem.put("check_status","1");
                CheckHelper.toggleCheck(spaceId, DUserInfo.getInstance().getUserIdAsStr(),taskItem, true);
            }
        }

        @Override
        public void onCancel(float disX) {

        }
    };

    /**
     * Pinching in returns to the four-board overview; pinching out does nothing.
     */
    private MutiTouchBoard.GuesterScale guesterScaleListener=new MutiTouchBoard.GuesterScale() {
        @Override
        public void doScaleSmall() {
            showBig(FD_Rank0);
        }

        @Override
        public void doScaleBig() {

        }
    };

    /**
     * The arguments should carry Key_BeginTime and Key_EndTime, which init reads; null args leaves
     * the fragment without an arguments bundle.
     */
    public static FgFDCore newInstance(Bundle args) {
        FgFDCore fragment = new FgFDCore();
        if(args!=null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Callers create instances through newInstance; the framework uses this constructor on restore.
     */
    public FgFDCore() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ez_fg_fdcore, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run here, after onCreateView, because it looks up child views through
        // getView(); it also has to run before onResume, since updateData uses the mTask it
        // creates.
        init();
    }

    @Override
    public void onResume(){
        super.onResume();
        mLocalBroadcastManager=LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter=new IntentFilter();
        filter.addAction("net.renretix.fdtodolist.down_sync_new_data");
        // Unregistering first means repeated onResume calls leave one registration, not several.
        // Nothing unregisters on pause, so broadcasts keep causing reloads until onDestroy.
        mLocalBroadcastManager.unregisterReceiver(receiver);
        mLocalBroadcastManager.registerReceiver(receiver,filter);
        // Reloads on every resume so changes made on the task screen show up when returning.
        updateData(); //重新读取数据
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            mLocalBroadcastManager.unregisterReceiver(receiver);
        }catch (Exception ex){

        }
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim=null;
        // With no transition animation nothing else will clear the flag or retry, so this branch
        // does both at once. If the query result is already waiting, the lists are rebuilt here.
        if (nextAnim == 0) {
            isAniming = false;
            tryToUpdateUI();
        } else {
            try {
                anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
                // A result that arrives between onAnimationStart and onAnimationEnd only sets
                // isDataPrepared; onAnimationEnd then applies it, so the lists are never rebuilt
                // in the middle of the transition.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        FgFDCore.this.isAniming = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FgFDCore.this.isAniming = false;
                        tryToUpdateUI();
                    }
                });
            } catch (Exception ex) {
                // If the animation cannot be loaded, this is treated like having no animation, and
                // null is returned, so the transition runs without one.
                isAniming = false;
                tryToUpdateUI();
            }
        }
        return anim;
    }

    private void tryToUpdateUI() {
        if (isDataPrepared&&!isAniming) {
            // The flag is cleared before rebuilding, so each delivered result is applied once even
            // if later animations end without a new query.
            isDataPrepared=false;
            updateUI();
        }
    }

    public void updateData() {
        // Clearing the flag drops a result that is still waiting behind an animation; the next
        // rebuild waits for this newer query's callback.
        isDataPrepared =false;
        //从数据库读取数据
        mTask.getTaskByTimeInFd(spaceId, userId, beginTime, endTime, true);

    }

    /**
     * Public and usable without a new result: the four lists are always cleared first, and
     * dataLoaded is emptied after copying, so a second call with no new callback in between leaves
     * every list empty. A null dataLoaded also gives four empty lists, and the adapters are
     * notified either way.
     */
    public void updateUI() {
        /**
         * 重置数据
         */
        dataR1.clear();
        dataR2.clear();
        dataR3.clear();
        dataR4.clear();
        if(dataLoaded!=null){
            if(dataLoaded.size()>0){ //有的可能是空的表
            // Both branches copy the group's items in order; the older-SDK path casts each element
            // one by one instead of calling addAll.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                dataR1.addAll(dataLoaded.get(0));
            }else{
                for(Object item:dataLoaded.get(0)){
                    dataR1.add((Map<String, String>) item);
                    }
            }
            }
            if(dataLoaded.size()>1){ //有的可能是空的表
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                dataR2.addAll(dataLoaded.get(1));
                }else{
                    for(Object item:dataLoaded.get(1)){
                        dataR2.add((Map<String, String>) item);
                    }
                }
            }

            if(dataLoaded.size()>2){ //有的可能是空的表
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                dataR3.addAll(dataLoaded.get(2));
                }else{
                    for(Object item:dataLoaded.get(2)){
                        dataR3.add((Map<String, String>) item);
                    }
                }
            }

            if(dataLoaded.size()>3){ //有的可能是空的表
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                dataR4.addAll(dataLoaded.get(3));
                }else{
                    for(Object item:dataLoaded.get(3)){
                        dataR4.add((Map<String, String>) item);
                    }
                }
            }
            // Clears the very list object that the callback delivered, not a copy of it.
            dataLoaded.clear(); //释放掉dataloaded
        }
        list1Adapter.notifyDataSetChanged();
        list2Adapter.notifyDataSetChanged();
        list3Adapter.notifyDataSetChanged();
        list4Adapter.notifyDataSetChanged();

    }

    /**
     * Order matters: mTask is built before any updateData can run, headers are added before the
     * adapters are set at the end, and the distance values are read before the touch listeners are
     * configured with them.
     */
    private void init(){
        spaceId = DUserInfo.getInstance().getCurSpaceId();
        userId= DUserInfo.getInstance().getUserIdAsStr();
        beginTime=getArguments().getLong(Key_BeginTime,0);
        endTime=getArguments().getLong(Key_EndTime, 0);

        mTask=new MTask(spaceId){
            @Override
            public void receObjectResult(ArrayList<ArrayList> list, int searchID) {
                super.receObjectResult(list, searchID);
                dataLoaded=list;
                isDataPrepared=true;
                tryToUpdateUI();

            }
        };

        // Headers are inflated with no parent; each gets its title below and becomes position 0 of
        // its list, which is the offset onDismiss subtracts.
        list1Header = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.ez_it_fdheader, null);
        list2Header = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.ez_it_fdheader, null);
        list3Header = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ez_it_fdheader, null);
        list4Header = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ez_it_fdheader, null);

        /**
         * 读取关键参数
         */
        touchSize=getResources().getDimensionPixelSize(R.dimen.ez_g_minfdsize);
        // getDimensionPixelSize rounds each value to whole pixels before it is stored as a float.
        swipeLeftMargin=getResources().getDimension(R.dimen.ez_swipe_left_margin);
        pullRefreshPrepareDis=getResources().getDimensionPixelSize(R.dimen.ez_g_pullrefresh_preparedis);
        pullRefreshShowtipDis=getResources().getDimensionPixelSize(R.dimen.ez_g_pullrefresh_showtipdis);
        pullRefreshTriggerDis=getResources().getDimensionPixelSize(R.dimen.ez_g_pullrefresh_triggerdis);
        swipeActionPrepareDis=getResources().getDimensionPixelSize(R.dimen.ez_g_swipeaction_preparedis);
        swipeActionShowtipDis=getResources().getDimensionPixelSize(R.dimen.ez_g_swipeaction_showtipdis);
        swipeActionTriggerDis=getResources().getDimensionPixelSize(R.dimen.ez_g_swipeaction_triggerdis_fd);

        fdBoard = (MutiTouchBoard) getView().findViewById(R.id.fdcore_fdboard);
        // The board's pinch callbacks go to guesterScaleListener, and showBig later reads its
        // width and height.
        fdBoard.setScaleListener(guesterScaleListener);
        //初始化四个list和四个板块
        list1 = (FDListView) getView().findViewById(R.id.fdcore_list1);
        list2 = (FDListView) getView().findViewById(R.id.fdcore_list2);
        list3 = (FDListView) getView().findViewById(R.id.fdcore_list3);
        list4 = (FDListView) getView().findViewById(R.id.fdcore_list4);


        // isShowDetail always returns false, so the simple adapters are always the ones built; the
        // detailed branch would also pass a dark colour for each rank.
        if(isShowDetail()){
            list1Adapter = new AdapterFDDetailed(getActivity(), R.layout.ez_at_fddetailed,  R.drawable.sel_list_item_fd_r1, R.color.fd_r1,  R.color.fd_r1_dark,dataR1);
            list2Adapter= new AdapterFDDetailed(getActivity(), R.layout.ez_at_fddetailed,  R.drawable.sel_list_item_fd_r2, R.color.fd_r2, R.color.fd_r2_dark, dataR2);
            list3Adapter = new AdapterFDDetailed(getActivity(), R.layout.ez_at_fddetailed,  R.drawable.sel_list_item_fd_r3, R.color.fd_r3, R.color.fd_r3_dark,dataR3);
            list4Adapter = new AdapterFDDetailed(getActivity(), R.layout.ez_at_fddetailed,  R.drawable.sel_list_item_fd_r4, R.color.fd_r4,  R.color.fd_r4_dark,dataR4);
        }else{
            list1Adapter = new AdapterFDSimple(getActivity(), R.layout.ez_at_fdsimple, R.drawable.sel_list_item_fd_r1, R.color.fd_r1, dataR1);
            list2Adapter= new AdapterFDSimple(getActivity(), R.layout.ez_at_fdsimple, R.drawable.sel_list_item_fd_r2, R.color.fd_r2,dataR2);
            list3Adapter = new AdapterFDSimple(getActivity(), R.layout.ez_at_fdsimple,  R.drawable.sel_list_item_fd_r3, R.color.fd_r3,dataR3);
            list4Adapter = new AdapterFDSimple(getActivity(), R.layout.ez_at_fdsimple,R.drawable.sel_list_item_fd_r4, R.color.fd_r4,dataR4);
        }
        // All four adapters share one handler for clicks in big mode; small-mode clicks go to a
        // handler for each rank.
        list1Adapter.setMyOnItemBigClickListener(onFDListItemBigClick);
        list1Adapter.setMyOnItemSmallClickListener(onFDListItemSmallR1Click);
        list2Adapter.setMyOnItemBigClickListener(onFDListItemBigClick);
        list2Adapter.setMyOnItemSmallClickListener(onFDListItemSmallR2Click);
        list3Adapter.setMyOnItemBigClickListener(onFDListItemBigClick);
        list3Adapter.setMyOnItemSmallClickListener(onFDListItemSmallR3Click);
        list4Adapter.setMyOnItemBigClickListener(onFDListItemBigClick);
        list4Adapter.setMyOnItemSmallClickListener(onFDListItemSmallR4Click);
        //初始化四个listboard
        list1Board = (FDListBoard) getView().findViewById(R.id.fdcore_listboard_1);
        list2Board = (FDListBoard) getView().findViewById(R.id.fdcore_listboard_2);
        list3Board = (FDListBoard) getView().findViewById(R.id.fdcore_listboard_3);
        list4Board = (FDListBoard) getView().findViewById(R.id.fdcore_listboard_4);


        row1Container = (LinearLayout) getView().findViewById(R.id.fdcore_fd_row1);
        row2Container = (LinearLayout) getView().findViewById(R.id.fdcore_fd_row2);


    //初始化header,get里面内容，通过四个list
        ((TextView)list1Header.findViewById(R.id.fdheader_title)).setText(R.string.ez_g_fd_r1_title);
        ((TextView)list2Header.findViewById(R.id.fdheader_title)).setText(R.string.ez_g_fd_r2_title);
        ((TextView)list3Header.findViewById(R.id.fdheader_title)).setText(R.string.ez_g_fd_r3_title);
        ((TextView)list4Header.findViewById(R.id.fdheader_title)).setText(R.string.ez_g_fd_r4_title);
        list1.addHeaderView(list1Header);
        list2.addHeaderView(list2Header);
        list3.addHeaderView(list3Header);
        list4.addHeaderView(list4Header);


        loaderHead = (FrameLayout) getView().findViewById(R.id.fdcore_head_loader);
        loaderFoot = (FrameLayout) getView().findViewById(R.id.fdcore_foot_loader);


        list1touchlistener=new FDListTouchListener(list1);
        list2touchlistener=new FDListTouchListener(list2);
        list3touchlistener=new FDListTouchListener(list3);
        list4touchlistener=new FDListTouchListener(list4);

        //list做一些设置
        list1touchlistener.setPullDisRule(pullRefreshPrepareDis,pullRefreshShowtipDis,pullRefreshTriggerDis);
        list1touchlistener.setSwipeDisRule(swipeActionPrepareDis,swipeActionShowtipDis,swipeActionTriggerDis);
        list1touchlistener.setSwipeLeftMargin(swipeLeftMargin);
        list2touchlistener.setPullDisRule(pullRefreshPrepareDis,pullRefreshShowtipDis,pullRefreshTriggerDis);
        list2touchlistener.setSwipeDisRule(swipeActionPrepareDis,swipeActionShowtipDis,swipeActionTriggerDis);
        list2touchlistener.setSwipeLeftMargin(swipeLeftMargin);
        list3touchlistener.setPullDisRule(pullRefreshPrepareDis,pullRefreshShowtipDis,pullRefreshTriggerDis);
        list3touchlistener.setSwipeDisRule(swipeActionPrepareDis,swipeActionShowtipDis,swipeActionTriggerDis);
        list3touchlistener.setSwipeLeftMargin(swipeLeftMargin);
        list4touchlistener.setPullDisRule(pullRefreshPrepareDis,pullRefreshShowtipDis,pullRefreshTriggerDis);
        list4touchlistener.setSwipeDisRule(swipeActionPrepareDis,swipeActionShowtipDis,swipeActionTriggerDis);
        list4touchlistener.setSwipeLeftMargin(swipeLeftMargin);
        //设置滑动模式
        list1touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_NONE);
        list2touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_NONE);
        list3touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_NONE);
        list4touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_NONE);

        //给四个list设置touchlistener
        list1touchlistener.setFootLoader(loaderFoot);
        list1touchlistener.setHeadLoader(loaderHead);
        list1touchlistener.setBoard(fdBoard);
        list1touchlistener.setPullListener(pullListener);
        list1touchlistener.setSwipeListener(swipeListener);

        list2touchlistener.setFootLoader(loaderFoot);
        list2touchlistener.setHeadLoader(loaderHead);
        list2touchlistener.setBoard(fdBoard);
        list2touchlistener.setPullListener(pullListener);
        list2touchlistener.setSwipeListener(swipeListener);

        list3touchlistener.setFootLoader(loaderFoot);
        list3touchlistener.setHeadLoader(loaderHead);
        list3touchlistener.setBoard(fdBoard);
        list3touchlistener.setPullListener(pullListener);
        list3touchlistener.setSwipeListener(swipeListener);

        list4touchlistener.setFootLoader(loaderFoot);
        list4touchlistener.setHeadLoader(loaderHead);
        list4touchlistener.setBoard(fdBoard);
        list4touchlistener.setPullListener(pullListener);
        list4touchlistener.setSwipeListener(swipeListener);

        list1.setMytouchListener(list1touchlistener);
        list2.setMytouchListener(list2touchlistener);
        list3.setMytouchListener(list3touchlistener);
        list4.setMytouchListener(list4touchlistener);

        //给四个listboard设置touchlistener
        board1TouchListener=new FDListBoardTouchListener(list1Board);
        board2TouchListener=new FDListBoardTouchListener(list2Board);
        board3TouchListener=new FDListBoardTouchListener(list3Board);
        board4TouchListener=new FDListBoardTouchListener(list4Board);

        board1TouchListener.setFootLoader(loaderFoot);
        board1TouchListener.setHeadLoader(loaderHead);
        board1TouchListener.setBoard(fdBoard);
        board1TouchListener.setPullListener(pullListener);

        board2TouchListener.setFootLoader(loaderFoot);
        board2TouchListener.setHeadLoader(loaderHead);
        board2TouchListener.setBoard(fdBoard);
        board2TouchListener.setPullListener(pullListener);

        board3TouchListener.setFootLoader(loaderFoot);
        board3TouchListener.setHeadLoader(loaderHead);
        board3TouchListener.setBoard(fdBoard);
        board3TouchListener.setPullListener(pullListener);

        board4TouchListener.setFootLoader(loaderFoot);
        board4TouchListener.setHeadLoader(loaderHead);
        board4TouchListener.setBoard(fdBoard);
        board4TouchListener.setPullListener(pullListener);

        //给四个listboard设置listener
        list1Board.setOnTouchListener(board1TouchListener);
        list2Board.setOnTouchListener(board2TouchListener);
        list3Board.setOnTouchListener(board3TouchListener);
        list4Board.setOnTouchListener(board4TouchListener);
        //给四个listBoard设置onclicklidtener
        list1Board.setOnClickListener(onListBoardClick);
        list2Board.setOnClickListener(onListBoardClick);
        list3Board.setOnClickListener(onListBoardClick);
        list4Board.setOnClickListener(onListBoardClick);

        // The adapters are attached last, once headers and touch listeners are in place.
        list1.setAdapter(list1Adapter);
        list2.setAdapter(list2Adapter);
        list3.setAdapter(list3Adapter);
        list4.setAdapter(list4Adapter);
    }


    /**
     * Created in init; showBig changes their swipe mode, so they must exist before any rank
     * change.
     */
    private FDListTouchListener list1touchlistener;
    private FDListTouchListener list2touchlistener;
    private FDListTouchListener list3touchlistener;
    private FDListTouchListener list4touchlistener ;

    private  boolean isShowDetail(){
        return false;
    }
    /**
     * Returns at once if the rank is unchanged, so repeated taps do no layout work. Only the new
     * rank's adapter and listener are switched to big mode and right swipe; returning to Rank0
     * resets all four.
     */
    public void showBig(int rank) {
        if (curBigRank == rank) { //拿自己的和自己比没有意义
            return;
        } else {
            curBigRank = rank; //之后要判断这个值
        }
        //重新计算放大因子
        xBigWeight = (fdBoard.getWidth() - touchSize) / touchSize;
        yBigWeight = (fdBoard.getHeight() - touchSize) / touchSize;

        //获取所有需要使用的layoutparam
        LinearLayout.LayoutParams row1LP = (LinearLayout.LayoutParams) row1Container.getLayoutParams();
        LinearLayout.LayoutParams row2LP = (LinearLayout.LayoutParams) row2Container.getLayoutParams();

        LinearLayout.LayoutParams list1BoardLP = (LinearLayout.LayoutParams) list1Board.getLayoutParams();
        LinearLayout.LayoutParams list2BoardLP = (LinearLayout.LayoutParams) list2Board.getLayoutParams();
        LinearLayout.LayoutParams list3BoardLP = (LinearLayout.LayoutParams) list3Board.getLayoutParams();
        LinearLayout.LayoutParams list4BoardLP = (LinearLayout.LayoutParams) list4Board.getLayoutParams();


        switch (curBigRank) {
            // Equal weights of 1 restore the two-by-two grid; every list is shown again with swipe
            // and big mode off.
            case FD_Rank0: {

                list1touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_NONE);
                list2touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_NONE);
                list3touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_NONE);
                list4touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_NONE);
                //所有weight均为1
                row1LP.weight = 1;
                row2LP.weight = 1;
                list1BoardLP.weight = 1;
                list2BoardLP.weight = 1;
                list3BoardLP.weight = 1;
                list4BoardLP.weight = 1;
                //显示所有listview
                list1.setVisibility(View.VISIBLE);
                list2.setVisibility(View.VISIBLE);
                list3.setVisibility(View.VISIBLE);
                list4.setVisibility(View.VISIBLE);
                list1Adapter.setBigMode(false);
                list2Adapter.setBigMode(false);
                list3Adapter.setBigMode(false);
                list4Adapter.setBigMode(false);
                //更新UI
                row1Container.requestLayout();
                row2Container.requestLayout();
                list1Board.requestLayout();
                list2Board.requestLayout();
                list3Board.requestLayout();
                list4Board.requestLayout();
                break;
            }
            // Row one and the left column get the big weights, so board 1 fills most of the
            // screen. The other lists are made INVISIBLE rather than GONE, so their boards keep
            // their small slot and can still be tapped to switch rank.
            case FD_Rank1: {

                row1LP.weight = yBigWeight;
                row2LP.weight = 1;
                list1BoardLP.weight = xBigWeight;
                list2BoardLP.weight = 1;
                list3BoardLP.weight = xBigWeight;
                list4BoardLP.weight = 1;
                //仅显示对应大块list
                list1.setVisibility(View.VISIBLE);
                list2.setVisibility(View.INVISIBLE);
                list3.setVisibility(View.INVISIBLE);
                list4.setVisibility(View.INVISIBLE);
                row1Container.requestLayout();
                row2Container.requestLayout();
                list1Board.requestLayout();
                list2Board.requestLayout();
                list3Board.requestLayout();
                list4Board.requestLayout();
                list1Adapter.setBigMode(true);
                list1touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_RIGHT);

                break;
            }
            // Same as rank 1, but for the top row and the right column, where board 2 sits.
            case FD_Rank2: {

                row1LP.weight = yBigWeight;
                row2LP.weight = 1;
                list1BoardLP.weight = 1;
                list2BoardLP.weight = xBigWeight;
                list3BoardLP.weight = 1;
                list4BoardLP.weight = xBigWeight;
                list1.setVisibility(View.INVISIBLE);
                list2.setVisibility(View.VISIBLE);
                list3.setVisibility(View.INVISIBLE);
                list4.setVisibility(View.INVISIBLE);
                row1Container.requestLayout();
                row2Container.requestLayout();
                list1Board.requestLayout();
                list2Board.requestLayout();
                list3Board.requestLayout();
                list4Board.requestLayout();
                list2Adapter.setBigMode(true);
                list2touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_RIGHT);
                break;
            }
            // Same pattern for the bottom row and the left column, where board 3 sits.
            case FD_Rank3: {

                row1LP.weight = 1;
                row2LP.weight = yBigWeight;
                list1BoardLP.weight = xBigWeight;
                list2BoardLP.weight = 1;
                list3BoardLP.weight = xBigWeight;
                list4BoardLP.weight = 1;
                list1.setVisibility(View.INVISIBLE);
                list2.setVisibility(View.INVISIBLE);
                list3.setVisibility(View.VISIBLE);
                list4.setVisibility(View.INVISIBLE);
                row1Container.requestLayout();
                row2Container.requestLayout();
                list1Board.requestLayout();
                list2Board.requestLayout();
                list3Board.requestLayout();
                list4Board.requestLayout();
                list3Adapter.setBigMode(true);
                list3touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_RIGHT);
                break;
            }
            // Same pattern for the bottom row and the right column, where board 4 sits.
            case FD_Rank4: {

                row1LP.weight = 1;
                row2LP.weight = yBigWeight;
                list1BoardLP.weight = 1;
                list2BoardLP.weight = xBigWeight;
                list3BoardLP.weight = 1;
                list4BoardLP.weight = xBigWeight;
                list1.setVisibility(View.INVISIBLE);
                list2.setVisibility(View.INVISIBLE);
                list3.setVisibility(View.INVISIBLE);
                list4.setVisibility(View.VISIBLE);
                row1Container.requestLayout();
                row2Container.requestLayout();
                list1Board.requestLayout();
                list2Board.requestLayout();
                list3Board.requestLayout();
                list4Board.requestLayout();
                list4Adapter.setBigMode(true);
                list4touchlistener.setSwipeMode(TimeLineListView.SWIPE_MODE_RIGHT);
                break;
            }
        }
    }

    /**
     * Looks up the tip view each time and skips the update if the view or the text is missing.
     */
    private void updateLoaderHeadTip(String tip){
        TextView tv= (TextView) loaderHead.findViewById(R.id.fdcore_head_loader_tip);
        if(tv!=null&&tip!=null){
            tv.setText(tip);
        }
    }
    private void  updateLoaderFootTip(String tip){
        TextView tv= (TextView) loaderFoot.findViewById(R.id.fdcore_foot_loader_tip);
        if(tv!=null&&tip!=null){
            tv.setText(tip);
        }
    }

    /**
     * The pull is passed on only when the parent fragment is an FgTaskFD; under any other parent,
     * or with no parent, a finished pull has no further effect.
     */
    private void passPullToParent(int dis){//通知父节点//利用dis数值
        if(getParentFragment()!=null&&getParentFragment() instanceof FgTaskFD){
            FgTaskFD parent= (FgTaskFD) getParentFragment();
            parent.changeFdCoreByPull(dis);
        }

    }


    /**
     * Registered for the down-sync action in onResume; each broadcast starts a new query.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData(); //重新读取数据
        }
    };

    public  int getCurBigRank(){
        return curBigRank;
    }
    /**
     * Fragment has no key callback of its own, so this runs only when the host passes the event
     * on. It returns true after going back to the overview from an enlarged board, and false when
     * the overview is already showing.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean handled=false;
        if(curBigRank!=FgFDCore.FD_Rank0){//按到返回键，要返回才处理
            showBig(FgFDCore.FD_Rank0);
            handled=true;
        }
        return handled;
    }
}
