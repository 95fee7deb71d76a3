/*
 * Shows one month of tasks at a time by placing a fresh FgTimelineCore child fragment, built from
 * a start and end in seconds, a display mode and the space id. The header drop-down opens a popup
 * with a month picker, a three-way mode choice and a cancel/ok bar. Popup edits go into the "to"
 * fields only, and the dismiss listener compares them with the "cur" fields to decide between
 * rebuilding the child and just switching its mode. A pull calls changeLineCoreByPull to step one
 * month, and the add button opens the task editor.
 */
package net.renretix.fdtodolist.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenvefen.xsqlite.util.MyData;

import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.renretix.fdtodolist.cates.CateBaseFg;
import net.renretix.fdtodolist.task.EzAcTask;
import net.renretix.fdtodolist.widget.CWButtonBar;
import net.simonvt.datepicker.DatePicker;

public class FgTaskTimeline extends CateBaseFg {

    /**
     * Start of the month last handed to a child fragment, kept to choose the slide direction of
     * the next swap.
     */
    private long lastStartTimeInSec = 0;

    /**
     * Current range runs from one month start to the next, both in seconds.
     */
    private long curStartTimeInSec;
    private long curEndTimeInSec;
    /**
     * -1 shows all tasks, 0 unfinished and 1 finished, as set by the popup mode buttons.
     */
    private int curDisplayMode;

    private FgTimelineCore timelineCore;

    private ImageButton ibtAdd;

    private View lbtHeadDrop;
    private ImageView ivArrow;
    private RelativeLayout rlMask;
    private PopupWindow popWinViewMode;
    private View popWinViewModeView;

    /**
     * Pending popup values, copied from the current ones each time the popup opens and applied
     * only on dismiss.
     */
    private long toStartTimeInSec;
    private long toEndTimeInSec;
    private int toDisplayMode;

    private TextView tvTitle;

    public FgTaskTimeline() {

    }

