/*
 * Builds the home-screen widget's views and keeps its list fresh. On update it binds the list to
 * ListRemoteViewsService and sets a click template that starts CoreService, but only on API 11 and
 * up. It wires the add button to EzAcTask and the logo to Main, then pushes one RemoteViews to
 * every instance of this provider. onReceive listens for a custom data-changed broadcast and tells
 * the manager that the list data of all instances changed, which makes the list's adapter reload
 * its items.
 */
package net.renretix.fdtodolist.appwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

import net.renretix.fdtodolist.service.CoreService;
import net.renretix.fdtodolist.task.EzAcTask;

public class MyAppWidgetProvider_4_4 extends AppWidgetProvider {
	
	@SuppressLint("NewApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
        // Updating by component rather than by the passed ids applies the same views to every
        // placed instance of this widget.
        ComponentName thisWidget = new ComponentName(context,MyAppWidgetProvider_4_4.class);
        
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.ez_app_widget);
		
		// Collection widgets are only available from 3.0
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Intent serviceIntent = new Intent(context,ListRemoteViewsService.class);
			// The service gets only the first id of the batch, so every instance's list is backed
			// by an intent carrying that one id.
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[0]);
			// API 14 and up use the two-argument overload; API 11–13 need the overload that also
			// takes the widget id.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				remoteViews.setRemoteAdapter(R.id.list, serviceIntent);
		     } else {
		    	 remoteViews.setRemoteAdapter(appWidgetIds[0], R.id.list, serviceIntent);
		     }
			// The empty view shows whenever the remote adapter reports zero items.
			remoteViews.setEmptyView(R.id.list, R.id.emptyview);
			
			Intent clickIntent = new Intent(context,CoreService.class);
			// Setting the data to the intent's own URI form gives it a data value, which intent
			// matching compares, and FLAG_UPDATE_CURRENT then refreshes any existing matching
			// PendingIntent instead of making a new one.
			clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent clickPI = PendingIntent.getService(context, 0 , clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// A template is needed because list rows cannot carry their own PendingIntents; each
			// row's fill-in intent is merged into this one when it is clicked.
			remoteViews.setPendingIntentTemplate(R.id.list, clickPI);
		}
		
		Intent intentToAdd = new Intent(context, EzAcTask.class);
		intentToAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code -1 here and 0 for the logo keep the request codes of the two activity
		// PendingIntents apart.
		PendingIntent pendingIntentToAdd = PendingIntent.getActivity(context, -1, intentToAdd,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.ibt_add, pendingIntentToAdd);
		
		Intent intentToMain = new Intent(Intent.ACTION_MAIN);
		intentToMain.addCategory(Intent.CATEGORY_LAUNCHER);
		intentToMain.setClass(context, Main.class);
		intentToMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntentToMain = PendingIntent.getActivity(context, 0,
				intentToMain, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.ibt_logo, pendingIntentToMain);
		
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);

	}
	
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
	    super.onReceive(context, intent);
	    // Other actions are left to the superclass, which dispatches the standard widget
	    // broadcasts such as update to onUpdate.
	    if(intent.getAction().equals("net.renretix.fdtodolist.appwidget_data_changed")){
	        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	        ComponentName cn = new ComponentName(context, MyAppWidgetProvider_4_4.class);
	        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        // The ids are looked up fresh from the manager, so instances added after the last
		        // update are refreshed too.
		        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.list);
			}
	    }
	}
}
