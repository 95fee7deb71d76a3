/*
 * Shows, creates and edits one task with its schedule on a swipe-dismissable screen built from
 * property bar widgets. onCreate binds the bars in initUI, then initParams reads the launching
 * intent (shared text or extras) and passes it to updateData. updateData's background task either
 * builds fresh attribute maps for a new task or loads the task, schedule, repeat, role and check
 * rows, then wires the bars on the UI thread through updateUI or refreshUIData. Bar clicks open
 * editor activities through onItemClick, onActivityResult writes the results back into the bars,
 * and saveTask stores everything in one SQLite transaction. The fields taskData, openMode, teamId,
 * taskId and scheduleId are shared by these steps, and initParams resets them for every new
 * intent.
 */
package net.renretix.fdtodolist.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.data.DbBatchOperator;
import cn.fenvefen.xsqlite.model.MRecord;
import cn.fenvefen.xsqlite.model.MSchedule;
import cn.fenvefen.xsqlite.model.MScheduleCheck;
import cn.fenvefen.xsqlite.model.MScheduleRepeat;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.model.MTaskUserMap;
import cn.fenvefen.xsqlite.table.TTask;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.MyData;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

import java.util.HashMap;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.activity.AcPositionBigMap;
import net.renretix.fdtodolist.common.fg.FgDialogSimple;
import net.renretix.fdtodolist.crash.LogToFile;
import net.renretix.fdtodolist.service.CoreService;
import net.renretix.fdtodolist.task.data.DbTaskSave;
import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;
import net.renretix.fdtodolist.task.propertywidget.CWKeyBoardListenerRelativeLayout;
import net.renretix.fdtodolist.task.propertywidget.CWTaskActionBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskAlertBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskCommentsBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskExtraBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskMemberBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskPositionBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskProjectBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskRankBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskRemarkBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskReviewBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskStatusBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskSubtaskBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskTagBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskTimeBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskTitleBar;
import net.renretix.fdtodolist.task.propertywidget.CWTaskWeightBar;
import net.renretix.fdtodolist.util.SerializableMap;
import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * Implements the listener interfaces of the speech, space-choice and simple dialogs this screen
 * opens; the matching callbacks are onSpeechResult, spaceSetChanged and the
 * onPositiveClick/onNegtiveClick pair.
 */
