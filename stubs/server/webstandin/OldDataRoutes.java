/*
 * Stand-in for the older version's web service calls (".../api/v5/": user/login, sync/preparesync,
 * sync/upsync, mail/forget_pw) and for the move of the data uploaded through them
 * (".../api/v6/open/move"), a part of the web service stand-in: WebServiceStandIn asks route() first.
 *
 * The older version shares the accounts of this one: its user_id is the account's id, and it signs
 * in with the account's email and password ("pw"). Its answers carry "status" as a number: 1 done
 * (user/login, sync/*), 2 refused, 7 token not valid (sign in again); mail/forget_pw answers 0 sent,
 * 1 email not registered. sync/upsync keeps each uploaded record (content_type 1 affair, 2 label,
 * 3 media, 4 position, 5 project, 6 label-affair link, 7 schedule; edit_mode 3 deletes) per user.
 *
 * open/move (user_id, type), in WebUtil's envelope: turns the user's uploaded records into rows of
 * this version in the user's private space (affairs into tasks with the user as their owner,
 * schedules, labels into tags and task-tag links, positions, projects; media are not moved), so the
 * next sync/do brings them down. Uids of rows that this version derives from key fields are made
 * the same way the client makes them.
 */
package webstandin;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class OldDataRoutes {
	private final WebServiceStandIn server;
	private final Map<Long, WebServiceStandIn.User> users;
	private final Map<Long, WebServiceStandIn.Team> teams;
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private final Map<String, Long> syncTags = new HashMap<String, Long>();
	// user id -> "content_type:uid" -> content_data
	private final Map<Long, Map<String, JSONObject>> records = new HashMap<Long, Map<String, JSONObject>>();

	OldDataRoutes(WebServiceStandIn server, Map<Long, WebServiceStandIn.User> users,
			Map<Long, WebServiceStandIn.Team> teams) {
		this.server = server;
		this.users = users;
		this.teams = teams;
	}

	/** The answer to an older version's call or to open/move; null for any other path. */
	Object route(String path, Map<String, String> p) {
		int i = path.indexOf("/api/v5/");
		if (path.endsWith("/api/v6/open/move"))
			return move(p);
		if (i < 0)
			return null;
		String name = path.substring(i + 8);
		if (name.equals("user/login"))
			return login(p);
		if (name.equals("mail/forget_pw"))
			return WebServiceStandIn.obj("status", server.byEmail(p.get("email")) == null ? 1 : 0);
		if (name.equals("sync/preparesync") || name.equals("sync/upsync")) {
			Long id = p.get("token") == null ? null : tokens.get(p.get("token"));
			if (id == null || !String.valueOf(id).equals(p.get("user_id")))
				return WebServiceStandIn.obj("status", 7);
			return name.equals("sync/upsync") ? upsync(id, p) : prepare(id, p);
		}
		return null;
	}

	private JSONObject login(Map<String, String> p) {
		WebServiceStandIn.User u = server.byEmail(p.get("email"));
		if (u == null || !u.password.equals(p.get("pw")))
			return WebServiceStandIn.obj("status", 2);
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.id);
		return WebServiceStandIn.obj("status", 1, "user_id", u.id, "token", token);
	}

	private JSONObject prepare(long userId, Map<String, String> p) {
		String tag = UUID.randomUUID().toString();
		syncTags.put(tag, userId);
		int size = 0;
		try {
			size = Integer.parseInt(p.get("upsync_data_size").trim());
		} catch (Exception e) {
		}
		return WebServiceStandIn.obj("status", 1, "sync_require", size > 0 ? 1 : 0, "sync_tag", tag);
	}

	private JSONObject upsync(long userId, Map<String, String> p) {
		Long tagUser = syncTags.get(p.get("sync_tag"));
		JSONArray items;
		try {
			items = new JSONArray(p.get("upsync_data"));
		} catch (Exception e) {
			items = null;
		}
		if (tagUser == null || tagUser != userId || items == null)
			return WebServiceStandIn.obj("status", 2);
		Map<String, JSONObject> mine = records.get(userId);
		if (mine == null) {
			mine = new LinkedHashMap<String, JSONObject>();
			records.put(userId, mine);
		}
		JSONArray results = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null || item.optString("uid").length() == 0)
				continue;
			String key = item.optInt("content_type") + ":" + item.optString("uid");
			JSONObject content = item.optJSONObject("content_data");
			mine.remove(key);
			if (item.optInt("edit_mode") != 3)
				mine.put(key, content == null ? new JSONObject() : content);
			results.put(WebServiceStandIn.obj("uid", item.optString("uid")));
		}
		return WebServiceStandIn.obj("status", 1, "upsync_results", results);
	}

	private JSONObject move(Map<String, String> p) {
		WebServiceStandIn.User u = null;
		try {
			u = users.get(Long.parseLong(p.get("user_id").trim()));
		} catch (Exception e) {
		}
		WebServiceStandIn.Team space = null;
		for (WebServiceStandIn.Team t : teams.values())
			if (u != null && t.ownerId == u.id && t.type.equals("1") && !t.deleted)
				space = t;
		if (space == null)
			return WebServiceStandIn.obj("status", "1");
		Map<String, JSONObject> mine = records.get(u.id);
		if (mine == null)
			mine = new LinkedHashMap<String, JSONObject>();
		long tid = space.id, now = System.currentTimeMillis() / 1000;
		String uid = String.valueOf(u.id);
		Map<String, String> labelNames = new HashMap<String, String>();
		for (Map.Entry<String, JSONObject> e : mine.entrySet()) {
			int type = Integer.parseInt(e.getKey().substring(0, e.getKey().indexOf(':')));
			String id = e.getKey().substring(e.getKey().indexOf(':') + 1);
			JSONObject c = e.getValue();
			if (type == 2)
				labelNames.put(id, c.optString("name"));
			if (type == 1) {
				JSONObject task = row(id, tid, uid, now, "name", c.optString("title"), "rank", 1, "privacy", 6720);
				if (c.optString("project_uid").length() > 0)
					WebServiceStandIn.put(task, "project_id", c.optString("project_uid"));
				if (c.optString("position_uid").length() > 0)
					WebServiceStandIn.put(task, "position_id", c.optString("position_uid"));
				server.putRow(tid, 89, id, task);
				String mapId = md5("task_user_map:" + id + ":" + uid);
				server.putRow(tid, 88, mapId, row(mapId, tid, uid, now, "task_id", id, "role", 7680, "status", 0,
						"sequence", now * 1000));
			} else if (type == 2) {
				String tagId = md5("tag:" + c.optString("name") + ":" + tid);
				server.putRow(tid, 59, tagId, row(tagId, tid, uid, now, "name", c.optString("name")));
			} else if (type == 4) {
				server.putRow(tid, 69, id, row(id, tid, uid, now, "name", c.optString("name"), "latitude",
						c.optDouble("latitude", 0), "longitude", c.optDouble("longitude", 0)));
			} else if (type == 5) {
				server.putRow(tid, 99, id, row(id, tid, uid, now, "name", c.optString("name"), "privacy", 6728,
						"status", 0));
			} else if (type == 7) {
				server.putRow(tid, 79, id, row(id, tid, uid, now, "task_id", c.optString("affair_uid"), "start_at",
						c.optLong("start_time") / 1000, "end_at", c.optLong("end_time") / 1000, "is_all_day",
						c.optInt("is_allday"), "is_repeat", 0));
			}
		}
		for (Map.Entry<String, JSONObject> e : mine.entrySet()) {
			JSONObject c = e.getValue();
			String name = labelNames.get(c.optString("label_uid"));
			if (e.getKey().startsWith("6:") && name != null) {
				String taskId = c.optString("affair_uid"), mapId = md5("task_tag_map:" + taskId + ":" + name);
				JSONObject link = row(mapId, tid, uid, now, "task_id", taskId, "tag_name", name);
				link.remove("user_id");
				server.putRow(tid, 84, mapId, link);
			}
		}
		return WebServiceStandIn.obj("status", "0");
	}

	/** A row of this version: uid, team_id, user_id, created_at, updated_at and the given columns. */
	private static JSONObject row(String uid, long teamId, String userId, long now, Object... kv) {
		JSONObject o = WebServiceStandIn.obj("uid", uid, "team_id", teamId, "user_id", userId, "created_at", now,
				"updated_at", now);
		for (int i = 0; i + 1 < kv.length; i += 2)
			WebServiceStandIn.put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	private static String md5(String src) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8")))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
