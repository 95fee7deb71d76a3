package net.renretix.fdtodolist.task.data;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.util.Access;

import java.util.HashMap;
import java.util.Map;

/**
 * One task as the task screen and its bars hold it: the task row, its schedule, its repeat rule
 * (null when it does not repeat) and the user's check row of the shown occurrence (may be null),
 * with the screen's open mode, the user's role on the task and the type of its space.
 * <p>
 * The space is the task's team_id. The owner is the task's creator (user_id); the role is a base
 * role of Access.
 */
public class TaskData {

	private TkEmOpenMode openMode;
	private int role;
	private int spaceType;
	private Map<String, String> task;
	private Map<String, String> schedule;
	private Map<String, String> repeat;
	private Map<String, String> check;

	public TaskData(TkEmOpenMode openMode, int role, int spaceType, Map<String, String> task,
			Map<String, String> schedule, Map<String, String> repeat, Map<String, String> check) {
		this.openMode = openMode;
		this.role = role;
		this.spaceType = spaceType;
		this.task = task != null ? task : new HashMap<String, String>();
		this.schedule = schedule != null ? schedule : new HashMap<String, String>();
		this.repeat = repeat;
		this.check = check;
	}

	public TkEmOpenMode getOpenMode() {
		return openMode;
	}

	public int getRole() {
		return role;
	}

	public int getBaseRole() {
		return Access.getBaseRole(role);
	}

	/** The user is the task's owner (负责人). */
	public boolean isOwener() {
		return getBaseRole() == Access.ROLE_BASE_ADMIN;
	}

	/** The user takes part in the task (参与人). */
	public boolean isParticipant() {
		return getBaseRole() == Access.ROLE_BASE_PARTICIPANT;
	}

	/** A new task is the user's to fill in; a stored one only its owner may change. */
	public boolean canEdit() {
		return openMode == TkEmOpenMode.New || isOwener();
	}

	public int getSpaceType() {
		return spaceType;
	}

	public String getSpaceId() {
		return task.get("team_id");
	}

	/** The task moves to another of the user's spaces, and takes that space's type. */
	public void setSpaceId(String spaceId) {
		task.put("team_id", spaceId);
		Map<String, String> space = DUserInfo.getInstance().getSpace(spaceId);
		if (space != null) {
			spaceType = Integer.parseInt(space.get("type"));
		}
	}

	public String getOwnerId() {
		return task.get("user_id");
	}

	public int getRank() {
		return getTaskAttrAsInt("rank");
	}

	public void setRank(int rank) {
		task.put("rank", "" + rank);
	}

	// ---------------------------------------------------------------- task

	public Map<String, String> getTask() {
		return task;
	}

	public String getTaskAttrAsStr(String key) {
		return task.get(key);
	}

	public int getTaskAttrAsInt(String key) {
		return (int) parse(task.get(key));
	}

	public void setTaskAttr(String key, String value) {
		task.put(key, value);
	}

	// ---------------------------------------------------------------- schedule

	public Map<String, String> getSchedule() {
		return schedule;
	}

	public void setSchedule(Map<String, String> schedule) {
		this.schedule = schedule;
	}

	public String getScheduleAttrAsStr(String key) {
		return schedule.get(key);
	}

	public int getScheduleAttrAsInt(String key) {
		return (int) parse(schedule.get(key));
	}

	public long getScheduleAttrAsLong(String key) {
		return parse(schedule.get(key));
	}

	public void setScheduleAttr(String key, String value) {
		schedule.put(key, value);
	}

	// ---------------------------------------------------------------- repeat

	/** Null when the task does not repeat. */
	public Map<String, String> getRepeat() {
		return repeat;
	}

	public void setRepeat(Map<String, String> repeat) {
		this.repeat = repeat;
	}

	public String getRepeatAttrAsStr(String key) {
		return repeat != null ? repeat.get(key) : null;
	}

	public void setRepeatAttr(String key, String value) {
		if (repeat == null) {
			repeat = new HashMap<String, String>();
		}
		repeat.put(key, value);
	}

	// ---------------------------------------------------------------- check

	public Map<String, String> getCheck() {
		return check;
	}

	public int getCheckAttrAsInt(String key) {
		return check != null ? (int) parse(check.get(key)) : 0;
	}

	public void setCheckAttr(String key, String value) {
		if (check == null) {
			check = new HashMap<String, String>();
		}
		check.put(key, value);
	}

	// A missing or unparsable value reads as 0.
	private static long parse(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
