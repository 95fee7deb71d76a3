/*
 * Shows one day of tasks at a time. The fragment keeps a day window in seconds, passes it in a
 * Bundle to a newly built FgFDCore child, and swaps that child into the container whenever the
 * window moves. init opens on today's window without animation. changeFdCoreByPull shifts the
 * window by one day and animates the swap; the slide direction depends on whether the new start is
 * earlier or later than the last one shown. After each swap the header is redrawn from the window
 * start, and fdCore always holds the child built last, which the display-mode methods and the add
 * handler read.
 */
package net.renretix.fdtodolist.fdlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FgTaskFD extends CateBaseFg {

    /**
     * Codes passed to the child under "time_unit"; timeUnit is assigned only in init, where it
     * becomes TimeUnit_Day.
     */
    public static final int TimeUnit_Day = 1;
    public static final int TimeUnit_Week = 2;
    public static final int TimeUnit_Month = 3;

    /**
     * Child that renders the current window; null until init runs, and replaced by a new instance
     * on every window change.
     */
    private FgFDCore fdCore;

    /**
     * Start of the window last committed, compared with the next start to choose the slide
     * direction; its initial 0 has no effect because the first swap in init is not animated.
     */
    private long lastStartTimeInSec = 0;
    private int timeUnit;
    /**
     * Current window in seconds: start is the beginning of a day and end is the beginning of the
     * following day.
     */
    private long startTimeInSec;
    private long endTimeInSec;
    private ImageButton ibtAdd;

    private View lbtHeadDrop;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private RelativeLayout rlMask;
    private PopupWindow popWinViewMode;
    private View popWinViewModeView;
    private ImageView ivArrow;

    /**
     * Callers create instances through newInstance; the system uses this constructor on restore.
     */
    public FgTaskFD() {

    }

    /**
     * Arguments are attached only when extra is non-null, so a null extra leaves getArguments()
     * returning null.
     */
    public static FgTaskFD newInstance(Bundle extra) {
        FgTaskFD fg = new FgTaskFD();
        if (extra != null) {
            fg.setArguments(extra);
        }
        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ez_fg_taskfd, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are paired across onResume and onPause, so the analytics agent times
        // this screen only while it is in the foreground.
        MobclickAgent.onPageStart("TasksFD");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TasksFD");
    }

    @Override
    protected void init() {
        super.init();
        // getView() must be non-null here, so init has to run after onCreateView has returned the
        // inflated layout.
        lbtHeadDrop = getView().findViewById(R.id.drop_rlcbt);
        lbtHeadDrop.setClickable(false);
        ivArrow = (ImageView) getView().findViewById(R.id.drop_arrow);

        this.rlMask = (RelativeLayout) getView().findViewById(R.id.mask);

        this.tvTitle = (TextView) getView().findViewById(R.id.title);
        this.tvSubtitle = (TextView) getView().findViewById(R.id.subtitle);
        this.ibtAdd = (ImageButton) getView().findViewById(R.id.add);
        this.ibtAdd.setOnClickListener(onAddClick);

        // Starts on today's window; passing false commits the first child without a slide
        // animation.
        this.timeUnit = FgTaskFD.TimeUnit_Day;
        this.startTimeInSec = MyData.getDayBeginInSec();
        this.endTimeInSec = MyData.getNextDayBeginInSec();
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
        return R.id.lbt_fd;
    }

    @Override
    public int getDisplayMode() {
        // Requires init to have run, since fdCore is dereferenced here without a null check.
        return fdCore.getCurBigRank();
    }

    @Override
    public void setDisplayMode(int params) {
        // The params value is not read: any call resets the child to FD_Rank0, and the call has no
        // effect before init creates a child.
        if (fdCore != null) {
            fdCore.showBig(FgFDCore.FD_Rank0);
        }
    }

    // A positive pull distance moves to the previous day, otherwise to the next day
    public void changeFdCoreByPull(int dis) {
        // Example: with startTimeInSec at the beginning of day D, a pull of 40 moves start to D-1
        // and end to D, while a pull of 0 or -40 moves start to D+1 and end to D+2. In both
        // branches end is recomputed from the new start.
        if (dis > 0) {
            this.startTimeInSec = MyData.getPreDayBeginInSecFromSec(startTimeInSec);
            this.endTimeInSec = MyData.getNextDayBeginInSecFromSec(startTimeInSec);
        } else {
            this.startTimeInSec = MyData.getNextDayBeginInSecFromSec(startTimeInSec);
            this.endTimeInSec = MyData.getNextDayBeginInSecFromSec(startTimeInSec);
        }

        // Pull changes are always animated, so the slide direction comes from comparing the new
        // start with lastStartTimeInSec.
        showCoreByTime(true);
    }

    private void showCoreByTime(boolean isAnim) {
        // Keys the child reads: the window bounds in seconds and the time unit code.
        Bundle extra = new Bundle();
        extra.putLong("begin_time", startTimeInSec);
        extra.putLong("end_time", endTimeInSec);
        extra.putInt("time_unit", timeUnit);
        // A new child is built on every call instead of updating the old one; replace then removes
        // the previous child from the container.
        fdCore = FgFDCore.newInstance(extra);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (isAnim) {
            // Moving to an earlier or equal day slides the new child in from the top and the old
            // one out at the bottom; a later day slides the other way.
            if (lastStartTimeInSec >= startTimeInSec) {
                transaction.setCustomAnimations(R.anim.top_in, R.anim.bottom_out);
            } else {
                transaction.setCustomAnimations(R.anim.bottom_in, R.anim.top_out);
            }
        }

        // Recorded before commit so that the next call compares against this window's start.
        lastStartTimeInSec = startTimeInSec;
        // commit() runs asynchronously, so the child may not be attached yet when updateTitle
        // runs; the title depends only on startTimeInSec.
        transaction.replace(R.id.fdcontainer_fl, fdCore).commit();

        updateTitle();
    }

    private void updateTitle() {
        tvTitle.setVisibility(View.VISIBLE);
        tvSubtitle.setVisibility(View.VISIBLE);
        SimpleDateFormat mDateTimeFormater = new SimpleDateFormat("yyyy-MM");
        Calendar c = Calendar.getInstance();
        // Seconds are multiplied by 1000 for the millisecond APIs, so 86400 becomes 86400000; the
        // product is a long, which avoids int overflow.
        c.setTimeInMillis(startTimeInSec * 1000);
        // Title shows the day of the month in the default time zone. The subtitle shows the
        // abbreviated weekday, with the year and month as yyyy-MM on the line below.
        tvTitle.setText("" + c.get(Calendar.DAY_OF_MONTH));
        String weekday = DateUtils.formatDateTime(getActivity(), c.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_ALL);
        String yearMonth = mDateTimeFormater.format(startTimeInSec * 1000);

        tvSubtitle.setText(weekday + "\n" + yearMonth);
    }

    private View.OnClickListener onlbtDropClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A click while the popup is open closes it. Otherwise a new popup is built every
            // time, because the dismiss listener clears popWinViewMode.
            if (popWinViewMode != null && popWinViewMode.isShowing()) {
                popWinViewMode.dismiss();
            } else {
                popWinViewModeView = getActivity().getLayoutInflater()
                        .inflate(R.layout.ez_it_popwin_fd_line_mode, null, false);
                popWinViewMode = new PopupWindow(popWinViewModeView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The background drawable together with outside-touchable lets taps outside the
                // popup dismiss it, and focusable lets it take the back key.
                popWinViewMode.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans_black));
                popWinViewMode.setOutsideTouchable(true);
                popWinViewMode.setTouchable(true);
                popWinViewMode.setFocusable(true);
                popWinViewMode.showAsDropDown(lbtHeadDrop);
                popWinViewMode.setOnDismissListener(onPopWinDismiss);

                // The visible mask and the flipped arrow mark the open state; onPopWinDismiss
                // undoes both.
                rlMask.setVisibility(View.VISIBLE);
                ViewHelper.setRotation(ivArrow, 180);

                LinearLayout lbtFdMode = (LinearLayout) popWinViewModeView.findViewById(R.id.viewmode_fd_lbt);
                LinearLayout lbtLineMode = (LinearLayout) popWinViewModeView.findViewById(R.id.viewmode_line_lbt);
            }
        }
    };

    private PopupWindow.OnDismissListener onPopWinDismiss = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            // Clearing the field makes the next drop click build a fresh popup instead of reusing
            // this one.
            popWinViewMode = null;
            rlMask.setVisibility(View.GONE);
            ViewHelper.setRotation(ivArrow, 0);
        }
    };

    private View.OnClickListener onWinItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dismissing runs onPopWinDismiss, which nulls popWinViewMode, so this needs the popup
            // to exist when clicked.
            popWinViewMode.dismiss();
        }
    };

    private View.OnClickListener onAddClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(getActivity(), EzAcTask.class);

            Bundle extra = new Bundle();

            // Rank is sent as a string only when the child's current rank differs from FD_Rank0,
            // so the default rank sends no extra.
            if (fdCore.getCurBigRank() != FgFDCore.FD_Rank0) {
                extra.putString("rank", "" + fdCore.getCurBigRank());
            }

            // For today no start_at is sent. For any other shown day, the editor gets a default
            // schedule start derived from that day's beginning, as a decimal string of seconds.
            if (!MyData.isTodayInSec(startTimeInSec)) {
                extra.putString("start_at", "" + MyData.getDefaultScheduleStartInSecFromSec(startTimeInSec));
            }
            i.putExtras(extra);
            startActivity(i);
            // Called right after startActivity so the right-in/stay animation applies to this
            // transition.
            getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
        }
    };
}
