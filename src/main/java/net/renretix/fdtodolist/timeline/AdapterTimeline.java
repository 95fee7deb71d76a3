/*
 * Binds a list of string maps to timeline rows, where each map becomes either a date header row
 * (when it has an "is_date" key) or a task row. Views are recycled through a ViewHolder stored in
 * the row's tag, so every bind must reset each visibility, state and listener it touches. Click
 * listeners come in through the constructor and the setters, and each clickable view is tagged
 * with its item map so a shared listener can tell which entry was tapped. Times in the maps are
 * seconds since the epoch and are multiplied by 1000 before formatting.
 */
package net.renretix.fdtodolist.timeline;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.fenvefen.xsqlite.util.Access;

import com.zaltedor.ggg.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.renretix.fdtodolist.common.MyAlert;

/**
 * 时间轴
 */
public class AdapterTimeline extends ArrayAdapter<Map<String, String>> {
    private Context mContext;

    /**
     * Same list object handed to the superclass, so data.get(position) reads the entries whose
     * count ArrayAdapter reports.
     */
    private ArrayList<Map<String, String>> data;
    /**
     * Receives taps on a task row's state toggle; the toggle's tag holds that row's map.
     */
    private View.OnClickListener onTbtClickListener;
    private View.OnClickListener onItemClickListener;
    /**
     * Read in getView for each header row, so a change applies to rows bound after the call.
     */
    private boolean isShowAdd = false;
    private View.OnClickListener onAddClickListener;

    /**
     * Localized all-day label, read once in the constructor and reused for every all-day task row.
     */
    private String allDay = "";

    public AdapterTimeline(Context context, int resource, List<Map<String, String>> objects) {
        super(context, resource, objects);
        this.mContext = context;
        data = (ArrayList<Map<String, String>>) objects;
        allDay = mContext.getString(R.string.label_allday);
    }