public class EzAcTask extends SwipeBackActivity implements
		FgDialogSpeech.SpeechResultListener, FgDialogSpaceSet.FgDialogSpaceSetChangeListener,
		FgDialogSimple.FgDialogSimpleListener {

	/**
	 * Set to this activity in onCreate and used for toasts and for obtaining the local broadcast
	 * manager.
	 */
	private Context mContext;
	/**
	 * Holds the property bars; removing a bar and adding it again moves that bar to the end of
	 * this container.
	 */
	private LinearLayout propertyContainer;

	/**
	 * Root layout that reports keyboard show and hide events to onKeyBoardChangeListener.
	 */
	private CWKeyBoardListenerRelativeLayout root;
	/**
	 * Each bar is bound by view id in initUI and filled from taskData in updateUI or
	 * refreshUIData; they stay null if onCreate leaves early, so nothing may use them before
	 * initUI has run.
	 */
	private CWTaskStatusBar statusBar;
	private CWTaskActionBar actionBar;
	private CWTaskExtraBar extraBar;
	private CWTaskTitleBar titleBar;
	private CWTaskRankBar rankBar;
	private CWTaskTimeBar timeBar;
	private CWTaskAlertBar alertBar;
	private CWTaskProjectBar projectBar;
	private CWTaskMemberBar memberBar;
	private CWTaskWeightBar weightBar;
	private CWTaskTagBar tagBar;
	private CWTaskPositionBar positionBar;
	private CWTaskRemarkBar remarkBar;
	private CWTaskReviewBar reviewBar;
	private CWTaskSubtaskBar subtaskBar;
	private CWTaskCommentsBar commentBar;
	
	// Broadcast
	private LocalBroadcastManager mLocalBroadcastManager;

	/**
	 * Launch parameters, cleared at the start of every initParams; the sync receiver reuses
	 * teamId, taskId and scheduleId to reload the task being viewed.
	 */
	private String teamId = null;
	private String taskId = null;
	private String scheduleId = null;
	private String taskTitle = null;
	/**
	 * New unless the extras carry a "uid", in which case View; onResume and the sync receiver act
	 * only in View mode.
	 */
	private TkEmOpenMode openMode = null;
	/**
	 * Null until updateData's background load delivers a result, and also null after a failed
	 * load; the click handlers and dialog callbacks dereference it without checking.
	 */
	private TaskData taskData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_task);
		// Restricts the swipe-to-close gesture to the left screen edge.
		this.getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		
		mContext = this;
		addLog("---AcTask Begin---");
		addLog("onCreate 1");
		// If the core service is not ready, control goes to Main and this screen finishes without
		// ever binding its bars or loading data.
		if (!CoreService.isPrepared()) {
			Intent i = new Intent();
			i.setClass(mContext, Main.class);
			startActivity(i);
			finish();
		} else {
			// A logged-out state gets a single refresh of user and team info; if still logged out
			// the screen finishes and returns before building any UI.
			if (!DUserInfo.getInstance().isLogin()) {
				DUserInfo.getInstance().updateUserInfo(false);
				DUserInfo.getInstance().updateTeamInfo(false);
				if (!DUserInfo.getInstance().isLogin()) {
					finish();
				return;
				}
			}
			addLog("onCreate 2");
			// 初始化界面
			View wait = CWEmptyView.buildSimpleEmptyView(
				(LinearLayout)findViewById(R.id.emptyview), null,
				getString(R.string.wait));
			// The waiting placeholder stays visible until updateData's onPostExecute hides the
			// whole emptyview container.
			wait.setVisibility(View.VISIBLE);
			// initUI must run before initParams, because the asynchronous load ends by calling
			// init or refresh on the bars.
			initUI();
			addLog("onCreate 3");
			// 传递参数
			initParams();
			addLog("onCreate 4");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		addLog("onNewIntent 1");
		// setIntent is needed because initParams reads getIntent(); without it the reload would
		// use the old extras. The reload passes "1", so the bars are fully re-initialised through
		// updateUI.
		setIntent(intent);
		initParams();
		addLog("onNewIntent 2");
	}

	@Override
	protected void onResume() {
		super.onResume();
		addLog("onResume 1");
		// Broadcast
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("net.renretix.fdtodolist.down_sync_new_data");
		// Unregistering first keeps only one registration of the receiver across repeated resumes.
		mLocalBroadcastManager.unregisterReceiver(receiver);
		mLocalBroadcastManager.registerReceiver(receiver, ifilter);
		// 界面数据更新
		if (openMode == TkEmOpenMode.View && taskData != null
				&& taskData.getSpaceType() == 11) {
			commentBar.updateDisplay();
		}
		// 统计方法一
		MobclickAgent.onPageStart("TaskEdit");
		MobclickAgent.onResume(this);
		addLog("onResume 2");
	}

	@Override
	protected void onPause() {
		super.onPause();
		addLog("onPause");
		MobclickAgent.onPageEnd("TaskEdit");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The swallowed exception covers a manager that was never assigned because onResume did
		// not run.
		try {
			mLocalBroadcastManager.unregisterReceiver(receiver);
		} catch (Exception ee) {
		}
	}

	/**
	 * Clears all launch state and rebuilds it from the current intent. Shared text, if present,
	 * decides the title and causes the extras to be ignored; otherwise the extras decide. The
	 * method ends by starting updateData with the init flag "1", so the result goes through
	 * updateUI.
	 */
	private void initParams() {
		addLog("initParams 1");
		teamId = null;
		taskId = null;
		scheduleId = null;
		taskTitle = null;
		openMode = TkEmOpenMode.New;
		taskData = null;

		// The rank defaults to "1" unless the extras carry "rank".
		String taskRank = "1";
		String scheduleStartAt = null;
		String scheduleEndAt = null;

		String projectId = null;
		String positionId = null;
		String tagName = null;
		String memberId = null;

		// 初始化
		teamId = DUserInfo.getInstance().getCurSpaceId();
		addLog("initParams 2");
		// 来源于android.intent.action.SEND
		boolean hasSendContent = false;
		Intent intent = getIntent();
		String action = null;
		try {
			action = intent.getAction();
		} catch (Exception ee) {
		}
		if (Intent.ACTION_SEND.equals(action)) {
			String sendContent = null;
			try {
				// A missing EXTRA_TEXT makes trim throw; the exception is swallowed and
				// sendContent stays null, so the share is ignored. For example, "  Buy milk\n"
				// ends up as "Buy milk" and becomes the new task's title.
				sendContent = intent.getStringExtra(Intent.EXTRA_TEXT).trim();
				while (sendContent.endsWith("\n")) {
					sendContent = sendContent.substring(0,
						sendContent.length() - 1);
				}
			} catch (Exception ee) {
			}
			if (!TextUtils.isEmpty(sendContent)) {
				hasSendContent = true;
				openMode = TkEmOpenMode.New;
				taskTitle = sendContent;
			}
		}
		addLog("initParams 3");
		// 来源于传递的参数
		if (!hasSendContent) {
			Bundle b = this.getIntent().getExtras();
			if (b != null) {
				if (b.containsKey("team_id")) {
					teamId = b.getString("team_id");
				}
				// A "uid" means an existing task, so the mode switches to View and the schedule id
				// is read too. The project, position, tag and member prefills in the else branch
				// apply only to new tasks.
				if (b.containsKey("uid")) {
					taskId = b.getString("uid");
					openMode = TkEmOpenMode.View;
					if (b.containsKey("schedule_id")) {
						scheduleId = b.getString("schedule_id");
					}
				} else {
					// 将project id，position id等值传入。
					if (b.containsKey("project_id")) {
						projectId = b.getString("project_id");
					}
					if (b.containsKey("position_id")) {
						positionId = b.getString("position_id");
					}
					if (b.containsKey("tag_name")) {
						tagName = b.getString("tag_name");
					}
					if (b.containsKey("member_id")) {
						memberId = b.getString("member_id");
					}
				}
				// Rank, start_at and end_at are read in both modes. For a viewed task the two
				// times override the stored schedule times; for a new task only start_at is used,
				// and end_at is ignored.
				if (b.containsKey("rank")) {
					taskRank = b.getString("rank");
				}
				if (b.containsKey("start_at")) {
					scheduleStartAt = b.getString("start_at");
				}
				if (b.containsKey("end_at")) {
					scheduleEndAt = b.getString("end_at");
				}
			}
		}
		addLog("initParams 4");		
		// The trailing "1" tells onPostExecute to run the first-time updateUI instead of
		// refreshUIData.
		updateData(teamId, taskId, taskRank, scheduleId, scheduleStartAt,
			scheduleEndAt, projectId, positionId, tagName, memberId, "1");
		addLog("initParams 5");
	}

	/**
	 * Loads or builds the TaskData off the UI thread. The eleven arguments go to the AsyncTask as
	 * positional varargs in exactly this order and are unpacked by index in doInBackground, so
	 * adding or reordering a parameter means changing both places. argIsInit "1" leads to
	 * updateUI; any other value leads to refreshUIData.
	 */
	private void updateData(String argTeamId, String argTaskId,
			String argTaskRank, String argSheduleId,
			String argScheduleStartAt, String argScheduleEndAt,
			String argProjectId, String argPositionId, String argTagName,
			String argMemberId, final String argIsInit) {
		addLog("updateDate 1");		
		AsyncTask<String, Integer, TaskData> asyncTask = new AsyncTask<String, Integer, TaskData>() {
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// write visible to the UI-thread callback.
			private String mArgIsInit = null;
			@Override
			protected TaskData doInBackground(String... params) {
				addLog("updateDate 3");
				String inArgTeamId = params[0];
				String inArgTaskId = params[1];
				String inArgTaskRank = params[2];
				String inArgScheduleId = params[3];
				String inArgInitAt = params[4];
				String inArgEndAt = params[5];
				String inArgProjectId = params[6];
				String inArgPositionId = params[7];
				String inArgTagName = params[8];
				String inArgMemberId = params[9];
				mArgIsInit = params[10];

				// These models are scoped to the given team; for a new task their getUID()
				// supplies the task and schedule uids.
				MTask mTask = new MTask(inArgTeamId);
				MSchedule mSchedule = new MSchedule(inArgTeamId);
				MScheduleRepeat mRepeat = null;
				MScheduleCheck mScheduleCheck = null;

				Map<String, String> taskAttr = null;
				Map<String, String> scheduleAttr = null;
				Map<String, String> repeatAttr = null;
				Map<String, String> scheduleCheckAttr = null;

				// team type
				int teamType = 11;
				Map<String, String> team = DUserInfo.getInstance().getSpace(
					inArgTeamId);
				try {
					teamType = Integer.parseInt(team.get("type"));
				} catch (Exception ee) {
				}
				addLog("updateDate 4");
				// An empty task id means a new task, which exists only in memory until saveTask
				// writes it.
				if (TextUtils.isEmpty(inArgTaskId)) {
					// 新添
					addLog("updateDate 5");
					// role
					int role = Access.ROLE_BASE_ADMIN;
					// privacy
					int taskPrivacy = 0;
					// The privacy value depends only on teamType: 1 gives 6720, and any other
					// value gives 6728.
					if (teamType == 1) {
						taskPrivacy = 6720;
					} else {
						taskPrivacy = 6728;
					}
					// taskattr
					taskAttr = new HashMap<String, String>();
					// The name is set only from shared text; otherwise it stays absent until
					// edited, and saveTask refuses to save an empty name.
					if (!TextUtils.isEmpty(taskTitle)) {
						taskAttr.put("name", taskTitle);
					}
					taskAttr.put("uid", mTask.getUID());
					taskAttr.put("rank", inArgTaskRank);
					taskAttr.put("privacy", "" + taskPrivacy);
					taskAttr.put("team_id", inArgTeamId);
					taskAttr.put("user_id", DUserInfo.getInstance()
							.getUserIdAsStr());
					// scheduleattr
					long[] defaultScheduleStartAndEnd = MyData
							.getDefaultScheduleStartAndEnd();
					scheduleAttr = new HashMap<String, String>();
					scheduleAttr.put("uid", mSchedule.getUID());
					scheduleAttr.put("team_id", inArgTeamId);
					// The schedule is tied to the new task through the task's freshly generated
					// uid.
					scheduleAttr.put("task_id", taskAttr.get("uid"));
					scheduleAttr.put("user_id", DUserInfo.getInstance()
							.getUserIdAsStr());
					scheduleAttr.put("is_all_day", "0");
					scheduleAttr.put("is_repeat", "0");
					// With no start_at, the default start and end from MyData are used. Otherwise
					// start_at is parsed as seconds and the end is one hour later, so "1000" gives
					// an end_at of "4600".
					if (TextUtils.isEmpty(inArgInitAt)) {
						scheduleAttr.put("start_at", ""
								+ defaultScheduleStartAndEnd[0]);
						scheduleAttr.put("end_at", ""
								+ defaultScheduleStartAndEnd[1]);
					} else {
						scheduleAttr.put("start_at", inArgInitAt);
						scheduleAttr
								.put("end_at", "" + (Long.parseLong(inArgInitAt) + 60 * 60));
					}

					// checkAttr
					scheduleCheckAttr = new HashMap<String, String>();
					scheduleCheckAttr.put("status", "0");

					if (!TextUtils.isEmpty(inArgProjectId)) {
						taskAttr.put("project_id", inArgProjectId);
					}
					if (!TextUtils.isEmpty(inArgPositionId)) {
						taskAttr.put("position_id", inArgPositionId);
					}
					if (!TextUtils.isEmpty(inArgTagName)) {
						taskAttr.put("tag_name", inArgTagName);
					}
					// A member prefill equal to the current user is dropped, so only another
					// person is added as member_id.
					if (!TextUtils.isEmpty(inArgMemberId)
							&& !inArgMemberId.equals(DUserInfo.getInstance()
									.getUserIdAsStr())) {
						taskAttr.put("member_id", inArgMemberId);
					}
					addLog("updateDate 6");
					addLog("updateDate 9");
					
					// repeatAttr is still null here; a new task has no repeat row.
					return new TaskData(openMode, role, teamType, taskAttr,
							scheduleAttr, repeatAttr, scheduleCheckAttr);
				} else {
					// 补充
					addLog("updateDate 7");
					
					// taskattr
					Condition c = new Condition();
					// The task and the schedule are looked up by uid. If either lookup returns
					// null, the method returns null, and onPostExecute reports missing data and
					// closes the screen.
					c.rawAdd("uid", inArgTaskId);
					taskAttr = mTask.find(c);

					// scheduleattr
					Condition c1 = new Condition();
					c1.rawAdd("uid", inArgScheduleId);
					scheduleAttr = mSchedule.find(c1);

					if (taskAttr == null || scheduleAttr == null) {
						return null;
					}
					
					// Passed-in times override the stored ones, so a repeating schedule shows the
					// occurrence it was opened for.
					if (!TextUtils.isEmpty(inArgInitAt)) {
						scheduleAttr.put("start_at", inArgInitAt);
					}
					if (!TextUtils.isEmpty(inArgEndAt)) {
						scheduleAttr.put("end_at", inArgEndAt);
					}

					// scheduleRepeat
					Condition c2 = new Condition();
					// The repeat row is found by schedule id and may be null for a non-repeating
					// schedule.
					c2.rawAdd("schedule_id", inArgScheduleId);
					mRepeat = new MScheduleRepeat(inArgTeamId);
					repeatAttr = mRepeat.find(c2);

					// role
					Condition c3 = new Condition();
					// The role comes from the current user's task-user row. With no row, or a role
					// that will not parse, the role stays ROLE_BASE_MEMBER.
					c3.rawAdd("task_id", inArgTaskId).rawAdd("user_id", DUserInfo.getInstance().getUserIdAsStr());
					MTaskUserMap mTaskUserMap = new MTaskUserMap(inArgTeamId);
					Map<String, String> taskUserMap = mTaskUserMap.find(c3);
					int role = Access.ROLE_BASE_MEMBER;
					if (taskUserMap != null) {
						try {
							role = Access.getBaseRole(Integer.parseInt(taskUserMap.get("role")));
						} catch (Exception ee) {
						}
					}

					mScheduleCheck = new MScheduleCheck(inArgTeamId);
					// scheduleCheckAttr
					Condition c5 = new Condition();
					// Admins and participants see their own check row; any other role sees the row
					// of the task's creator, whose id is the task's user_id.
					if (role == Access.ROLE_BASE_ADMIN
							|| role == Access.ROLE_BASE_PARTICIPANT) {
						// 负责人、参与人，拿到自己做的
						c5.rawAdd("task_id", inArgTaskId)
								.rawAdd("schedule_id", scheduleAttr.get("uid"))
								.rawAdd("user_id", DUserInfo.getInstance().getUserIdAsStr());
					} else {  // 其他人，取原创建者的
						c5.rawAdd("task_id", inArgTaskId)
								.rawAdd("schedule_id", scheduleAttr.get("uid"))
								.rawAdd("user_id", taskAttr.get("user_id"));
					}

					// For a repeating schedule, the check row is also matched on the occurrence
					// start_at, so each occurrence has its own completion state.
					if (scheduleAttr.get("is_repeat").equals("1")) {
						c5.rawAdd("start_at", inArgInitAt);
					}
					scheduleCheckAttr = mScheduleCheck.find(c5);

					// With no matching check row, an unchecked status "0" is used.
					if (scheduleCheckAttr == null) {
						scheduleCheckAttr = new HashMap<String, String>();
						scheduleCheckAttr.put("status", "0");
					}
					addLog("updateDate 8");
					addLog("updateDate 9");
					return new TaskData(openMode, role, teamType, taskAttr,
							scheduleAttr, repeatAttr, scheduleCheckAttr);
				}
			}

			@Override
			protected void onPostExecute(final TaskData result) {
				super.onPostExecute(result);
				addLog("updateDate 10");
				
				// Assigned even when null, so later handlers see the failed state.
				taskData = result;
				if (taskData == null) {
					Toast.makeText(mContext, R.string.error_data_missing_please_sync, Toast.LENGTH_SHORT).show();
					aniFinish();
				} else {
					// A result without a task uid or a schedule uid is treated the same as a
					// failed load: a toast, then the screen closes.
					if (TextUtils.isEmpty(taskData.getTaskAttrAsStr("uid"))
						|| TextUtils.isEmpty(taskData.getScheduleAttrAsStr("uid"))) {
						Toast.makeText(mContext, R.string.error_data_missing_please_sync, Toast.LENGTH_SHORT).show();
						aniFinish();
					} else {
						((LinearLayout)findViewById(R.id.emptyview)).setVisibility(View.GONE);
						if (mArgIsInit.equals("1")) {
							updateUI();
						} else {
							refreshUIData();
						}
					}
					addLog("updateDate 11");
					addLog("---AcTask End---");
					// The whole accumulated breadcrumb buffer is written to the log file only when
					// the result was non-null.
					LogToFile.addLog(logSb.toString());
				}
			}
		};
		// The argument order here must match the params indices read in doInBackground.
		asyncTask.execute(argTeamId, argTaskId, argTaskRank, argSheduleId,
			argScheduleStartAt, argScheduleEndAt, argProjectId, argPositionId, argTagName,
			argMemberId, argIsInit);
		// This entry is logged right after scheduling, so "updateDate 3" from the worker thread
		// may appear before or after it.
		addLog("updateDate 2");
	}

	/**
	 * Only looks up views and attaches the keyboard listener; data is bound later, once updateData
	 * finishes.
	 */
	private void initUI() {
		addLog("initUI 1");
		root = (CWKeyBoardListenerRelativeLayout) findViewById(R.id.root);
		root.setKeyBoardListener(onKeyBoardChangeListener);

		propertyContainer = (LinearLayout) findViewById(R.id.taskproperty_container);

		statusBar = (CWTaskStatusBar) findViewById(R.id.statusbar);
		actionBar = (CWTaskActionBar) findViewById(R.id.actionbar);
		extraBar = (CWTaskExtraBar) findViewById(R.id.extrabar);
		titleBar = (CWTaskTitleBar) findViewById(R.id.titlebar);
		rankBar = (CWTaskRankBar) findViewById(R.id.rankbar);
		timeBar = (CWTaskTimeBar) findViewById(R.id.timebar);
		alertBar = (CWTaskAlertBar) findViewById(R.id.alertbar);
		projectBar = (CWTaskProjectBar) findViewById(R.id.projectbar);
		memberBar = (CWTaskMemberBar) findViewById(R.id.memberbar);
		weightBar = (CWTaskWeightBar) findViewById(R.id.weightbar);
		tagBar = (CWTaskTagBar) findViewById(R.id.tagbar);
		positionBar = (CWTaskPositionBar) findViewById(R.id.positionbar);
		remarkBar = (CWTaskRemarkBar) findViewById(R.id.remarkbar);
		reviewBar = (CWTaskReviewBar) findViewById(R.id.reviewbar);
		subtaskBar = (CWTaskSubtaskBar) findViewById(R.id.subtaskbar);
		commentBar = (CWTaskCommentsBar) findViewById(R.id.commentsbar);
		addLog("initUI 2");
	}

	/**
	 * First-time binding: each bar receives init(taskData) and then its listeners. Every item
	 * click goes to onItemClick, which dispatches on the clicked view's tag.
	 */
	private void updateUI() {
		addLog("updateUI 1");
		statusBar.init(taskData);
		statusBar.setSpaceClickAction(onSpaceMarkClick);
		statusBar.setCloseAction(onCloseClick);
		statusBar.setDelAction(onTaskDelClick);
		statusBar.setAlertAction(onStatusBarAlertClick);

		actionBar.init(taskData);
		actionBar.setOnItemClick(onItemClick);
		actionBar.setOnSaveClick(onSaveClick);

		extraBar.setOnItemClick(onItemClick);
		extraBar.init(taskData);

		titleBar.init(taskData);
		titleBar.setOnMicClick(onMicClickListener);
		titleBar.setCheckChangeListener(onCheckChangeListener);

		rankBar.init(taskData);
		rankBar.setRankChangeListener(onRankChangeListener);

		timeBar.init(taskData);
		timeBar.setScheduleChangeListener(scheduleChangeListener);
		timeBar.setOnItemClick(onItemClick);

		alertBar.init(taskData);
		alertBar.setOnItemClick(onItemClick);

		projectBar.init(taskData);
		projectBar.setOnItemClick(onItemClick);

		memberBar.init(taskData);
		memberBar.setOnItemClick(onItemClick);

		weightBar.init(taskData);
		weightBar.setOnItemClick(onItemClick);

		tagBar.init(taskData);
		tagBar.setOnItemClick(onItemClick);

		positionBar.init(taskData);
		positionBar.setOnItemClick(onItemClick);

		remarkBar.init(taskData);
		remarkBar.setOnItemClick(onItemClick);

		reviewBar.init(taskData);
		reviewBar.setOnItemClick(onItemClick);

		subtaskBar.init(taskData);
		subtaskBar.setOnItemClick(onItemClick);

		commentBar.init(taskData);
		commentBar.setOnItemClick(onItemClick);
		addLog("updateUI 2");
	}

	/**
	 * Each editor was started with its TkEmProperty value as the request code, and only RESULT_OK
	 * answers are applied. The changes update the bars in memory only; nothing is stored until
	 * saveTask.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == TkEmProperty.TagBar.getVal()
				&& resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			if (b != null) {
				if (b.containsKey("tags")) {
					tagBar.setTagsWithParcelableData(data
							.getParcelableArrayListExtra("tags"));
					// When tags are now present and the bar is hidden, removing it and adding it
					// again moves the bar to the end of propertyContainer before updateDisplay
					// runs.
					if (tagBar.getTags() != null
							&& tagBar.getTags().size() > 0
							&& tagBar.getVisibility() == View.GONE) {
						try {
							propertyContainer.removeView(tagBar);
							propertyContainer.addView(tagBar);
						} catch (Exception ee) {

						}
					}
					tagBar.updateDisplay();
				}
			}
		} else if (requestCode == TkEmProperty.TimeBar.getVal()
				&& resultCode == RESULT_OK) {
			// 日期时间相关
			Bundle b = data.getExtras();
			if (b != null) {
				// Either key is enough to enter this branch, and both serialized maps are then
				// read and handed to the time bar.
				if (b.containsKey("schedule_data")
						|| b.containsKey("repeat_data")) {
					SerializableMap sSchedule = (SerializableMap) b
						.getSerializable("schedule_data");
					SerializableMap sRepeat = (SerializableMap) b
						.getSerializable("repeat_data");
					timeBar.setSchedule(sSchedule.getMap(), sRepeat.getMap());
					timeBar.updateDisplay();
				}
			}
		} else if (requestCode == TkEmProperty.AlertBar.getVal()
				&& resultCode == RESULT_OK) {
			// 提醒
			Bundle b = data.getExtras();
			if (b != null) {
				if (b.containsKey("alert_time")) {
					long alertTime = b.getLong("alert_time");
					// An alert time of -1 skips moving the bar, yet it is still passed to
					// setAlertTime so the bar records the cancellation.
					if (alertTime == -1) {
						// 取消提醒
					} else {
						// ui
						if (alertBar.getVisibility() == View.GONE) {
							propertyContainer.removeView(alertBar);
							propertyContainer.addView(alertBar);
						}
					}
					alertBar.setAlertTime(alertTime);
					alertBar.updateDisplay();
				}
			}
		} else if (requestCode == TkEmProperty.MemberBar.getVal()
				&& resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			if (b != null) {
				if (b.containsKey("members")) {
					memberBar.setMembersWithParcelableData(data.getParcelableArrayListExtra("members"));
					// ui
					memberBar.updateDisplay();
				}
			}
		} else if (requestCode == TkEmProperty.ProjectBar.getVal()
				&& resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			if (b != null) {
				// The project map holds only the keys that came back and is applied even when
				// empty. This bar is redrawn with updateContent instead of updateDisplay.
				Map<String, String> tempD = new HashMap<String, String>();
				if (b.containsKey("selprojectid")) {
					tempD.put("uid", b.getString("selprojectid"));
				}
				if (b.containsKey("selprojectname")) {
					tempD.put("name", b.getString("selprojectname"));
				}
				projectBar.setProjectData(tempD);
				projectBar.updateContent();
			}
		} else if (requestCode == TkEmProperty.PositionBar.getVal()
				&& resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			if (b != null) {
				Map<String, String> tempD = new HashMap<String, String>();
				if (b.containsKey("positionid")) {
					tempD.put("uid", b.getString("positionid"));
				}
				if (b.containsKey("positionname")) {
					tempD.put("name", b.getString("positionname"));
				}
				// The position bar is moved only when a position id came back.
				if (tempD.get("uid") != null) {
					if (positionBar.getVisibility() == View.GONE) {
						propertyContainer.removeView(positionBar);
						propertyContainer.addView(positionBar);
					}
				}
				positionBar.setPositionData(tempD);
				positionBar.updateDisplay();
			}
		} else if (requestCode == TkEmProperty.RemarkBar.getVal()
				&& resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			if (b != null) {
				Map<String, String> tempD = new HashMap<String, String>();
				if (b.containsKey("uid")) {
					tempD.put("uid", b.getString("uid"));
				}
				if (b.containsKey("content")) {
					tempD.put("content", b.getString("content"));
				}

				// The remark bar is moved only when non-empty content came back; empty content is
				// still passed to setRemarkData.
				if (!TextUtils.isEmpty(tempD.get("content"))) {
					if (remarkBar.getVisibility() == View.GONE) {
						propertyContainer.removeView(remarkBar);
						propertyContainer.addView(remarkBar);
					}
				}
				remarkBar.setRemarkData(tempD);
				remarkBar.updateDisplay();
			}
		} else if (requestCode == TkEmProperty.ReviewBar.getVal()
				&& resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			if (b != null) {
				Map<String, String> tempD = new HashMap<String, String>();
				if (b.containsKey("uid")) {
					tempD.put("uid", b.getString("uid"));
				}
				if (b.containsKey("content")) {
					tempD.put("content", b.getString("content"));
				}

				// Same rule as for the remark: only non-empty review content moves a hidden bar.
				if (!TextUtils.isEmpty(tempD.get("content"))) {
					if (reviewBar.getVisibility() == View.GONE) {
						propertyContainer.removeView(reviewBar);
						propertyContainer.addView(reviewBar);
					}
				}
				reviewBar.setReviewData(tempD);
				reviewBar.updateDisplay();
			}
		} else if (requestCode == TkEmProperty.AddSubTask.getVal()
				&& resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			if (b != null) {
				// Both subtask lists are replaced as a whole with what the editor returned.
				subtaskBar.setSubTasksWithParcelableData(data.getParcelableArrayListExtra("subtask"));
				subtaskBar.setSubTaskChecksWithParcelableData(data.getParcelableArrayListExtra("subtaskcheck"));
				// ui
				subtaskBar.updateDisplay();
			}
		} else if (requestCode == TkEmProperty.WeightBar.getVal()
				&& resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			if (b != null) {
				// The weight defaults to 0 when absent, and only a positive weight moves a hidden
				// bar.
				int tempWeight = 0;
				if (b.containsKey("weight")) {
					tempWeight = b.getInt("weight");
				}
				if (tempWeight > 0) {
					if (weightBar.getVisibility() == View.GONE) {
						propertyContainer.removeView(weightBar);
						propertyContainer.addView(weightBar);
					}
				}
				weightBar.setTaskWeight(tempWeight);
				weightBar.updateDisplay();
			}
		}
	}
	
	/**
	 * Refuses to save without a task name; a toast is shown and nothing is written.
	 */
	private void saveTask() {
		if (TextUtils.isEmpty(taskData.getTaskAttrAsStr("name"))) {
			Toast.makeText(mContext, R.string.tip_task_title_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}
		AsyncTask<Integer, Integer, Boolean> asyncTask = new AsyncTask<Integer, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Integer... params) {
				boolean result = false;
				Log.d("DB","EzAcTask, save task,1-1:" + System.currentTimeMillis());
				String spaceId = taskData.getSpaceId();
				String userId = DUserInfo.getInstance().getUserIdAsStr();
				String taskId = taskData.getTaskAttrAsStr("uid");
				String scheduleId = taskData.getScheduleAttrAsStr("uid");

				// Every write below uses this one database inside a single transaction, so an
				// exception in any step skips setTransactionSuccessful and endTransaction rolls
				// back all of them.
				SQLiteDatabase db = GroupDB.getInstance().getRawDb();
				db.beginTransaction();
				try {
					// 任务基本
					long saveTaskRet = DbTaskSave.rawSaveTask(spaceId, userId, taskId, scheduleId, taskData, db);
					Log.d("DB","EzAcTask, save task,1-2:" + System.currentTimeMillis());
					// 日期时间相关
					long saveScheduleRet = DbTaskSave.rawSaveTime(spaceId, userId, taskId, scheduleId, taskData, db);
					Log.d("DB","EzAcTask, save task,1-3:" + System.currentTimeMillis());
					// Alert, remark, subtasks, tags and members are written only when both the
					// task save and the time save returned a positive value.
					if (saveTaskRet > 0 && saveScheduleRet > 0) {
						// 提醒
						DbTaskSave.rawSaveAlert(spaceId, userId, taskId, scheduleId, alertBar.getAlertTime(), taskData, db);
						Log.d("DB","EzAcTask, save task,1-4:" + System.currentTimeMillis());
						// remark
						DbTaskSave.rawSaveRemark(spaceId, userId, taskId, scheduleId, remarkBar.getRemarkContent(), db);
						Log.d("DB","EzAcTask, save task,1-5:" + System.currentTimeMillis());
						// subtask
						DbTaskSave.rawSaveSubTask(spaceId, userId, taskId, scheduleId, subtaskBar.getSubTasks(), db);
						Log.d("DB","EzAcTask, save task,1-6:" + System.currentTimeMillis());
						// tags
						DbTaskSave.rawSaveTags(spaceId, userId, taskId, scheduleId, tagBar.getTags(), db);
						Log.d("DB","EzAcTask, save task,1-7:" + System.currentTimeMillis());
						// member
						DbTaskSave.rawSaveMember(spaceId, userId, taskId, scheduleId, memberBar.getMemebs(), db);
						Log.d("DB","EzAcTask, save task,1-8:" + System.currentTimeMillis());
						result = true;
					}

					db.setTransactionSuccessful();
				} catch (Exception ee) {
					result = false;
				} finally {
					db.endTransaction();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				try {
					// On success, a record-changed broadcast with TTask's table id and EDIT_ADD
					// goes out for new and edited tasks alike, and then the screen closes.
					if (result) {
						// 通知相关窗体更新界面
						Intent operateRecordChangedIntent = new Intent(
							"net.renretix.fdtodolist.action_operaterecordchanged");
						Bundle b = new Bundle();
						b.putInt("tableid", TTask.Table_ID);
						b.putInt("editmode", MRecord.EDIT_ADD);
						operateRecordChangedIntent.putExtras(b);
						mLocalBroadcastManager
							.sendBroadcast(operateRecordChangedIntent);
						// UI操作
						Toast.makeText(mContext, R.string.tip_task_add_sucess,
								Toast.LENGTH_SHORT).show();
						aniFinish();
					} else {
						Toast.makeText(mContext, R.string.tip_task_add_error,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ee) {
				}
			}
		};
		asyncTask.execute(0);
	}

	/**
	 * Packs the time bar's schedule and repeat maps into SerializableMap wrappers; the editor's
	 * answer comes back through the TimeBar branch of onActivityResult.
	 */
	@SuppressWarnings("unchecked")
	private void startEditTime() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		SerializableMap sSchedule = new SerializableMap();
		sSchedule.setMap(timeBar.getSchedule());
		b.putSerializable("schedule_data", sSchedule);
		SerializableMap sRepeat = new SerializableMap();
		sRepeat.setMap(timeBar.getRepeat());
		b.putSerializable("repeat_data", sRepeat);
		b.putInt("open_mode", taskData.getOpenMode().getMode());
		b.putInt("space_type", taskData.getSpaceType());
		i.putExtras(b);
		i.setClass(this, EzAcTaskTime.class);
		startActivityForResult(i, TkEmProperty.TimeBar.getVal());
		// Slides the editor in from the right; aniFinish uses the matching slide-out when this
		// screen closes.
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	private void startEditAlert() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		// The alert editor receives start_at and is_all_day from taskData, not from the time bar,
		// plus the alert bar's current alert time.
		b.putLong("start_at", taskData.getScheduleAttrAsLong("start_at"));
		b.putInt("is_all_day", taskData.getScheduleAttrAsInt("is_all_day"));
		b.putLong("alert_time", alertBar.getAlertTime());
		i.putExtras(b);
		i.setClass(this, EzAcTaskAlert.class);
		startActivityForResult(i, TkEmProperty.AlertBar.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	/**
	 * Seeds the project picker with the current selection under the same keys the result branch
	 * reads back.
	 */
	private void startEditProject() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		Map<String, String> tempD = projectBar.getProjectData();
		b.putString("team_id", taskData.getSpaceId());
		if (tempD != null) {
			b.putString("selprojectid", tempD.get("uid"));
			b.putString("selprojectname", tempD.get("name"));
		}
		i.putExtras(b);
		i.setClass(this, EzAcTaskProject.class);
		startActivityForResult(i, TkEmProperty.ProjectBar.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	private void startEditMember() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("team_id", taskData.getSpaceId());
		// The editor receives the current members as parcelables plus the owner id.
		b.putParcelableArrayList("members", memberBar.getParcelableMembers());
		b.putString("owner", taskData.getOwnerId());
		i.putExtras(b);
		i.setClass(this, EzAcTaskMemberset.class);
		startActivityForResult(i, TkEmProperty.MemberBar.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	/**
	 * Opens the member status view under the ViewMember request code, which no branch of
	 * onActivityResult handles, so its result changes nothing here.
	 */
	private void startViewMember() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("team_id", taskData.getSpaceId());
		b.putString("task_id", taskData.getTaskAttrAsStr("uid"));
		b.putInt("rank", taskData.getRank());
		b.putInt("role", taskData.getRole());
		b.putString("schedule_id", taskData.getScheduleAttrAsStr("uid"));
		b.putInt("is_repeat", taskData.getScheduleAttrAsInt("is_repeat"));
		b.putLong("start_at", taskData.getScheduleAttrAsLong("start_at"));
		i.putExtras(b);
		i.setClass(this, EzAcTaskMemberstatus.class);
		startActivityForResult(i, TkEmProperty.ViewMember.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	private void startEditTag() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("team_id", taskData.getSpaceId());
		b.putParcelableArrayList("tags", tagBar.getParcelableTags());
		i.putExtras(b);
		i.setClass(this, EzAcTaskTag.class);
		startActivityForResult(i, TkEmProperty.TagBar.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	private void startEditPosition() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("team_id", taskData.getSpaceId());
		Map<String, String> tempD = positionBar.getPositionData();
		if (tempD != null) {
			b.putString("positionid", tempD.get("uid"));
			b.putString("positionname", tempD.get("name"));
		}
		i.putExtras(b);
		i.setClass(this, EzAcTaskPosition.class);
		startActivityForResult(i, TkEmProperty.PositionBar.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	/**
	 * Opens the map view under the PositionBar request code, so an OK result from it would go
	 * through the position-editing branch of onActivityResult.
	 */
	private void startViewPosition() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		Map<String, String> tempD = positionBar.getPositionData();
		if (tempD != null) {
			b.putString("uid", tempD.get("uid"));
			b.putString("name", tempD.get("name"));
		}
		i.putExtras(b);
		i.setClass(this, AcPositionBigMap.class);
		startActivityForResult(i, TkEmProperty.PositionBar.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	private void startEditWeight() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("weight", weightBar.getTaskWeight());
		i.putExtras(b);
		i.setClass(this, EzAcTaskWeight.class);
		startActivityForResult(i, TkEmProperty.WeightBar.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	private void startEditRemark() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		Map<String, String> tempD = remarkBar.getRemark();
		if (tempD != null) {
			b.putString("uid", tempD.get("uid"));
			b.putString("content", tempD.get("content"));
		}
		// Remark and review share one editor activity, told apart by the "type" extra.
		b.putInt("type", EzAcTaskRemarkReview.Type_Remark);
		i.putExtras(b);
		i.setClass(this, EzAcTaskRemarkReview.class);
		startActivityForResult(i, TkEmProperty.RemarkBar.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	private void startEditReview() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		Map<String, String> tempD = reviewBar.getReview();
		if (tempD != null) {
			b.putString("uid", tempD.get("uid"));
			b.putString("content", tempD.get("content"));
		}
		b.putInt("type", EzAcTaskRemarkReview.Type_Review);
		i.putExtras(b);
		i.setClass(this, EzAcTaskRemarkReview.class);
		startActivityForResult(i, TkEmProperty.ReviewBar.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	/**
	 * Passes the current subtasks and their checks; the AddSubTask branch of onActivityResult
	 * replaces both lists with the answer.
	 */
	private void startAddSubtask() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("task_id", taskData.getTaskAttrAsStr("uid"));
		b.putString("team_id", taskData.getSpaceId());
		b.putInt("openmode", taskData.getOpenMode().getMode());
		b.putParcelableArrayList("subtask", subtaskBar.getParcelableSubTasks());
		b.putParcelableArrayList("subtaskcheck", subtaskBar.getParcelableSubTaskCheck());
		i.putExtras(b);
		i.setClass(this, EzAcTaskSubt.class);
		startActivityForResult(i, TkEmProperty.AddSubTask.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	/**
	 * Neither the add nor the view comment request code is handled in onActivityResult; the
	 * comment bar is redrawn in onResume instead.
	 */
	private void startAddComment() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("taskid", taskData.getTaskAttrAsStr("uid"));
		b.putString("teamid", taskData.getSpaceId());
		b.putInt("openmode", EzAcTaskComments.OpenMode_AddComment);
		i.putExtras(b);
		i.setClass(this, EzAcTaskComments.class);
		startActivityForResult(i, TkEmProperty.AddComment.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	private void startViewComment() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("taskid", taskData.getTaskAttrAsStr("uid"));
		b.putString("teamid", taskData.getSpaceId());
		i.putExtras(b);
		i.setClass(this, EzAcTaskComments.class);
		startActivityForResult(i, TkEmProperty.ViewComment.getVal());
		overridePendingTransition(R.anim.right_in, R.anim.stay);
	}

	/**
	 * Only the two accepted result codes change the screen, and the title is always replaced. For
	 * a new task that comes with a start time, the millisecond times become seconds, so 1500000
	 * becomes "1500", and the schedule is set to not all-day.
	 */
	@Override
	public void onSpeechResult(Map<String, Object> result) {
		if (((Integer) result.get("rc")) == FgDialogSpeech.RC_Understood
				|| ((Integer) result.get("rc")) == FgDialogSpeech.RC_TextOnly) {
			titleBar.setTitle((String) result.get("title"));
			if (taskData.getOpenMode() == TkEmOpenMode.New
					&& result.containsKey("starttime")) {
				taskData.setScheduleAttr("start_at", ""
						+ (Long) result.get("starttime") / 1000);
				taskData.setScheduleAttr("end_at", ""
						+ (Long) result.get("endtime") / 1000);
				taskData.setScheduleAttr("is_all_day", "0");
				timeBar.updateDisplay();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// A first back press closes with the slide animation; repeated key events from a held key
		// go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			aniFinish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * overridePendingTransition is called right after finish so the closing slide-out animation is
	 * applied.
	 */
	private void aniFinish() {
		this.finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}

	/**
	 * Dispatches on the TkEmProperty stored as the clicked view's tag. A tag of another type (the
	 * cast fails) or no tag at all becomes Default, which does nothing.
	 */
	private View.OnClickListener onItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TkEmProperty temp;
			try {
				temp = (TkEmProperty) v.getTag();
			} catch (Exception ee) {
				temp = TkEmProperty.Default;
			}
			if (temp == null) {
				temp = TkEmProperty.Default;
			}

			switch (temp) {
			case TimeBar:
				startEditTime();
				break;
			case AlertBar:
				startEditAlert();
				break;
			case ProjectBar:
				startEditProject();
				break;
			case TagBar:
				startEditTag();
				break;
			case PositionBar:
				startEditPosition();
				break;
			case WeightBar:
				startEditWeight();
				break;
			case MemberBar:
				startEditMember();
				break;
			case RemarkBar:
				startEditRemark();
				break;
			case ReviewBar:
				startEditReview();
				break;
			case AddSubTask:
				startAddSubtask();
				break;
			case AddComment:
				startAddComment();
				break;
			case ViewComment:
				startViewComment();
				break;
			case ViewPosition:
				startViewPosition();
				break;
			case ViewMember:
				startViewMember();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The status bar's alert shortcut opens the same alert editor as the alert bar.
	 */
	private View.OnClickListener onStatusBarAlertClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startEditAlert();
		}
	};

	/**
	 * Moving the task to another space updates teamId, which a later sync reload reads. It also
	 * clears the selections that depend on the old space: project, position and weight attributes,
	 * tags and members. Then it redraws the affected bars.
	 */
	@Override
	public void spaceSetChanged(String newSpaceId) {
		teamId = newSpaceId;
		taskData.setSpaceId(newSpaceId);
		taskData.setScheduleAttr("team_id", newSpaceId);
		
		taskData.setTaskAttr("project_id", "");
		taskData.setTaskAttr("position_id", "");
		taskData.setTaskAttr("weight", "0");
		statusBar.updateDisplay();
		projectBar.updateDisplay();
		positionBar.updateDisplay();
		
		tagBar.setTags(null);
		tagBar.updateDisplay();
		alertBar.updateDisplay();
		memberBar.setTaskMembers(null);
		memberBar.updateDisplay();
		weightBar.updateDisplay();
		actionBar.updateDisplay();
	}

	/**
	 * Used for reloads (any init flag other than "1"). Each bar refreshes from the new taskData,
	 * then the same listeners as in updateUI are attached again.
	 */
	private void refreshUIData() {
		addLog("refreshUIData 1");
		statusBar.refresh(taskData);
		actionBar.refresh(taskData);
		extraBar.refresh(taskData);
		titleBar.refresh(taskData);
		rankBar.refresh(taskData);
		timeBar.refresh(taskData);
		alertBar.refresh(taskData);
		projectBar.refresh(taskData);
		memberBar.refresh(taskData);
		weightBar.refresh(taskData);
		tagBar.refresh(taskData);
		positionBar.refresh(taskData);
		remarkBar.refresh(taskData);
		reviewBar.refresh(taskData);
		subtaskBar.refresh(taskData);
		commentBar.refresh(taskData);
		addLog("refreshUIData 2");

		statusBar.setSpaceClickAction(onSpaceMarkClick);
		statusBar.setCloseAction(onCloseClick);
		statusBar.setDelAction(onTaskDelClick);
		statusBar.setAlertAction(onStatusBarAlertClick);
		actionBar.setOnItemClick(onItemClick);
		actionBar.setOnSaveClick(onSaveClick);
		extraBar.setOnItemClick(onItemClick);
		titleBar.setOnMicClick(onMicClickListener);
		titleBar.setCheckChangeListener(onCheckChangeListener);
		rankBar.setRankChangeListener(onRankChangeListener);
		timeBar.setScheduleChangeListener(scheduleChangeListener);
		timeBar.setOnItemClick(onItemClick);
		alertBar.setOnItemClick(onItemClick);
		projectBar.setOnItemClick(onItemClick);
		memberBar.setOnItemClick(onItemClick);
		weightBar.setOnItemClick(onItemClick);
		tagBar.setOnItemClick(onItemClick);
		positionBar.setOnItemClick(onItemClick);
		remarkBar.setOnItemClick(onItemClick);
		reviewBar.setOnItemClick(onItemClick);
		subtaskBar.setOnItemClick(onItemClick);
		commentBar.setOnItemClick(onItemClick);
		addLog("refreshUIData 3");
	}

	private View.OnClickListener onCloseClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			aniFinish();
		}
	};

	private View.OnClickListener onSpaceMarkClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog starts from the task's current space; the choice comes back through
			// spaceSetChanged.
			FragmentManager fm = EzAcTask.this.getSupportFragmentManager();
			FgDialogSpaceSet.newInstance(taskData.getSpaceId()).show(
				fm, "");
		}
	};

	private View.OnClickListener onTaskDelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentManager fm = EzAcTask.this.getSupportFragmentManager();
			// The confirmation uses dialog id 0. Deletion is carried out in onNegtiveClick, while
			// onPositiveClick is empty.
			FgDialogSimple.newInstance(0, getString(R.string.dt_del_task),
					getString(R.string.tip_del_task),
					getString(R.string.cancel), getString(R.string.delete)).show(fm, "");
		}
	};

	@Override
	public void onPositiveClick(int dialogId) {
	}

	@Override
	public void onNegtiveClick(int dialogId) {
		// The space id is parsed as a long for delTask; a non-numeric id would throw here. The
		// outcome arrives in receOperateResult, which closes the screen only on success.
		String taskId = taskData.getTaskAttrAsStr("uid");
		long teamId = Long.parseLong(taskData.getSpaceId());
		
		new DbBatchOperator() {
			@Override
			public void receOperateResult(boolean success, int operateId) {
				if (success) {
					Toast.makeText(mContext, R.string.tip_task_del_sucess,
						Toast.LENGTH_SHORT).show();
					aniFinish();
				} else {
					Toast.makeText(mContext, R.string.tip_task_del_error,
						Toast.LENGTH_SHORT).show();
				}
			}
		}.delTask(teamId, taskId, true);
	}
	
	private View.OnClickListener onMicClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentManager fm = EzAcTask.this.getSupportFragmentManager();
			// The speech dialog's outcome returns through onSpeechResult.
			FgDialogSpeech.newInstance(true).show(fm, "");
		}
	};

	private View.OnClickListener onSaveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveTask();
		}
	};

	private CWKeyBoardListenerRelativeLayout.KeyBoardChangeListener onKeyBoardChangeListener = new CWKeyBoardListenerRelativeLayout.KeyBoardChangeListener() {
		@Override
		public void onKeyBoardChange(boolean shown) {
			// heightDiff is the window's root view height minus this layout's height. A value at
			// or below the content view's top offset counts as keyboard hidden; for example, a
			// root of 1920 and a layout of 1845 give 75, and a top of 75 means hidden.
			int heightDiff = EzAcTask.this.root.getRootView().getHeight()
					- EzAcTask.this.root.getHeight();
			int contentViewTop = getWindow()
					.findViewById(android.R.id.content).getTop();

			if (heightDiff <= contentViewTop) {
				// 隐藏键盘时
				EzAcTask.this.root.setFocusable(true);
				EzAcTask.this.root.setFocusableInTouchMode(true);
				EzAcTask.this.root.requestFocus();
			}
		}
	};

	private CWTaskTitleBar.TaskCheckChangeListener onCheckChangeListener = new CWTaskTitleBar.TaskCheckChangeListener() {
		@Override
		public void onTaskCheckChange(int checkStatus) {
			// A change in the check status changes which remark and review entries the extra bar
			// offers.
			extraBar.updateRemarkReview();
		}
	};

	private CWTaskRankBar.RankChangeListener onRankChangeListener = new CWTaskRankBar.RankChangeListener() {
		@Override
		public void onRankChange(int newRank) {
			// The title bar shows the rank, so a rank change redraws it.
			titleBar.updateRank();
		}
	};

	private CWTaskTimeBar.ScheduleChangeListener scheduleChangeListener = new CWTaskTimeBar.ScheduleChangeListener() {
		@Override
		public void onScheduleChange() {
			// For a new task in space type 1, the first schedule change resets the alert time to
			// 0. The alert display and alarm are refreshed after every schedule change.
			if (taskData.getOpenMode() == TkEmOpenMode.New
					&& taskData.getSpaceType() == 1) {
				if (alertBar.isFirstSet()) {
					alertBar.setAlertTime(0);
				}
			}
			alertBar.updateDisplay();
			alertBar.updateAlarm();
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 同步到新数据后刷新查看中的任务
			if (openMode == TkEmOpenMode.View) {
				// A repeating task keeps the occurrence it was opened on
				boolean occurrence = taskData != null && "1".equals(taskData.getScheduleAttrAsStr("is_repeat"));
				// Non-repeating schedules pass null times, so the stored start and end are used.
				// Repeating ones reuse the start_at and end_at string extras from the current
				// intent.
				updateData(teamId, taskId, null, scheduleId,
					occurrence ? getIntent().getStringExtra("start_at") : null,
					occurrence ? getIntent().getStringExtra("end_at") : null, null,
					null, null, null, "0");
			}
		}
	};

	/**
	 * Breadcrumb buffer that is never cleared, so every successful load writes the whole history
	 * again through LogToFile.
	 */
	private StringBuilder logSb = new StringBuilder();
	/**
	 * The creation time in the tag tells entries from different instances of this screen apart.
	 */
	private String logTag = "AddTaskTag" + System.currentTimeMillis();
	/**
	 * Each entry has the form tag-time : message@, for example "AddTaskTag5-9 : onCreate 1@".
	 */
	private void addLog(String log) {
		logSb.append(logTag + "-" + System.currentTimeMillis() + " : " + log + "@");
	}
}
