/*
 * Shows a task's schedule as begin and end labels, each split into a small and a big text, with a
 * repeat description below. It also writes schedule changes to the database. The schedule and
 * repeat maps live in the shared TaskData. setSchedule replaces them, and in View mode also
 * updates the stored schedule row when start, end, all-day or repeat flag differ. It then notifies
 * the optional ScheduleChangeListener. save inserts a new schedule row, plus a repeat row linked
 * to it by the schedule's uid. Stored times are seconds, which showContent multiplies by 1000 for
 * the Android date APIs.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MSchedule;
import cn.fenvefen.xsqlite.model.MScheduleRepeat;
import cn.fenvefen.xsqlite.table.TSchedule;
import cn.fenvefen.xsqlite.table.TScheduleRepeat;
import cn.fenvefen.xsqlite.util.BatchData;

import com.zaltedor.ggg.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;
import net.renretix.fdtodolist.util.Repeat;

public class CWTaskTimeBar extends CWTaskBaseBar {

    /**
     * Fired at the end of every setSchedule call, after TaskData has been updated.
     */
    public interface ScheduleChangeListener {
        public void onScheduleChange();
    }

    private TextView tvBeginSmall;
    private TextView tvBeginBig;

    private TextView tvEndSmall;
    private TextView tvEndBig;

    private TextView tvRepeat;

    private ImageView ivTimeConnector;

    private ScheduleChangeListener scheduleChangeListener;

    public CWTaskTimeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public CWTaskTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CWTaskTimeBar(Context context) {
        super(context);

    }

    @Override
    public void init(TaskData d) {
        super.init(d);

        LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_task_timebar, this);

        setBackgroundResource(R.drawable.sel_bg_taskproperbar);

        tvBeginSmall = (TextView) findViewById(R.id.timebar_tv_begin_small);
        tvBeginBig = (TextView) findViewById(R.id.timebar_tv_begin_big);

        tvEndSmall = (TextView) findViewById(R.id.timebar_tv_end_small);
        tvEndBig = (TextView) findViewById(R.id.timebar_tv_end_big);

        tvRepeat = (TextView) findViewById(R.id.timebar_tv_repeat);

        ivTimeConnector = (ImageView) findViewById(R.id.timebar_iv_timeconnector);

        updateDisplay();
    }

    @Override
    public void updateStatus() {
        if (data.canEdit()) {
            setEnabled(true);
            // An editable bar gets the larger vertical padding and a read-only bar the smaller
            // one.
            setPadding(0, paddingBig, 0, paddingBig);
        } else {
            setEnabled(false);
            setPadding(0, paddingSmall, 0, paddingSmall);
        }
    }

    @Override
    public void updateContent() {
        // Every branch draws straight from the current TaskData, so no loading happens here.
        if (data.getRepeat() == null) {
            if (data.getOpenMode() == TkEmOpenMode.New) {
                showContent();
            } else {
                showContent();
            }
        } else {
            showContent();
        }

    }

    @Override
    public void setOnItemClick(OnClickListener listener) {
        super.setOnItemClick(listener);
        // Tagging the view with its property lets one shared listener tell which property bar was
        // clicked.
        setTag(TkEmProperty.TimeBar);
        setOnClickListener(listener);
    }

    public void setScheduleChangeListener(ScheduleChangeListener listener) {
        scheduleChangeListener = listener;
    }

    /**
     * Each new value starts at -1, which means "not parsed". A field left at -1 is left out of the
     * update.
     */
    public void setSchedule(Map<String, String> scheduleData, Map<String, String> repeatData) {
        if (data.getOpenMode() == TkEmOpenMode.View) {
            if (scheduleData != null) {
                long newBeginTime = -1;
                long newEndTime = -1;
                int newIsAllDay = -1;
                int newRepeatStatus = -1;

                long oldBeginTime = data.getScheduleAttrAsLong("start_at");
                long oldEndTime = data.getScheduleAttrAsLong("end_at");
                int oldIsAllDay = data.getScheduleAttrAsInt("is_all_day");
                int oldRepeatStatus = data.getScheduleAttrAsInt("is_repeat");

                // Parsing stops at the first failure. For example, a missing "end_at" leaves end,
                // all-day and repeat at -1. Only the start is then written, but the update still
                // runs because -1 differs from the stored values.
                try {
                    newBeginTime = Long.parseLong(scheduleData.get("start_at"));
                    newEndTime = Long.parseLong(scheduleData.get("end_at"));
                    newIsAllDay = Integer.parseInt(scheduleData.get("is_all_day"));
                    int repeatMode = Repeat.getRepeatMode(repeatData);
                    // The repeat mode is reduced to a 0/1 flag: mode 0 means no repeat.
                    if(repeatMode==0)
                        newRepeatStatus=0;
                    else
                        newRepeatStatus=1;
                } catch (Exception e) {

                }

                // 仅当时间有变化时才进行更新MSchedule
                if (oldBeginTime != newBeginTime || oldEndTime != newEndTime || oldIsAllDay != newIsAllDay
                        || oldRepeatStatus != newRepeatStatus) {
                    // Every parsed field is written, not only the changed ones. The row is chosen
                    // by the schedule's uid.
                    MSchedule mSchedule = new MSchedule(data.getTaskAttrAsInt("team_id"));
                    mSchedule.setSync(true);

                    if (newBeginTime != -1)
                        mSchedule.setData("start_at", newBeginTime);

                    if (newEndTime != -1)
                        mSchedule.setData("end_at", newEndTime);

                    if (newIsAllDay != -1)
                        mSchedule.setData("is_all_day", newIsAllDay);

                    if (newRepeatStatus != -1)
                        mSchedule.setData("is_repeat", newRepeatStatus);

                    Condition c = new Condition();
                    c.rawAdd("uid", data.getScheduleAttrAsStr("uid"));
                    mSchedule.update(c);
                }
            }
        }

        // TaskData is updated in every mode. A null scheduleData keeps the old schedule, but
        // repeatData is always stored, so null clears the repeat and hides tvRepeat.
        if (scheduleData != null)
            data.setSchedule(scheduleData);
        data.setRepeat(repeatData);

        if (scheduleChangeListener != null)
            scheduleChangeListener.onScheduleChange();
    }

    private void showContent() {
        // Stored seconds become milliseconds. For example, 1,700,000,000 becomes
        // 1,700,000,000,000.
        long beginTime = data.getScheduleAttrAsLong("start_at") * 1000;
        long endTime = data.getScheduleAttrAsLong("end_at") * 1000;
        int isAllDay = data.getScheduleAttrAsInt("is_all_day");

        String today = getContext().getString(R.string.label_today);
        int flagBeginBig = DateUtils.FORMAT_ABBREV_ALL;
        int flagBeginSmall = DateUtils.FORMAT_ABBREV_ALL;
        int flagEndBig = DateUtils.FORMAT_ABBREV_ALL;
        int flagEndSmall = DateUtils.FORMAT_ABBREV_ALL;

        // The Time objects let begin, end and now be compared by calendar day through year and
        // yearDay.
        Time beginT = new Time();
        Time endT = new Time();
        Time nowT = new Time();

        beginT.set(beginTime);
        endT.set(endTime);
        nowT.setToNow();

        // An all-day schedule shows dates only. A begin date of today shows the today label in the
        // big text with the small text empty. Any other date shows the abbreviated month and day
        // in the big text and the year in the small text.
        if (isAllDay == 1) {
            if (DateUtils.isToday(beginTime)) {
                tvBeginSmall.setText("");
                tvBeginBig.setText(today);
            } else {
                flagBeginBig = flagBeginBig | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR;
                tvBeginBig.setText(DateUtils.formatDateTime(getContext(), beginTime, flagBeginBig));
                tvBeginSmall.setText(new SimpleDateFormat("yyyy", Locale.getDefault()).format(beginTime));
            }

            // An end on the same calendar day as the begin hides the connector and clears the end
            // texts, so a one-day event shows a single date. INVISIBLE keeps the connector's space
            // in the layout.
            if (endT.year == beginT.year && endT.yearDay == beginT.yearDay) {
                // 隐藏timeconnector和结束日期
                ivTimeConnector.setVisibility(View.INVISIBLE);
                tvEndBig.setText("");
                tvEndSmall.setText("");
            } else {
                if (DateUtils.isToday(endTime)) {
                    ivTimeConnector.setVisibility(View.VISIBLE);
                    tvEndSmall.setText("");
                    tvEndBig.setText(today);
                } else {
                    flagEndBig = flagEndBig | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
                    ivTimeConnector.setVisibility(View.VISIBLE);
                    tvEndBig.setText(DateUtils.formatDateTime(getContext(), endTime, flagEndBig));
                    tvEndSmall.setText(new SimpleDateFormat("yyyy", Locale.getDefault()).format(endTime));
                }
            }

        } else {
            // A timed schedule always shows the connector, because begin and end times are both
            // displayed.
            ivTimeConnector.setVisibility(View.VISIBLE);

            // A begin today puts the today label in the small text and only the 24-hour time, such
            // as 09:30, in the big text.
            if (DateUtils.isToday(beginTime)) {
                tvBeginSmall.setText(today);

                flagBeginBig = flagBeginBig | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
                tvBeginBig.setText(DateUtils.formatDateTime(getContext(), beginTime, flagBeginBig));
            } else {
                if (beginT.year != nowT.year) {
                    flagBeginSmall = flagBeginSmall | DateUtils.FORMAT_SHOW_YEAR;
                }

                flagBeginSmall = flagBeginSmall | DateUtils.FORMAT_SHOW_DATE;

                flagBeginBig = flagBeginBig | DateUtils.FORMAT_SHOW_TIME;
                tvBeginBig.setText(DateUtils.formatDateTime(getContext(), beginTime, flagBeginBig));
                // For other days the big text shows the time and the small text the full date,
                // such as 2024-03-05.
                tvBeginSmall.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(beginTime));
            }

            // 设置end部分
            if (endT.year == beginT.year && endT.yearDay == beginT.yearDay) {
                // An end on the begin's day needs no date again, so only the end time is shown.
                // For example, 09:00 to 17:00 on one day shows "17:00" as the end.
                tvEndSmall.setText("");

                flagEndBig = flagEndBig | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
                tvEndBig.setText(DateUtils.formatDateTime(getContext(), endTime, flagEndBig));
            } else {
                if (DateUtils.isToday(endTime)) {
                    // An end today shows the today label instead of a date, with the 24-hour time
                    // in the big text.
                    tvEndSmall.setText(today);

                    flagEndBig = flagEndBig | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
                    tvEndBig.setText(DateUtils.formatDateTime(getContext(), endTime, flagEndBig));
                } else {
                    if (endT.year != beginT.year) {
                        flagEndSmall = flagEndSmall | DateUtils.FORMAT_SHOW_YEAR;
                    }

                    flagEndSmall = flagEndSmall | DateUtils.FORMAT_SHOW_DATE;

                    flagEndBig = flagEndBig | DateUtils.FORMAT_SHOW_TIME;
                    tvEndBig.setText(DateUtils.formatDateTime(getContext(), endTime, flagEndBig));
                    // Any other end day shows its time in the big text and its full yyyy-MM-dd
                    // date in the small text.
                    tvEndSmall.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(endTime));
                }
            }
        }

        // With no repeat map the repeat line is removed from the layout. Otherwise it shows the
        // text built from the repeat map.
        if (data.getRepeat() == null)
            tvRepeat.setVisibility(View.GONE);
        else {
            tvRepeat.setVisibility(View.VISIBLE);
            tvRepeat.setText(Repeat.getRepeatDescribe(data.getRepeat(), getContext()));
        }
    }

    /**
     * Returns TaskData's own schedule map, so changes to it reach the data that showContent and
     * save read.
     */
    public Map<String, String> getSchedule() {
        return data.getSchedule();
    }

    public Map<String, String> getRepeat() {
        return data.getRepeat();
    }

    /**
     * Inserts a new schedule row and, if a repeat exists, a repeat row. The repeat row is linked
     * through schedule_id, the schedule map's uid, which is given one before the insert when it
     * has none.
     */
    public void save() {
        Log.d("ICY", "the schedule data is:" + data.getSchedule().toString());

        // The link columns are put into the map before it is copied into the model, because the
        // copy reads only the map.
        data.setScheduleAttr("task_id", data.getTaskAttrAsStr("uid"));

        // Like setSchedule, the repeat mode becomes "0" for none and "1" for any other mode.
        int repeatMode = Repeat.getRepeatMode(data.getRepeat());
        if(repeatMode==0)
            data.setScheduleAttr("is_repeat", "0");
        else
            data.setScheduleAttr("is_repeat", "1");
        data.setScheduleAttr("user_id", DUserInfo.getInstance().getUserIdAsStr());
        data.setScheduleAttr("team_id", data.getSpaceId());

        MSchedule mSchedule = new MSchedule(data.getSpaceId());
        mSchedule.setSync(true);
        // A uid already in the map is kept. Otherwise one is taken from the model before the copy,
        // so the row is inserted with it and the repeat row can refer to it.
        if (TextUtils.isEmpty(data.getScheduleAttrAsStr("uid")))
            data.setScheduleAttr("uid", mSchedule.getUID());
        BatchData.fromMapToTargetModel(TSchedule.Table_Columns, mSchedule, data.getSchedule());
        mSchedule.add();

        if (data.getRepeat() != null) {
            // schedule_id is set only after the schedule uid is final, which ties the repeat row
            // to the row just inserted.
            data.setRepeatAttr("schedule_id", data.getScheduleAttrAsStr("uid"));
            data.setRepeatAttr("task_id", data.getTaskAttrAsStr("uid"));

            MScheduleRepeat mScheduleRepeat = new MScheduleRepeat(data.getSpaceId());
            mScheduleRepeat.setSync(true);
            BatchData.fromMapToTargetModel(TScheduleRepeat.Table_Columns, mScheduleRepeat, data.getRepeat());

            // The repeat uid is made from a flag derived from the repeat map. It is set on the
            // model directly because the copy above ran before the map had it, and it is stored in
            // the map too so TaskData matches the inserted row.
            String uid = mScheduleRepeat.getUID(MScheduleRepeat.getUIDFlag(data.getRepeat()));
            data.setRepeatAttr("uid", uid);
            mScheduleRepeat.setData("uid", uid);
            mScheduleRepeat.add();
        }
    }

}
