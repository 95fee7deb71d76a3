/*
 * Supplies the widget list's rows through a RemoteViewsFactory. The factory reloads today's tasks
 * in onDataSetChanged and renders each task as a name, a time and a check icon chosen by rank.
 * Each row gets two fill-in intents, one on the root to open the task and one on the check icon,
 * carrying the extras the receiving side reads. The factory keeps the list between reloads, and
 * getViewAt reads it by position.
 */
package net.renretix.fdtodolist.appwidget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zaltedor.ggg.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * The rows of the widget's list (MyAppWidgetProvider_4_4): today's tasks of all spaces, from
 * AppWidgetAllSpaceHelper. A tap on a row opens the task and a tap on its check button checks it:
 * both go through the list's PendingIntent template to CoreService, whose action and extras come
 * from the row's fill-in intents.
 */
public class ListRemoteViewsService extends RemoteViewsService {

	/**
	 * Row-tap action. The row's fill-in intent carries team_id, uid, schedule_id, start_at and
	 * end_at.
	 */
	public static final String Action_ItemViewClick = "net.renretix.fdtodolist.appwidget_item_view_click";
	/**
	 * Check-icon action. The fill-in intent carries only schedule_id and start_at.
	 */
	public static final String Action_ItemCheckClick = "net.renretix.fdtodolist.appwidget_item_check_click";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// A new factory is built on each call, holding the application context rather than the
		// service.
		return new ListRemoteViewsFactory(getApplicationContext());
	}

	private static class ListRemoteViewsFactory implements RemoteViewsFactory {

		private Context mContext;
		private ArrayList<Map<String, String>> taskList = new ArrayList<Map<String, String>>();

		public ListRemoteViewsFactory(Context context) {
			mContext = context;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			// The whole list is replaced by a fresh query each time the widget's data is marked
			// changed.
			taskList = AppWidgetAllSpaceHelper.getTodayTaskList();
		}

		@Override
		public void onDestroy() {
			taskList.clear();
		}

		@Override
		public int getCount() {
			return taskList.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			Map<String, String> item = taskList.get(position);
			RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.ez_app_widget_item);
			rv.setTextViewText(R.id.appwidget_item_tv_name, item.get("name"));
			if ("1".equals(item.get("is_all_day"))) {
				rv.setTextViewText(R.id.appwidget_item_tv_time, mContext.getString(R.string.label_allday));
			} else {
				// start_at is in seconds
				rv.setTextViewText(R.id.appwidget_item_tv_time,
						new SimpleDateFormat("HH:mm").format(Long.parseLong(item.get("start_at")) * 1000));
			}
			String rank = item.get("rank");
			// Ranks 2 to 4 get their own icon. Rank 1, a missing rank or any other value falls
			// back to sel_tc_r1.
			if ("2".equals(rank)) {
				rv.setImageViewResource(R.id.appwidget_item_iv_check, R.drawable.sel_tc_r2);
			} else if ("3".equals(rank)) {
				rv.setImageViewResource(R.id.appwidget_item_iv_check, R.drawable.sel_tc_r3);
			} else if ("4".equals(rank)) {
				rv.setImageViewResource(R.id.appwidget_item_iv_check, R.drawable.sel_tc_r4);
			} else {
				rv.setImageViewResource(R.id.appwidget_item_iv_check, R.drawable.sel_tc_r1);
			}

			// opens the task in EzAcTask's View mode, in the task's own space
			Bundle viewBundle = new Bundle();
			viewBundle.putString("team_id", item.get("team_id"));
			viewBundle.putString("uid", item.get("uid"));
			viewBundle.putString("schedule_id", item.get("schedule_id"));
			viewBundle.putString("start_at", item.get("start_at"));
			viewBundle.putString("end_at", item.get("end_at"));
			Intent viewIntent = new Intent(Action_ItemViewClick);
			viewIntent.putExtras(viewBundle);
			// The fill-in intent is merged into the list's PendingIntent template, so a tap on the
			// root sends Action_ItemViewClick with these extras.
			rv.setOnClickFillInIntent(R.id.appwidget_item_root, viewIntent);

			// checks this occurrence through CheckHelper.checkByScheduleData
			Bundle checkBundle = new Bundle();
			checkBundle.putString("schedule_id", item.get("schedule_id"));
			checkBundle.putString("start_at", item.get("start_at"));
			Intent checkIntent = new Intent(Action_ItemCheckClick);
			checkIntent.putExtras(checkBundle);
			// The check icon has its own fill-in intent, so a tap there sends the check action
			// instead of opening the task.
			rv.setOnClickFillInIntent(R.id.appwidget_item_iv_check, checkIntent);
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the framework show its default loading view.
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
			// Ids are row positions, so they change whenever the list reloads.
			return false;
		}
	}
}