    /**
     * Like the first constructor, but also sets the listener attached to each task row's outer
     * layout.
     */
    public AdapterTimeline(Context context, int resource, List<Map<String, String>> objects,
                           View.OnClickListener onItemClickListener) {
        super(context, resource, objects);
        this.mContext = context;
        data = (ArrayList<Map<String, String>>) objects;
        allDay = mContext.getString(R.string.label_allday);
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnTbtClickListener(View.OnClickListener onTbtClickListener) {
        this.onTbtClickListener = onTbtClickListener;
    }

    public void setAddClickListener(View.OnClickListener onAddClickListener) {
        this.onAddClickListener = onAddClickListener;
    }

    public void showAdd(boolean isShowAdd) {
        this.isShowAdd = isShowAdd;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    static class ViewHolder {
        RelativeLayout leve1;
        ToggleButton tkBtState;//task状态btn
        TextView tkTvTime;//task时间
        LinearLayout tkllcTask;//task容器
        TextView tkTvTask;//taskTitle
        TextView tvAlarm; //任务提醒
        LinearLayout lcAlarm;//提醒底色容器

        ImageView ivSub;//附属任务
        ImageView ivRepeat;//重复标记
        ImageView ivMember;//多个成员

        TextView dtTvDate;//日期
        TextView dtTvDay;//天

        ImageButton ibtAdd;//添加
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Inflate only when no recycled row is offered; otherwise reuse the holder saved in its
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ez_at_timeline, null);
            holder = new ViewHolder();
            holder.leve1 = (RelativeLayout) convertView.findViewById(R.id.level1);
            holder.tkBtState = (ToggleButton) convertView.findViewById(R.id.timeline_tbt);
            holder.tkTvTime = (TextView) convertView.findViewById(R.id.timeline_tv_time);
            holder.tkllcTask = (LinearLayout) convertView.findViewById(R.id.timeline_lc_task);
            holder.tkTvTask = (TextView) convertView.findViewById(R.id.timeline_tv_task);
            holder.tvAlarm = (TextView) convertView.findViewById(R.id.timeline_tv_alarm);
            holder.lcAlarm = (LinearLayout) convertView.findViewById(R.id.lc_alarm);
            holder.ivSub = (ImageView) convertView.findViewById(R.id.iv_subtask);
            holder.ivRepeat = (ImageView) convertView.findViewById(R.id.iv_repeat);
            holder.ivMember = (ImageView) convertView.findViewById(R.id.iv_member);
            holder.dtTvDate = (TextView) convertView.findViewById(R.id.timeline_tv_date);
            holder.dtTvDay = (TextView) convertView.findViewById(R.id.timeline_tv_day);
            holder.ibtAdd = (ImageButton) convertView.findViewById(R.id.timeline_ibt_add);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, String> item = data.get(position);
        // The header test checks only that the key exists, so any value, even an empty one, makes
        // a date row.
        if (item.containsKey("is_date")) {
            //日期行
            holder.tkBtState.setVisibility(View.INVISIBLE);
            holder.tkTvTime.setVisibility(View.INVISIBLE);
            holder.tkllcTask.setVisibility(View.INVISIBLE);
            holder.dtTvDate.setVisibility(View.VISIBLE);
            holder.dtTvDay.setVisibility(View.VISIBLE);
            // The add button's tag carries the header map, so its listener can tell which day was
            // tapped.
            if (isShowAdd) {
                holder.ibtAdd.setVisibility(View.VISIBLE);
                holder.ibtAdd.setTag(item);
                holder.ibtAdd.setOnClickListener(onAddClickListener);
            } else {
                holder.ibtAdd.setVisibility(View.INVISIBLE);
            }

            // A missing or unparsable "day_time" leaves 0, so the header shows the epoch day
            // rather than failing.
            long date = 0;
            try {
                date = Long.parseLong(item.get("day_time"));
            } catch (Exception e) {
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date * 1000);
            // Weekday and date, abbreviated, formatted for the device locale and default time zone
            // from the seconds value times 1000.
            holder.dtTvDate.setText(DateUtils.formatDateTime(getContext(), date * 1000,
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                    + "");
            holder.dtTvDay.setText(c.get(Calendar.DAY_OF_MONTH) + "");

            // Header rows are disabled and get no item listener, but the last line still tags them
            // with their map.
            holder.leve1.setEnabled(false);

        } else {
            //任务行
            holder.dtTvDate.setVisibility(View.INVISIBLE);
            holder.dtTvDay.setVisibility(View.INVISIBLE);
            holder.ibtAdd.setVisibility(View.INVISIBLE);

            holder.tkBtState.setVisibility(View.VISIBLE);
            holder.tkllcTask.setVisibility(View.VISIBLE);
            holder.tkTvTask.setVisibility(View.VISIBLE);
            holder.tkTvTime.setVisibility(View.VISIBLE);

            holder.tkTvTask.setText(item.get("name"));

            //任务状态
            int rank = 1;
            int status = 0;
            int role = Access.ROLE_BASE_MEMBER;
            boolean canEdit = false;
            try {
                rank = Integer.parseInt(item.get("rank"));
            } catch (Exception e) {
            }
            try {
                if (item.containsKey("check_status")) {
                    status = Integer.parseInt(item.get("check_status"));
                }
            } catch (Exception e) {
            }
            try {
                role = Integer.parseInt(item.get("role"));
            } catch (Exception e) {
            }
            // The raw role is reduced to a base role first; only a base admin or participant gets
            // an enabled toggle.
            role = Access.getBaseRole(role);
            if (role == Access.ROLE_BASE_ADMIN || role == Access.ROLE_BASE_PARTICIPANT) {
                canEdit = true;
            }
            // A rank outside 1 to 4 sets no background, so the view keeps whatever background it
            // already had.
            if (rank == 1) {
                holder.tkBtState.setBackgroundResource(R.drawable.sel_tc_r1);
            } else if (rank == 2) {
                holder.tkBtState.setBackgroundResource(R.drawable.sel_tc_r2);
            } else if (rank == 3) {
                holder.tkBtState.setBackgroundResource(R.drawable.sel_tc_r3);
            } else if (rank == 4) {
                holder.tkBtState.setBackgroundResource(R.drawable.sel_tc_r4);
            }
            // Only a status of exactly 1 shows as checked; any other value, or none, shows
            // unchecked.
            if (status == 1) {
                holder.tkBtState.setChecked(true);
            } else {
                holder.tkBtState.setChecked(false);
            }
            if (canEdit) {
                holder.tkBtState.setEnabled(true);
            } else {
                holder.tkBtState.setEnabled(false);
            }

            //时间
            long scheduleStart = 0;
            // "start_at" is in seconds; on failure it stays 0, and HH:mm then shows midnight of
            // the epoch in the local zone.
            try {
                scheduleStart = Long.parseLong(item.get("start_at")) * 1000;
            } catch (Exception e) {
            }
            if (item.get("is_all_day").equals("1")) {
                holder.tkTvTime.setText(allDay);
            } else {
                // Example: start_at "3600" becomes 3600000 ms, which formats as 01:00 when the
                // default zone is UTC.
                holder.tkTvTime.setText(new SimpleDateFormat("HH:mm").format(scheduleStart));
            }

            //闹钟提醒
            if (item.containsKey("alert_time")) {
                holder.lcAlarm.setVisibility(View.VISIBLE);
                String alertTime = item.get("alert_time");
                String alertTip = MyAlert.getAlertDis(alertTime, item.get("is_all_day"), getContext());
                holder.tvAlarm.setText(alertTip);
            } else {
                holder.lcAlarm.setVisibility(View.GONE);
            }

            // Missing or unparsable counts stay 0, which hides the subtask icon.
            int subTaskNum = 0;
            if (item.containsKey("subtask_num")) {
                try {
                    subTaskNum = Integer.parseInt(item.get("subtask_num"));
                } catch (Exception e) {
                }
            }
            if (subTaskNum > 0) {
                holder.ivSub.setVisibility(View.VISIBLE);
            } else {
                holder.ivSub.setVisibility(View.GONE);
            }

            int memberNum = 0;
            if (item.containsKey("member_num")) {
                try {
                    memberNum = Integer.parseInt(item.get("member_num"));
                } catch (Exception e) {
                }
            }
            // The member icon needs more than one member, so a task with a single member shows no
            // icon.
            if (memberNum > 1) {
                holder.ivMember.setVisibility(View.VISIBLE);
            } else {
                holder.ivMember.setVisibility(View.GONE);
            }

            int isRepeat = 0;
            try {
                // Any nonzero value shows the repeat icon; a missing or unparsable value counts as
                // 0 and hides it.
                isRepeat = Integer.parseInt(item.get("is_repeat"));
            } catch (Exception e) {
            }
            if (isRepeat == 0) {
                holder.ivRepeat.setVisibility(View.GONE);
            } else {
                holder.ivRepeat.setVisibility(View.VISIBLE);
            }

            holder.tkBtState.setTag(item);
            holder.tkBtState.setOnClickListener(onTbtClickListener);
            // Re-enabled here because a recycled view may last have been a disabled header row.
            holder.leve1.setEnabled(true);
            holder.leve1.setOnClickListener(onItemClickListener);
        }
        holder.leve1.setTag(item);
        return convertView;
    }

}
