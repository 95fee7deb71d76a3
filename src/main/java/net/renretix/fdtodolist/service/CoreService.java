/*
 * Long-running started service that reacts to system events, app commands and in-process
 * broadcasts by handing work to helper objects for sync, alerts, push tags, widgets, notifications
 * and team or member data. onCreate builds the helpers and a Volley queue and registers a local
 * receiver. It then loads the database and user and team info in the background. When that load
 * finishes, the static prepared flag is set and an init_data_prepared broadcast goes out. Start
 * intents arrive through onStartCommand and local broadcasts through coreBroadCastReceiver; both
 * feed the same helper instances, and most of their branches run only when DUserInfo reports a
 * login.
 */
package net.renretix.fdtodolist.service;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.android.pushservice.PushManager;

import java.util.ArrayList;

import net.renretix.fdtodolist.appwidget.AppWidgetAllSpaceHelper;
import net.renretix.fdtodolist.task.EzAcTask;
import net.renretix.fdtodolist.util.AlertHelper;
import net.renretix.fdtodolist.util.CheckHelper;
import net.renretix.fdtodolist.util.MemberInfoHelper;
import net.renretix.fdtodolist.util.NotiAbstractHelper;
import net.renretix.fdtodolist.util.PushMsgHelper;
import net.renretix.fdtodolist.util.RefreshTimeDiff;
import net.renretix.fdtodolist.util.SyncHelper;
import net.renretix.fdtodolist.util.TeamClearHelper;
import net.renretix.fdtodolist.util.TeamInfoHelper;
import net.renretix.fdtodolist.util.WebUtil;

public class CoreService extends Service {

    /**
     * Used both to register coreBroadCastReceiver and to announce that initialization is done; it
     * reaches only receivers in this process.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * One Volley queue shared with each WebUtil created here for silent login; onDestroy stops it.
     */
    private RequestQueue mQueue;

    private Context mContext;

    private boolean devMode = true;