    public static FgTaskTimeline newInstance(Bundle args) {
        FgTaskTimeline fragment = new FgTaskTimeline();
        if (args != null)
            fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ez_fg_taskline, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page-view tracking started here and ended in onPause under the same page name.
        MobclickAgent.onPageStart("TasksTimeLine"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TasksTimeLine");
    }

    @Override
    protected void init() {
        super.init();

        // Reads views through getView(), so this must run only after the layout is created.
        lbtHeadDrop = getView().findViewById(R.id.drop_rlcbt);
        lbtHeadDrop.setOnClickListener(onlbtDropClick);
        ivArrow = (ImageView) getView().findViewById(R.id.drop_arrow);
        rlMask = (RelativeLayout) getView().findViewById(R.id.mask);

        tvTitle = (TextView) getView().findViewById(R.id.title);

        ibtAdd = (ImageButton) getView().findViewById(R.id.add);
        ibtAdd.setOnClickListener(onAddClick);


        //默认显示
        curStartTimeInSec = MyData.getMonthBeginInSec();//本月月初
        curEndTimeInSec = MyData.getNextMonthBeginInSecFromSec(curStartTimeInSec);//下月月初
        curDisplayMode = -1;


        // First display has no animation; later swaps pass true.
        showCoreByTime(false);
    }

    @Override
    public void updateData() {
        super.updateData();
    }

    @Override
    public void updateUI() {
        super.updateUI();
    }

    @Override
    public int getDisplayContentType() {
        return R.id.lbt_timeline;
    }

    @Override
    public int getDisplayMode() {
        return super.getDisplayMode();
    }

    //---------------------drop----start--------------------------------
    private View.OnClickListener onlbtDropClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The header acts as a toggle: a tap while the popup shows only dismisses it, which
            // applies the edits.
            if (popWinViewMode != null && popWinViewMode.isShowing()) {
                //取消
                popWinViewMode.dismiss();
            } else {
                toStartTimeInSec = curStartTimeInSec;
                toEndTimeInSec = curEndTimeInSec;
                toDisplayMode = curDisplayMode;

                // A new popup and view are built on each open; the arrange calls below look up
                // views inside popWinViewModeView, so they must follow this inflation.
                popWinViewModeView = getActivity().getLayoutInflater().inflate(R.layout.ez_it_popwin_timeline_mode, null, false);
                popWinViewMode = new PopupWindow(popWinViewModeView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                popWinViewMode.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans_black));
                popWinViewMode.setOutsideTouchable(true);
                popWinViewMode.setTouchable(true);
                popWinViewMode.setFocusable(true);

                popWinViewMode.showAsDropDown(lbtHeadDrop);
                popWinViewMode.setOnDismissListener(onPopWinDismiss);
                rlMask.setVisibility(View.VISIBLE);
                ViewHelper.setRotation(ivArrow, 180);


                arrangePopWinDatePicker();
                arrangePopWinDisplayMode();
                arrangePopWinBottomButton();
            }
        }
    };

    private PopupWindow.OnDismissListener onPopWinDismiss = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            // Cleared so the next header tap builds a new popup instead of dismissing this one.
            popWinViewMode = null;
            rlMask.setVisibility(View.GONE);
            ViewHelper.setRotation(ivArrow, 0);

            //刷新画面
            if (curStartTimeInSec == toStartTimeInSec) {//同一个时间段，只转换显示模式
                if (curDisplayMode != toDisplayMode) {//模式改了，刷新
                    curDisplayMode = toDisplayMode;
                    timelineCore.updateData(curDisplayMode);
                }
            } else {
                curStartTimeInSec = toStartTimeInSec;
                curEndTimeInSec = toEndTimeInSec;
                curDisplayMode = toDisplayMode;
                showCoreByTime(true);
            }


        }
    };

    private View.OnClickListener onPopWinDisplayModeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Only the pending mode changes here; it takes effect when the popup is dismissed.
            if (id == R.id.lbt_timeline_viewmode_all) {
                toDisplayMode = -1;
            } else if (id == R.id.lbt_timeline_viewmode_unfinished) {
                toDisplayMode = 0;
            } else if (id == R.id.lbt_timeline_viewmode_finished) {
                toDisplayMode = 1;
            }

            updatePopWinDisplayMode();

        }
    };

    private View.OnClickListener onPopWinCurMonthClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //重置datapiker,更新时间
            toStartTimeInSec = MyData.getMonthBeginInSec();
            toEndTimeInSec = MyData.getNextMonthBeginInSecFromSec(toStartTimeInSec);
            DatePicker datePicker = (DatePicker) popWinViewModeView.findViewById(R.id.datePicker);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(toStartTimeInSec * 1000);
            datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        }
    };


    private DatePicker.OnDateChangedListener onPopWinTimeChangeListener = new DatePicker.OnDateChangedListener() {

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            //获取所在月月初0点
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DATE, 1);
            toStartTimeInSec = MyData.getMonthBeginInSecFromSec(c.getTimeInMillis() / 1000);
            toEndTimeInSec = MyData.getNextMonthBeginInSecFromSec(toStartTimeInSec);

            Button btCurMonth = (Button) popWinViewModeView.findViewById(R.id.bt_curmonth);
            // The current-month button is disabled while the picked month is already the present
            // one.
            if (MyData.isSameMonth(toStartTimeInSec * 1000, System.currentTimeMillis())) {
                btCurMonth.setEnabled(false);
            } else {
                btCurMonth.setEnabled(true);
            }
        }
    };

    private View.OnClickListener onPopwinFootBarClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Cancel restores the pending values first; both buttons then dismiss, and the dismiss
            // listener applies whatever is pending, so closing by an outside touch keeps the
            // edits.
            if (id == R.id.bt_negative) {
                //取消
                toStartTimeInSec = curStartTimeInSec;
                toEndTimeInSec = curEndTimeInSec;
                toDisplayMode = curDisplayMode;
            }
            popWinViewMode.dismiss();
        }
    };

    //-----------------------drop-----end-------------------------------


    public void changeLineCoreByPull(int dis) {

        // A positive distance moves to the previous month; zero or negative moves to the next one.
        if (dis > 0) {//上月
            curStartTimeInSec = MyData.getPreMonthBeginInSecFromSec(curStartTimeInSec);//本月初
            curEndTimeInSec = MyData.getNextMonthBeginInSecFromSec(curStartTimeInSec);//下月初
        } else {//下月
            curStartTimeInSec = MyData.getNextMonthBeginInSecFromSec(curStartTimeInSec);//下月初
            curEndTimeInSec = MyData.getNextMonthBeginInSecFromSec(curStartTimeInSec);//下下月初
        }
        showCoreByTime(true);


    }

    /**
     * Builds a new child each time and replaces the old one in the container, so the child reloads
     * with the new range.
     */
    private void showCoreByTime(boolean isAnim) {
        Bundle b = new Bundle();
        b.putLong("begin_time", curStartTimeInSec);
        b.putLong("end_time", curEndTimeInSec);
        b.putInt("displaymode", curDisplayMode);
        b.putString("spaceid", spaceId);
        timelineCore = FgTimelineCore.newInstance(b);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (isAnim) {
            // Going to the same or an earlier month slides in from the top; a later month slides
            // in from the bottom.
            if (lastStartTimeInSec >= curStartTimeInSec)
                transaction.setCustomAnimations(R.anim.top_in, R.anim.bottom_out);
            else
                transaction.setCustomAnimations(R.anim.bottom_in, R.anim.top_out);
        }
        // Saved only after the direction is chosen, so the next swap compares against this month.
        lastStartTimeInSec = curStartTimeInSec;
        transaction.replace(R.id.fdcontainer_fl, timelineCore).commit();

        updateTitle(); //更新title
    }

    /**
     * 更新title
     */
    private void updateTitle() {
        {//以月为单位标题
            tvTitle.setVisibility(View.VISIBLE);
            // Title is the start month as year-month in the default locale and time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(curStartTimeInSec * 1000);
            String monthAndYear = format.format(curStartTimeInSec * 1000);
            tvTitle.setText(monthAndYear);
        }
    }

    //初始日期选择器
    private void arrangePopWinDatePicker() {
        DatePicker datePicker = (DatePicker) popWinViewModeView.findViewById(R.id.datePicker);
        datePicker.setShowItem(true, true, false);
        datePicker.setCalendarViewShown(false);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(toStartTimeInSec * 1000);
        // Starts from the pending start and sends later picker changes to
        // onPopWinTimeChangeListener.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), onPopWinTimeChangeListener);


        Button btCurMonth = (Button) popWinViewModeView.findViewById(R.id.bt_curmonth);
        btCurMonth.setOnClickListener(onPopWinCurMonthClick);
        if (MyData.isSameMonth(toStartTimeInSec * 1000, System.currentTimeMillis())) {
            btCurMonth.setEnabled(false);
        } else {
            btCurMonth.setEnabled(true);
        }
    }

    //初始化显示模式
    private void arrangePopWinDisplayMode() {
        LinearLayout lbtModeAll = (LinearLayout) popWinViewModeView.findViewById(R.id.lbt_timeline_viewmode_all);
        LinearLayout lbtModeUnfinished = (LinearLayout) popWinViewModeView.findViewById(R.id.lbt_timeline_viewmode_unfinished);
        LinearLayout lbtModeFinished = (LinearLayout) popWinViewModeView.findViewById(R.id.lbt_timeline_viewmode_finished);
        lbtModeAll.setOnClickListener(onPopWinDisplayModeClick);
        lbtModeUnfinished.setOnClickListener(onPopWinDisplayModeClick);
        lbtModeFinished.setOnClickListener(onPopWinDisplayModeClick);

        //update
        updatePopWinDisplayMode();
    }

    /**
     * Marks the button matching the pending mode as selected; a value other than -1, 0 or 1 leaves
     * the selections as they were.
     */
    private void updatePopWinDisplayMode() {
        LinearLayout lbtModeAll = (LinearLayout) popWinViewModeView.findViewById(R.id.lbt_timeline_viewmode_all);
        LinearLayout lbtModeUnfinished = (LinearLayout) popWinViewModeView.findViewById(R.id.lbt_timeline_viewmode_unfinished);
        LinearLayout lbtModeFinished = (LinearLayout) popWinViewModeView.findViewById(R.id.lbt_timeline_viewmode_finished);
        if (toDisplayMode == -1) {
            lbtModeAll.setSelected(true);
            lbtModeUnfinished.setSelected(false);
            lbtModeFinished.setSelected(false);
        } else if (toDisplayMode == 0) {
            lbtModeAll.setSelected(false);
            lbtModeUnfinished.setSelected(true);
            lbtModeFinished.setSelected(false);
        } else if (toDisplayMode == 1) {
            lbtModeAll.setSelected(false);
            lbtModeUnfinished.setSelected(false);
            lbtModeFinished.setSelected(true);
        }
    }

    //初始化底部按钮
    private void arrangePopWinBottomButton() {
        CWButtonBar footBar = (CWButtonBar) popWinViewModeView.findViewById(R.id.foot);
        // Cancel and ok both go to onPopwinFootBarClick, which tells them apart by view id.
        footBar.setTopLine().showButton(true, true).setButtonLabel(R.string.cancel, R.string.ok).setOnButtonClickListener(
                onPopwinFootBarClick);
    }
    //----------------------popwin----end-----------------------------------------------------

    private View.OnClickListener onAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(getActivity(), EzAcTask.class);
            Bundle b = new Bundle();
            // When the shown start is today, no start time is passed; otherwise a default start
            // computed from the present time goes in as a string of seconds.
            if (MyData.isTodayInSec(curStartTimeInSec)) {
                //起始时间是今天，不用管
            } else {//否则给默认开始时间
                b.putString("start_at", MyData.getDefaultScheduleStartInSecFromSec(System.currentTimeMillis() / 1000) + "");
            }
            i.putExtras(b);
            startActivity(i);
            // The editor slides in from the right while this screen stays in place.
            getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
        }
    };


}
