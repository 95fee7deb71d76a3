/*
 * Lists each task member's check status for one schedule, and lets a base admin give members a
 * score. onCreate reads the team, task, rank, role, schedule id, repeat flag and start time from
 * the extras; without a task id it shows a toast and closes. init chooses edit rights from the
 * role, builds the adapter with the rate click listener, and queries the statuses through
 * MScheduleCheck. A rate click opens FgDialogMemberRate for the tapped member, and onScore writes
 * the chosen score back to both the row and the stored record.
 */
package net.renretix.fdtodolist.task;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MScheduleCheck;
import cn.fenvefen.xsqlite.util.Access;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.adapter.AdapterMemberStatus;

/**
 * 展示任务负责人履行状态，任务管理员可对负责人打分
 */
public class EzAcTaskMemberstatus extends EzAcTaskPropertyBase implements FgDialogMemberRate.ScoreListener {
	/**
	 * Set in init to true only when the base role is admin; it is passed to the adapter together
	 * with taskRank.
	 */
	private boolean canEdite;
	private int taskRank, role, isRepeat;
	private AdapterMemberStatus adapter;
	private Context mContext;
	private long scheduleBegin;
	private String spaceId, taskId, scheduleId;
	/**
	 * Rate buttons carry their member map as the view tag; the dialog opens with that member's id,
	 * avatar, nickname and current score.
	 */
	private View.OnClickListener onRateClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			@SuppressWarnings("unchecked")
			Map<String, String> item = (Map<String, String>) v.getTag();

			FragmentManager fm = getSupportFragmentManager();
			FgDialogMemberRate.newInstance(item.get("user_id"), item.get("avatar"),
					item.get("nickname"), item.get("score")).show(fm, "");
		}
	};
	private MScheduleCheck mScheduleCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_taskmemberstatus);

		mContext = this;
		spaceId = DUserInfo.getInstance().getCurSpaceId();

		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("team_id")) {
				spaceId = b.getString("team_id");
			}

			if (b.containsKey("task_id")) {
				taskId = b.getString("task_id");
			}

			if (b.containsKey("rank")) {
				taskRank = b.getInt("rank");
			}

			if (b.containsKey("role")) {
				role = b.getInt("role");
			}

			if (b.containsKey("schedule_id")) {
				scheduleId = b.getString("schedule_id");
			}

			if (b.containsKey("is_repeat")) {
				isRepeat = b.getInt("is_repeat");
			}

			if (b.containsKey("start_at")) {
				scheduleBegin = b.getLong("start_at");
			}
		}

		// Without a task id there is nothing to query, so the user is asked to sync and the screen
		// closes.
		if (!TextUtils.isEmpty(taskId)) {
			init();
		} else {
			Toast.makeText(mContext, R.string.error_data_missing_please_sync, Toast.LENGTH_LONG).show();
			finishAc();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TaskAttrMemberStatus"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskAttrMemberStatus");
		MobclickAgent.onPause(this);
	}

	private void init() {
		canEdite = false;
		if (Access.getBaseRole(role) == Access.ROLE_BASE_ADMIN) {
			canEdite = true;
		} else {
			canEdite = false;
		}
		setWinTitle(R.string.wintitle_memeberstatus);

		ListView lv = (ListView) findViewById(R.id.list);
		adapter = new AdapterMemberStatus(mContext, R.layout.ez_at_taskmember_status, new ArrayList<Map<String, String>>(), canEdite, taskRank,
				onRateClick);
		lv.setAdapter(adapter);

		mScheduleCheck = new MScheduleCheck(spaceId) {

			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList, searchID);
				adapter.clear();
				Log.d("ICY", "the check result:" + String.valueOf(rsList));
				if (rsList != null && rsList.size() > 0) {
					// addAll is used from API 11 on; on older versions the rows are added one by
					// one.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						adapter.addAll(rsList);
					} else {
						for (Map<String, String> item : rsList) {
							adapter.add(item);
						}
					}
				}
			}

		};
		// Queries the check status for this task and schedule, passing the repeat flag and start
		// time along with it.
		mScheduleCheck.selectTaskUserCheckStatus(taskId, scheduleId, isRepeat, scheduleBegin, true);
	}

	@Override
	public void onScore(String userId, int score) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).get("user_id").equals(userId)) {
				// The score is stored as a string because the row maps hold strings.
				adapter.getItem(i).put("score", score + "");

				Condition c = new Condition();
				c.rawAdd("uid", adapter.getItem(i).get("uid"));
				// A fresh MScheduleCheck replaces the field for this write.
				mScheduleCheck = new MScheduleCheck(spaceId);
				mScheduleCheck.setData("score", score);
				mScheduleCheck.update(c);

				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
