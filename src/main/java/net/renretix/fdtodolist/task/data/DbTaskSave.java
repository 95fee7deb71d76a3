package net.renretix.fdtodolist.task.data;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.model.MAttachedContent;
import cn.fenvefen.xsqlite.model.MAttachedTask;
import cn.fenvefen.xsqlite.model.MSchedule;
import cn.fenvefen.xsqlite.model.MScheduleAlert;
import cn.fenvefen.xsqlite.model.MScheduleRepeat;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.model.MTaskTagMap;
import cn.fenvefen.xsqlite.model.MTaskUserMap;
import cn.fenvefen.xsqlite.table.TAttachedTask;
import cn.fenvefen.xsqlite.table.TSchedule;
import cn.fenvefen.xsqlite.table.TScheduleRepeat;
import cn.fenvefen.xsqlite.table.TTask;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.BatchData;
import cn.fenvefen.xsqlite.util.MySquence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.util.AlertHelper;
import net.renretix.fdtodolist.util.Repeat;

/**
 * Writes a new task, part by part, inside a transaction the caller holds on db (the database the
 * models write through). Every row is journalled for upload. A part that cannot be written throws,
 * so the caller's transaction ends without being marked successful and nothing of the task stays.
 */
public class DbTaskSave {

	/**
	 * The task row, and the creator as its owner in task_user_map. Returns the task's rowid.
	 */
	public static long rawSaveTask(String spaceId, String userId, String taskId, String scheduleId, TaskData taskData,
			SQLiteDatabase db) {
		MTask mTask = new MTask(spaceId);
		mTask.setSync(true);
		BatchData.fromMapToTargetModel(TTask.Table_Columns, mTask, taskData.getTask());
		mTask.setData("uid", taskId).setData("team_id", spaceId).setData("user_id", userId);
		long rowId = check(mTask.add(), "task");

		addMember(spaceId, taskId, userId, Access.ROLE_BASE_ADMIN);
		return rowId;
	}

	/**
	 * The schedule row and, for a repeating task, its repeat row. Returns the schedule's rowid.
	 */
	public static long rawSaveTime(String spaceId, String userId, String taskId, String scheduleId, TaskData taskData,
			SQLiteDatabase db) {
		Map<String, String> repeat = taskData.getRepeat();
		boolean isRepeat = Repeat.getRepeatMode(repeat) != 0;
		taskData.setScheduleAttr("uid", scheduleId);
		taskData.setScheduleAttr("task_id", taskId);
		taskData.setScheduleAttr("team_id", spaceId);
		taskData.setScheduleAttr("user_id", userId);
		taskData.setScheduleAttr("is_repeat", isRepeat ? "1" : "0");

		MSchedule mSchedule = new MSchedule(spaceId);
		mSchedule.setSync(true);
		BatchData.fromMapToTargetModel(TSchedule.Table_Columns, mSchedule, taskData.getSchedule());
		long rowId = check(mSchedule.add(), "schedule");

		if (isRepeat) {
			taskData.setRepeatAttr("schedule_id", scheduleId);
			taskData.setRepeatAttr("task_id", taskId);
			taskData.setRepeatAttr("team_id", spaceId);
			MScheduleRepeat mRepeat = new MScheduleRepeat(spaceId);
			mRepeat.setSync(true);
			BatchData.fromMapToTargetModel(TScheduleRepeat.Table_Columns, mRepeat, taskData.getRepeat());
			String uid = mRepeat.getUID(MScheduleRepeat.getUIDFlag(taskData.getRepeat()));
			taskData.setRepeatAttr("uid", uid);
			mRepeat.setData("uid", uid);
			check(mRepeat.add(), "schedule_repeat");
		}
		return rowId;
	}