    /**
     * Static, so other components can ask through isPrepared whether the background initialization
     * has finished. It becomes true only in onPostExecute and false again in onDestroy.
     */
    private static boolean Prepared = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
    }

    public static boolean isPrepared() {
        return Prepared;
    }

    private static void setPrepared(boolean prepared) {
        Prepared = prepared;
    }

    /**
     * Helpers are created once in onCreate with the service as context and are shared by
     * onStartCommand and the local receiver, so they must exist before either path runs.
     */
    private NotiAbstractHelper notiAbstractHelper;
    private SyncHelper syncHelper;
    private PushMsgHelper pushMsgHelper;
    private AlertHelper alertHelper;
    private AppWidgetAllSpaceHelper appWidgetAllSpaceHelper;
    private MemberInfoHelper memberInfoHelper;
    private TeamInfoHelper teamInfoHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mQueue = Volley.newRequestQueue(mContext);

        notiAbstractHelper = new NotiAbstractHelper(mContext);
        syncHelper = new SyncHelper(mContext);
        pushMsgHelper = new PushMsgHelper(mContext);
        alertHelper = new AlertHelper(mContext);
        appWidgetAllSpaceHelper = new AppWidgetAllSpaceHelper(mContext);
        memberInfoHelper = new MemberInfoHelper(mContext);
        teamInfoHelper = new TeamInfoHelper(mContext);

        // Only these in-process actions reach coreBroadCastReceiver; a new local action needs both
        // an entry here and a branch in that receiver.
        IntentFilter filterCoreAction = new IntentFilter();
        filterCoreAction.addAction("net.renretix.fdtodolist.action_teamdatachanged");
        filterCoreAction.addAction("net.renretix.fdtodolist.action_operaterecordchanged");
        filterCoreAction.addAction("net.renretix.fdtodolist.down_sync_new_data");

        filterCoreAction.addAction("net.renretix.fdtodolist.log_or_regi_in");
        filterCoreAction.addAction("net.renretix.fdtodolist.logout");
        filterCoreAction.addAction("net.renretix.fdtodolist.pushtag_listed");

        filterCoreAction.addAction("net.renretix.fdtodolist.sync_command_from_push_msg");
        filterCoreAction.addAction("net.renretix.fdtodolist.sync_command_manual");

        filterCoreAction.addAction("net.renretix.fdtodolist.appwidget_first_add");
        // The receiver is registered before initialization starts, so broadcasts that arrive while
        // the background load is still running are handled rather than lost.
        mLocalBroadcastManager.registerReceiver(coreBroadCastReceiver, filterCoreAction);
        initCoreService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ICY", "coreService onStartCommand");
        String action = null;
        // After a sticky restart the system may pass a null intent; the catch leaves action null,
        // and the empty check below then skips all handling.
        try {
            action = intent.getAction();
        } catch (Exception e) {
        }

        try {
            if (!TextUtils.isEmpty(action)) {
                Log.d("ICY", "coreService onStartCommand:" + action);
                // Sent when the main screen opens; work happens only if initialization, login and
                // network checks all pass.
                if (action.equals("net.renretix.fdtodolist.app_start_from_main")) {
                    appNormalOpenCheck();
                } else if (action.equals("net.renretix.fdtodolist.receiveed_push_mesg")) {

                    // Push payloads are processed only for a logged-in user and only when the
                    // msgcontent extra is present; otherwise the message is dropped.
                    if (DUserInfo.getInstance().isLogin()) {
                        Bundle b = intent.getExtras();
                        if (b != null && b.containsKey("msgcontent")) {
                            String msg = b.getString("msgcontent");
                            pushMsgHelper.processPushMsg(msg);
                        }
                    }
                } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {

                } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                    if (DUserInfo.getInstance().isLogin()) {
                        Log.d("SYNC", "coreService net changed");
                        // The numeric argument differs per trigger across this class: 5000 for
                        // network changes, login and app open, and 1000 for local edits, push
                        // commands and manual requests.
                        syncHelper.handleSyncNeed(5000);
                    }

                } else if (action.equals("net.renretix.fdtodolist.system_alert")) {
                    if (DUserInfo.getInstance().isLogin()) {
                        alertHelper.processSystemAlert(intent);
                    }
                } else if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {

                    if (DUserInfo.getInstance().isLogin()) {
                        // A clock or timezone change reschedules system and task alerts and
                        // refreshes day-based widget and notification content. The time-difference
                        // refresh below runs even when no user is logged in.
                        alertHelper.arrangeSysAndTaskAlert(3000);
                        appWidgetAllSpaceHelper.updateAppWidgetDataByDayChange();
                        notiAbstractHelper.updateNotiAbstractByDayChange();
                    }
                    RefreshTimeDiff timeDiff = new RefreshTimeDiff();
                    timeDiff.refreshTime();
                } else if (action.equals(Intent.ACTION_USER_PRESENT)) {

                    if (DUserInfo.getInstance().isLogin()) {
                        // Unlocking the screen rechecks day-based content, so a widget or
                        // notification left showing yesterday is brought up to date.
                        appWidgetAllSpaceHelper.updateAppWidgetDataByDayChange();

                        notiAbstractHelper.updateNotiAbstractByDayChange();
                    }

                } else if (action.equals("net.renretix.fdtodolist.startalert")) {
                    // on receive a new alert
                    // should wake up os, and then remind user an alert need to
                    // be addressed

                    Bundle b = intent.getExtras();
                    // When DUserInfo reports its state as not normal, user and team info are
                    // reloaded first, so the login check below works on loaded data. If the intent
                    // has no extras, the containsKey call throws and the outer catch only logs it.
                    if (!DUserInfo.getInstance().isUserInfoNormal()) {
                        DUserInfo.getInstance().updateUserInfo(false);
                        DUserInfo.getInstance().updateTeamInfo(false);
                    }

                    if (DUserInfo.getInstance().isLogin() && b.containsKey("uid")) {
                        alertHelper.prepareAlert(b.getString("uid"));
                    }

                } else if (action.equals("net.renretix.fdtodolist.stopalert")) {
                    // stop counting the alert
                    alertHelper.stopAlert();
                } else if (action.equals("net.renretix.fdtodolist.appwidget_item_view_click")) {

                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK;
                    // the widget's extras are passed through unchanged to EzAcTask.
                    Intent taskIntent = new Intent();
                    taskIntent.putExtras(intent.getExtras());
                    taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    taskIntent.setClass(this, EzAcTask.class);
                    startActivity(taskIntent);
                } else if (action.equals("net.renretix.fdtodolist.appwidget_item_check_click")) {
                    Log.d("ICY", "in item check");
                    String scheduleId = null;
                    String scheduleStartAt = null;
                    Bundle b = intent.getExtras();
                    // If extras are missing, the catch leaves both values null, and the empty
                    // checks below then skip the check action.
                    try {
                        scheduleId = b.getString("schedule_id");
                        scheduleStartAt = b.getString("start_at");
                    } catch (Exception e) {
                    }
                    Log.d("ICY", "in item check:" + scheduleId + ",scheduleStartAt:" + scheduleStartAt);
                    if (!TextUtils.isEmpty(scheduleId) && !TextUtils.isEmpty(scheduleStartAt)) {
                        // Acts only when both the schedule id and its start time are present, with
                        // true passed as the third argument.
                        CheckHelper.checkByScheduleData(scheduleId, scheduleStartAt, true);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure inside a branch is logged and swallowed, so the service still returns
            // normally from onStartCommand.
            Log.e("ICY", "CoreService onStartCommand error");
        }

        // The result comes from the base Service implementation, which returns START_STICKY for
        // current target SDKs, so the system recreates the service after it is killed.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes appNormalOpenCheck do nothing until a new instance finishes its
        // own initialization.
        setPrepared(false);
        try {
            mLocalBroadcastManager.unregisterReceiver(coreBroadCastReceiver);
        } catch (Exception e) {
        }
        // The helper stops are grouped under the queue check, so they run only if onCreate got as
        // far as creating the queue.
        if (mQueue != null) {
            mQueue.stop();
            syncHelper.stop();
            memberInfoHelper.stop();
            teamInfoHelper.stop();
        }
    }

    private void initCoreService() {
        // Database opening and user and team loading run off the main thread; onPostExecute then
        // runs on the main thread, where the helpers and broadcasts are used.
        AsyncTask<Integer, Integer, Object> initAsyncTask = new AsyncTask<Integer, Integer, Object>() {

            @Override
            protected Object doInBackground(Integer... params) {

                Object result = null;

                // The instance is not kept; it is constructed only for whatever its constructor
                // does before DUserInfo is read.
                new GroupDB(mContext);

                DUserInfo userInfo = DUserInfo.getInstance();

                userInfo.updateUserInfo(false);
                userInfo.updateTeamInfo(false);

                // The result is always null; onPostExecute ignores it.
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                // The flag is set before the broadcast, so a listener reacting to
                // init_data_prepared sees isPrepared return true.
                setPrepared(true);

                Intent intent = new Intent("net.renretix.fdtodolist.init_data_prepared");
                mLocalBroadcastManager.sendBroadcast(intent);

                // For a logged-in user, startup work is spread out by its numeric arguments:
                // widget 3000, notification 4000, sync 5000, alerts 10000. Token, time difference
                // and push tags are refreshed in between.
                if (DUserInfo.getInstance().isLogin()) {

                    appWidgetAllSpaceHelper.updateAppWidgetData(3000);
                    notiAbstractHelper.updateNotiAbstract(4000);

                    WebUtil refreshToken = new WebUtil(mContext, mQueue);
                    refreshToken.silenceLogin();
                    RefreshTimeDiff timeDiff = new RefreshTimeDiff();
                    timeDiff.refreshTime();

                    PushManager.listTags(mContext);

                    Log.d("SYNC", "coreService service init sync");
                    syncHelper.handleSyncNeed(5000);
                    alertHelper.arrangeSysAndTaskAlert(10000);

                    // Job id 1 repeats every 43200000 ms, which is 12 hours, with no network,
                    // charging or idle requirement, and persists across reboots. Scheduling again
                    // with the same id replaces the earlier job, so each initialization leaves
                    // only one such job.
                    if (Build.VERSION.SDK_INT >= 21) {
                        // JobScheduler needs api>=21
                        JobScheduler jobScheduler = (JobScheduler) CoreService.this
                                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        JobInfo jobInfo = new JobInfo.Builder(1, new ComponentName(CoreService.this.getPackageName(),
                                DaemonJobService.class.getName()))
                                        .setPeriodic(43200000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                                        .setRequiresCharging(false).setRequiresDeviceIdle(false).setPersisted(true)
                                        .build();
                        jobScheduler.schedule(jobInfo);
                    }

                }
            }

        };

        initAsyncTask.execute(0);
    }

    /**
     * Registered through LocalBroadcastManager, so it is called on the main thread and only for
     * the actions added in onCreate.
     */
    private BroadcastReceiver coreBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = null;
            try {
                action = intent.getAction();
            } catch (Exception e) {

            }

            try {
                if (!TextUtils.isEmpty(action)) {

                    if (action.equals("net.renretix.fdtodolist.action_teamdatachanged")) {
                        // team data changed,update team info
                        teamInfoHelper.updateTeamInfo();
                        // Team info is refreshed before clearTeam runs with true.
                        TeamClearHelper.clearTeam(true);
                    } else if (action.equals("net.renretix.fdtodolist.action_operaterecordchanged")) {
                        // data maybe change
                        // refresh noti and widget
                        Log.d("SYNC", "coreService operateRecord changed");
                        // Every local edit triggers a sync. The widget and the notification are
                        // refreshed only when their helpers report that the edited table affects
                        // them.
                        syncHelper.handleSyncNeed(1000);

                        Bundle b = intent.getExtras();
                        // Both tableid and editmode must be present, although only tableid is
                        // read; a missing int yields -1, which is still passed to both checks.
                        if (b != null && b.containsKey("tableid") && b.containsKey("editmode")) {
                            int tableId = b.getInt("tableid", -1);
                            if (AppWidgetAllSpaceHelper.shouldUpDateByLocalDataChange(tableId)) {
                                appWidgetAllSpaceHelper.updateAppWidgetData(1200);
                            }
                            if (NotiAbstractHelper.shouldUpNotiAbstractByLocalDataChange(tableId)) {
                                notiAbstractHelper.updateNotiAbstract(2000);
                            }

                        }

                    } else if (action.equals("net.renretix.fdtodolist.down_sync_new_data")) {
                        String changedTableIds = "";
                        Bundle b = intent.getExtras();
                        // Missing extras throw here and end in the outer catch, which only logs.
                        if (b.containsKey("tableids")) {
                            changedTableIds = b.getString("tableids");
                        }
                        if (!TextUtils.isEmpty(changedTableIds)) {
                            // The check is by substring, so every id containing these digits
                            // matches. For example, "112" contains both "12" and "11" and triggers
                            // a team and member update.
                            if (changedTableIds.contains("12") || changedTableIds.contains("11")) {
                                teamInfoHelper.updateTeamInfo();
                                memberInfoHelper.updateMemberInfo(3000);
                            }
                            // Alarms are re-armed only when tables 79 or 77 appear in the
                            // downloaded changes.
                            if (changedTableIds.contains("79") || changedTableIds.contains("77")) {
                                alertHelper.arrangeNextSectionAlarm(10000);
                            }
                            // Any of these ids refreshes both the widget and the notification,
                            // with arguments 2000 and 3000.
                            if (changedTableIds.contains("12") || changedTableIds.contains("89")
                                    || changedTableIds.contains("88") || changedTableIds.contains("79")
                                    || changedTableIds.contains("76")) {
                                appWidgetAllSpaceHelper.updateAppWidgetData(2000);
                                notiAbstractHelper.updateNotiAbstract(3000);
                            }
                        }
                    } else if (action.equals("net.renretix.fdtodolist.log_or_regi_in")) {

                        RefreshTimeDiff timeDiff = new RefreshTimeDiff();
                        timeDiff.refreshTime();

                        // The push tag status is reset before the tag list is requested, so the
                        // pushtag_listed branch and appNormalOpenCheck treat the tags as not yet
                        // confirmed.
                        DUserInfo.getInstance().setPushTagStatus(false, false);

                        PushManager.listTags(mContext);

                        // A fresh login runs the same chain of updates as startup, plus a member
                        // info update with argument 4000.
                        appWidgetAllSpaceHelper.updateAppWidgetData(3000);
                        notiAbstractHelper.updateNotiAbstract(2000);
                        Log.d("SYNC", "coreService just login");
                        syncHelper.handleSyncNeed(5000);
                        alertHelper.arrangeSysAndTaskAlert(10000);
                        memberInfoHelper.updateMemberInfo(4000);
                    } else if (action.equals("net.renretix.fdtodolist.logout")) {

                        // On logout, the no-argument variants are called so the widget and the
                        // notification drop the previous user's data.
                        notiAbstractHelper.updateNotiAbstract();
                        appWidgetAllSpaceHelper.updateAppWidgetData();

                    } else if (action.equals("net.renretix.fdtodolist.pushtag_listed")) {

                        // If the broadcast carries no pushtags list, null is passed on to
                        // updatePushTags.
                        ArrayList<String> tagSetted = null;
                        Bundle b = intent.getExtras();
                        if (b != null && b.containsKey("pushtags")) {
                            tagSetted = b.getStringArrayList("pushtags");
                        }

                        pushMsgHelper.updatePushTags(tagSetted);
                    } else if (action.equals("net.renretix.fdtodolist.sync_command_from_push_msg")) {
                        Log.d("SYNC", "coreService receiver push msg");
                        syncHelper.handleSyncNeed(1000);
                    } else if (action.equals("net.renretix.fdtodolist.sync_command_manual")) {
                        Log.d("SYNC", "coreService manual sync");
                        syncHelper.handleSyncNeed(1000);
                    } else if (action.equals("net.renretix.fdtodolist.appwidget_first_add")) {
                        // A newly placed widget gets its data straight away, with no delay
                        // argument and no login check.
                        appWidgetAllSpaceHelper.updateAppWidgetData();
                    }

                }
            } catch (Exception e) {
                Log.e("ICY", "CoreService coreBroadCastReceiver error");
            }

        }
    };

    /**
     * Runs only after initialization has finished, for a logged-in user with a connection. The
     * token is refreshed only when DUserInfo says it is due, sync is always requested, and tags
     * are listed again only while the push tag status is still false.
     */
    private void appNormalOpenCheck() {
        // App open check
        // 1,net connectted;
        // 2,token refresh
        // 3,push tag check

        if (isPrepared() && DUserInfo.getInstance().isLogin() && WebUtil.isNetworkConnected(mContext)) {

            if (DUserInfo.getInstance().isTokenShouldRefresh()) {
                WebUtil refreshToken = new WebUtil(mContext, mQueue);
                refreshToken.silenceLogin();
                RefreshTimeDiff timeDiff = new RefreshTimeDiff();
                timeDiff.refreshTime();
            }

            Log.d("SYNC", "coreService app open");
            syncHelper.handleSyncNeed(5000);
            if (!DUserInfo.getInstance().getPushTagStatus()) {
                PushManager.listTags(mContext);
            }

        }

    }
}
