package net.renretix.fdtodolist.appwidget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zaltedor.ggg.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The list of the home-screen widget: a row per task of today (AppWidgetAllSpaceHelper.getTodayTasks).
 * A tap on a row fills the provider's CoreService template with appwidget_item_view_click and the
 * task (opened in EzAcTask), a tap on its check with appwidget_item_check_click, schedule_id and
 * start_at (checked through CheckHelper).
 */
public class ListRemoteViewsService extends RemoteViewsService {

	public static final String Action_View_Click = "net.renretix.fdtodolist.appwidget_item_view_click";
	public static final String Action_Check_Click = "net.renretix.fdtodolist.appwidget_item_check_click";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListRemoteViewsFactory(getApplicationContext());
	}

	public static class ListRemoteViewsFactory implements RemoteViewsFactory {

		private static final int[] Rank_Checks = { R.drawable.sel_bg_check_detailtask_r1,
				R.drawable.sel_bg_check_detailtask_r2, R.drawable.sel_bg_check_detailtask_r3,
				R.drawable.sel_bg_check_detailtask_r4 };

		private Context mContext;
		private ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		public ListRemoteViewsFactory(Context context) {
			mContext = context;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			rows = AppWidgetAllSpaceHelper.getTodayTasks();
		}

		@Override
		public void onDestroy() {
			rows.clear();
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			Map<String, String> item = rows.get(position);
			RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.ez_it_app_widget);
			rv.setTextViewText(R.id.tv_widget_title, item.get("name"));
			rv.setTextViewText(R.id.tv_widget_time, timeText(item));

			int rank = 1;
			try {
				rank = Integer.parseInt(item.get("rank"));
			} catch (Exception e) {
			}
			if (rank < 1 || rank > 4) {
				rank = 1;
			}
			boolean checked = "1".equals(item.get("check_status"));
			rv.setImageViewResource(R.id.iv_widget_check, checked ? R.drawable.icon_checked : Rank_Checks[rank - 1]);

			Bundle view = new Bundle();
			view.putString("team_id", item.get("team_id"));
			view.putString("uid", item.get("uid"));
			view.putString("schedule_id", item.get("schedule_id"));
			view.putString("start_at", item.get("start_at"));
			view.putString("end_at", item.get("end_at"));
			Intent viewIntent = new Intent(Action_View_Click);
			viewIntent.putExtras(view);
			rv.setOnClickFillInIntent(R.id.ll_widget_item, viewIntent);

			Intent checkIntent = new Intent(Action_Check_Click);
			checkIntent.putExtra("schedule_id", item.get("schedule_id"));
			checkIntent.putExtra("start_at", item.get("start_at"));
			rv.setOnClickFillInIntent(R.id.iv_widget_check, checkIntent);
			return rv;
		}

		private String timeText(Map<String, String> item) {
			if ("1".equals(item.get("is_all_day"))) {
				return mContext.getString(R.string.label_allday);
			}
			try {
				long startAt = Long.parseLong(item.get("start_at"));
				return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(startAt * 1000));
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
	}
}