	/**
	 * The user's reminder alertTime seconds ahead of the schedule (-1: none), and its alarm.
	 */
	public static void rawSaveAlert(String spaceId, String userId, String taskId, String scheduleId, long alertTime,
			TaskData taskData, SQLiteDatabase db) {
		if (alertTime < 0) {
			return;
		}
		MScheduleAlert mAlert = new MScheduleAlert(spaceId);
		mAlert.setSync(true);
		mAlert.setData("alert_time", alertTime).setData("schedule_id", scheduleId).setData("task_id", taskId)
				.setData("user_id", userId).setData("team_id", spaceId);
		String uid = mAlert.getUID();
		long rowId = check(mAlert.setData("uid", uid).add(), "schedule_alert");

		Map<String, String> alert = new HashMap<String, String>();
		alert.put("alert_time", "" + alertTime);
		alert.put("rowid", "" + rowId);
		alert.put("uid", uid);
		AlertHelper.checkAndSetAlarm(GroupDB.appContext(), taskData.getSchedule(), taskData.getRepeat(), alert);
	}

	/** The remark (attached content of type 2), if there is one. */
	public static void rawSaveRemark(String spaceId, String userId, String taskId, String scheduleId, String remark,
			SQLiteDatabase db) {
		saveContent(spaceId, userId, taskId, remark, 2);
	}

	/** The review (attached content of type 1), if there is one. */
	public static void rawSaveReview(String spaceId, String userId, String taskId, String scheduleId, String review,
			SQLiteDatabase db) {
		saveContent(spaceId, userId, taskId, review, 1);
	}

	/** One attached_task row per subtask (name, sequence and its uid when it has one). */
	public static void rawSaveSubTask(String spaceId, String userId, String taskId, String scheduleId,
			ArrayList<Map<String, String>> subTasks, SQLiteDatabase db) {
		if (subTasks == null) {
			return;
		}
		MAttachedTask mAttachedTask = new MAttachedTask(spaceId);
		mAttachedTask.setSync(true);
		for (Map<String, String> subTask : subTasks) {
			BatchData.fromMapToTargetModel(TAttachedTask.Table_Columns, mAttachedTask, subTask);
			mAttachedTask.setData("task_id", taskId).setData("team_id", spaceId);
			check(mAttachedTask.add(), "attached_task");
		}
	}

	/** One task_tag_map row per tag name. */
	public static void rawSaveTags(String spaceId, String userId, String taskId, String scheduleId,
			ArrayList<Map<String, String>> tags, SQLiteDatabase db) {
		if (tags == null) {
			return;
		}
		MTaskTagMap mTaskTagMap = new MTaskTagMap(spaceId);
		mTaskTagMap.setSync(true);
		for (Map<String, String> tag : tags) {
			if (TextUtils.isEmpty(tag.get("name"))) {
				continue;
			}
			mTaskTagMap.setData("team_id", spaceId).setData("task_id", taskId).setData("tag_name", tag.get("name"));
			check(mTaskTagMap.add(), "task_tag_map");
		}
	}

	/** The members (by user_id) as participants; the creator is the owner already. */
	public static void rawSaveMember(String spaceId, String userId, String taskId, String scheduleId,
			ArrayList<Map<String, String>> members, SQLiteDatabase db) {
		if (members == null) {
			return;
		}
		for (Map<String, String> member : members) {
			String memberId = member.get("user_id");
			if (!TextUtils.isEmpty(memberId) && !memberId.equals(userId)) {
				addMember(spaceId, taskId, memberId, Access.ROLE_BASE_PARTICIPANT);
			}
		}
	}

	private static void addMember(String spaceId, String taskId, String userId, int role) {
		MTaskUserMap mTaskUserMap = new MTaskUserMap(spaceId);
		mTaskUserMap.setSync(true);
		mTaskUserMap.setData("team_id", spaceId).setData("task_id", taskId).setData("user_id", userId)
				.setData("role", role).setData("status", 0).setData("sequence", MySquence.getSequence());
		check(mTaskUserMap.add(), "task_user_map");
	}

	private static void saveContent(String spaceId, String userId, String taskId, String content, int type) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		MAttachedContent mContent = new MAttachedContent(spaceId);
		mContent.setSync(true);
		mContent.setData("content", content).setData("task_id", taskId).setData("user_id", userId)
				.setData("type", type).setData("team_id", spaceId);
		check(mContent.add(), "attached_content");
	}

	// A failed insert stops the save, so the caller's transaction rolls it all back.
	private static long check(long rowId, String table) {
		if (rowId <= 0) {
			throw new SQLException("task save: insert into " + table + " failed");
		}
		return rowId;
	}
}
