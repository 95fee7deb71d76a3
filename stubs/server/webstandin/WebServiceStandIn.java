/*
 * Stand-in for the app's own web service (the ".../api/v6/..." endpoints the client calls on its
 * placeholder hosts, plus the site's intro/v.txt), which cannot be had here; also for the picture
 * storage the Qiniu upload client reaches (see files) and for Douban's user API (v2/user/~me, the
 * user a test handed for the bearer token), both reached through the same setting.
 *
 * A small HTTP server (com.sun.net.httpserver) on 127.0.0.1 with a free port, started by the tests
 * and by the program's start; the client reaches it through the setting WebUtil reads. It routes
 * on the path whatever the host, and answers in the envelope WebUtil reads: a JSON object with
 * "status" (StatusWeb's codes as text, "0" = success), the payload at top level or under "data"
 * (and "team", "order"). Everything is kept in memory: accounts, spaces with their members and
 * roles, messages, comments, upload keys and the pictures uploaded to them, orders and the rows
 * sync/do keeps per space. Orders stay unpaid: only a test's own call to markOrderPaid pays one.
 *
 * Parameters: GET in the query, POST in the form body; "_method" in the parameters names the verb
 * a POST stands for. Authenticated calls carry user_id, dev_id and token.
 *
 * sync/do (not fixed by any existing caller; SyncHelper and this server agree on it):
 *   request  _data   = [{"table_id":89,"uid":"..","team_id":"..","edit_mode":1|2|3,"data":{row}}]
 *            cursor  = {"<team id>": <last cursor received for that space>}  (absent = 0)
 *   answer   data    = rows of the user's spaces changed after their cursor, same shape
 *                       (edit_mode 3 = deleted; table 12 team and 11 team_user_map come from the
 *                       server's own space and member records, 101 user with the members)
 *            cursor  = {"<team id>": <new cursor>}
 */
package webstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServiceStandIn implements HttpHandler {

	private static final double MONTH_PRICE = 5;
	private static final double YEAR_PRICE = 50;
	private static final int ROLE_OWNER = 7680;
	private static final int ROLE_MEMBER = 56;
	private static final long DAY = 86400000L;
	private static final String VERSION_TEXT = "{\"version_code\":1,\"version_name\":\"1.0\",\"force\":0,\"intro\":\"\",\"url\":\"\"}";

	private HttpServer server;
	private String versionText = VERSION_TEXT;

	private long seq = 0; // change cursor shared by every space
	private long nextUserId = 10001, nextTeamId = 1001, nextMsgId = 1, nextCommentId = 1, nextOrderId = 90001;
	private int reqNo = 0;

	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<String, Long> tokens = new HashMap<String, Long>();
	private final Map<String, Long> openAccounts = new HashMap<String, Long>();
	private final Map<Long, Team> teams = new LinkedHashMap<Long, Team>();
	private final List<Member> members = new ArrayList<Member>();
	private final List<Message> messages = new ArrayList<Message>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final Map<String, Integer> promoCodes = new HashMap<String, Integer>();
	private final Map<String, Boolean> usedCodes = new HashMap<String, Boolean>();
	private final Map<String, Boolean> expiredCodes = new HashMap<String, Boolean>();
	private final Map<Long, Map<String, Row>> rows = new HashMap<Long, Map<String, Row>>();
	private final Map<String, String> upTokens = new HashMap<String, String>(); // upload token -> key
	private final Map<String, byte[]> files = new HashMap<String, byte[]>(); // key -> uploaded bytes
	private final Map<String, JSONObject> doubanUsers = new HashMap<String, JSONObject>(); // bearer token -> user
	private final OldDataRoutes old = new OldDataRoutes(this, users, teams);

	static class User {
		long id;
		String email = "", password = "", nickname = "", avatar = "", intro = "";
		String avatarKey, teamKey;
		boolean tried;
	}

	static class Team {
		long id, ownerId, expire, createdAt, updatedAt, cursor;
		String name = "", icon = "", intro = "", notice = "", type = "11";
		int totalSize;
		boolean deleted;
	}

	static class Member {
		String uid;
		long teamId, userId, sequence, createdAt, cursor;
		int role;
		boolean removed;
	}

	static class Message {
		long id, from, to, createdAt;
		int type, event;
		JSONObject content;
		boolean read, deleted;
	}

	static class Comment {
		long id, userId, createdAt;
		String taskId, text;
	}

	static class Order {
		String id, code = "";
		long teamId, createdAt;
		int type, priceType, goodsNum = 1, newTotalSize;
		double original, coupon;
	}

	static class Row {
		int tableId;
		String uid;
		JSONObject data;
		boolean deleted;
		long cursor;
		int req;
	}

	static class Fail extends RuntimeException {
		final String code;

		Fail(String code) {
			super(code);
			this.code = code;
		}
	}

	// ---------------------------------------------------------------- life and test calls

	public static WebServiceStandIn start() {
		WebServiceStandIn s = new WebServiceStandIn();
		try {
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		s.server.createContext("/", s);
		s.server.setExecutor(Executors.newCachedThreadPool());
		s.server.start();
		return s;
	}

	/** Scheme, host and port that replace the placeholder ones of the client's URLs. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addPromoCode(String code, int price) {
		promoCodes.put(code, price);
	}

	/** A code whose time is over: order/code and team/base answer 12001. */
	public synchronized void addExpiredPromoCode(String code) {
		expiredCodes.put(code, true);
	}

	/** The billing side: only a test marks an order paid; the space's status follows. */
	public synchronized void markOrderPaid(String orderId) {
		Order o = orders.get(orderId);
		Team t = teams.get(o.teamId);
		if (o.type == 3) {
			t.totalSize = o.newTotalSize;
		} else {
			t.expire = expireAfter(t, o);
		}
		touch(t);
	}

	/** The text the site serves as intro/v.txt (the newest version), instead of the app's own version. */
	public synchronized void setVersionText(String text) {
		versionText = text;
	}

	/** The Douban account that api.douban.com/v2/user/~me answers for this bearer token. */
	public synchronized void handDoubanUser(String token, JSONObject user) {
		doubanUsers.put(token, user);
	}

	/** A row of a space as another client sent it through sync/do. */
	public synchronized void putRow(long teamId, int tableId, String uid, JSONObject data) {
		storeRow(teamId, tableId, uid, data, false, -1);
	}

	/** A row of a space as the server holds it, null if it has none (or it was deleted). */
	public synchronized JSONObject getRow(long teamId, int tableId, String uid) {
		Map<String, Row> m = rows.get(teamId);
		Row r = m == null ? null : m.get(tableId + ":" + uid);
		return r == null || r.deleted ? null : r.data;
	}

	// ---------------------------------------------------------------- HTTP

	@Override
	public void handle(HttpExchange ex) {
		try {
			if (files(ex))
				return;
			Map<String, String> p = new HashMap<String, String>();
			parseInto(p, ex.getRequestURI().getRawQuery());
			p.put("_authorization", ex.getRequestHeaders().getFirst("Authorization"));
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				parseInto(p, readAll(ex.getRequestBody()));
			}
			String method = p.containsKey("_method") ? p.get("_method").toUpperCase() : ex.getRequestMethod()
					.toUpperCase();
			Object out;
			synchronized (this) {
				out = route(ex.getRequestURI().getPath(), method, p);
			}
			send(ex, out == null ? 404 : 200, (out instanceof JSONObject ? "application/json" : "text/plain")
					+ "; charset=utf-8", out == null ? new byte[0] : out.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * The picture storage the upload client reaches (Qiniu's base64 upload): POST
	 * /putb64/<size>/key/<URL-safe base64 key> with "Authorization: UpToken <token>" keeps the bytes
	 * under the key that user/upToken issued with that token; GET /file/<key> serves them.
	 */
	private boolean files(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		int status = 404;
		byte[] body = new byte[0];
		String type = "text/plain";
		if (path.startsWith("/putb64/")) {
			String key = new String(Base64.getUrlDecoder().decode(path.substring(path.indexOf("/key/") + 5)), "UTF-8");
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			byte[] data = Base64.getDecoder().decode(readAll(ex.getRequestBody()).trim());
			synchronized (this) {
				// The token here is just a key into an in-memory map, so it has no deadline and no
				// signature. A Qiniu upload token is a signed policy that expires, and the upload
				// is refused once it does.
				if (auth != null && key.equals(upTokens.get(auth.replaceFirst("^UpToken ", "")))) {
					files.put(key, data);
					status = 200;
					// Qiniu answers with the file's content hash, its etag. In this stub "hash" is
					// only the hex form of Arrays.hashCode over the bytes, so it will not equal a
					// hash worked out the way Qiniu does it.
					body = obj("key", key, "hash", Integer.toHexString(Arrays.hashCode(data))).toString().getBytes("UTF-8");
					type = "application/json";
				} else {
					status = 401;
					body = "{\"error\":\"bad token\"}".getBytes("UTF-8");
				}
			}
		} else if (path.startsWith("/file/")) {
			synchronized (this) {
				byte[] data = files.get(path.substring(6));
				if (data != null) {
					status = 200;
					body = data;
					// Every stored file is served as image/jpeg, whatever its bytes are. The real
					// storage answers with the MIME type it keeps for each file.
					type = "image/jpeg";
				}
			}
		} else {
			return false;
		}
		send(ex, status, type, body);
		return true;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** Where the storage serves the bytes uploaded under a key. */
	private String fileUrl(String key) {
		return getBaseUrl() + "/file/" + key;
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			bo.write(b, 0, n);
		}
		return new String(bo.toByteArray(), "UTF-8");
	}

	private static void parseInto(Map<String, String> p, String s) throws Exception {
		if (s == null || s.length() == 0)
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	private Object route(String path, String method, Map<String, String> p) {
		Object o = old.route(path, p);
		if (o != null)
			return o;
		int i = path.indexOf("/api/v6/");
		if (i >= 0) {
			try {
				return api(path.substring(i + 8), method, p);
			} catch (Fail f) {
				return fail(f.code);
			}
		}
		if (path.endsWith("/intro/v.txt"))
			return versionText;
		if (path.endsWith("/v2/user/~me")) // the Douban user API, for the token a test handed
			return p.get("_authorization") == null ? null : doubanUsers.get(p.get("_authorization").replaceFirst(
					"^Bearer ", ""));
		return null;
	}

	private JSONObject api(String name, String method, Map<String, String> p) {
		reqNo++;
		if (name.equals("user/login"))
			return login(p);
		if (name.equals("user/open"))
			return openLogin(p);
		if (name.equals("user/base") && method.equals("POST"))
			return register(p);
		if (name.equals("user/mail")) {
			if (byEmail(p.get("email")) == null)
				throw new Fail("10024");
			return ok();
		}
		if (name.equals("time.php"))
			return put(ok(), "time", System.currentTimeMillis() / 1000);
		User u = auth(p);
		if (name.equals("user/base"))
			return method.equals("PUT") ? updateUser(u, p) : userAnswer(u, null);
		if (name.equals("user/upToken"))
			return upToken(u, p);
		if (name.equals("team/list"))
			return teamList(u, p);
		if (name.equals("team/prepare"))
			return teamPrepare(u, p);
		if (name.equals("team/base"))
			return method.equals("PUT") ? teamEdit(u, p) : teamCreate(u, p);
		if (name.equals("team/user"))
			return teamUsers(u, p);
		if (name.equals("message/base"))
			return method.equals("GET") ? messageList(u) : method.equals("PUT") ? messageMark(u, p) : messageSend(
					u, p);
		if (name.equals("message/detail"))
			return put(ok(), "data", msgJson(message(u, p.get("message_id"))));
		if (name.equals("comment/list"))
			return commentList(u, p, p.get("type"), intOf(p.get("page_size"), 10));
		if (name.equals("comment/create"))
			return commentCreate(u, p);
		if (name.equals("order/prepare"))
			return orderPrepare(u, p);
		if (name.equals("order/base"))
			return orderCreate(u, p);
		if (name.equals("order/code"))
			return orderCode(p);
		if (name.equals("sync/do"))
			return sync(u, p);
		return null;
	}

	// ---------------------------------------------------------------- accounts

	private JSONObject login(Map<String, String> p) {
		User u = byEmail(p.get("email"));
		if (u == null || !u.password.equals(p.get("password")))
			throw new Fail("10039");
		return userAnswer(u, p.get("dev_id"));
	}

	private JSONObject register(Map<String, String> p) {
		String email = str(p.get("email")).trim(), pw = str(p.get("password"));
		if (byEmail(email) != null)
			throw new Fail("10022");
		User u = newUser(email.substring(0, email.indexOf('@')), "");
		u.email = email;
		u.password = pw;
		return userAnswer(u, p.get("dev_id"));
	}

	private JSONObject openLogin(Map<String, String> p) {
		String key = p.get("open_type") + ":" + p.get("open_id");
		Long id = openAccounts.get(key);
		User u;
		if (id == null) {
			JSONObject od = json(p.get("_openData"));
			u = newUser(od.optString("nickname"), od.optString("avatar"));
			u.intro = od.optString("intro");
			openAccounts.put(key, u.id);
		} else {
			u = users.get(id);
		}
		return userAnswer(u, p.get("dev_id"));
	}

	private User newUser(String nickname, String avatar) {
		User u = new User();
		u.id = nextUserId++;
		u.nickname = nickname;
		u.avatar = avatar;
		users.put(u.id, u);
		Team t = newTeam(u, "个人空间", 1);
		t.type = "1";
		t.icon = avatar;
		return u;
	}

	/** The signed-in user: top-level user fields, a token when signing in, and the user's spaces. */
	private JSONObject userAnswer(User u, String devId) {
		JSONObject o = ok();
		if (devId != null) {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, u.id);
			put(o, "token", token);
		}
		put(o, "user_id", u.id);
		put(o, "email", u.email);
		put(o, "nickname", u.nickname);
		put(o, "avatar", u.avatar);
		put(o, "intro", u.intro);
		put(o, "teams", myTeams(u));
		return o;
	}

	private User auth(Map<String, String> p) {
		Long id = p.get("token") == null ? null : tokens.get(p.get("token"));
		if (id == null || !String.valueOf(id).equals(p.get("user_id")))
			throw new Fail("5");
		return users.get(id);
	}

	private JSONObject updateUser(User u, Map<String, String> p) {
		JSONObject d = json(p.get("_data"));
		if ("1".equals(d.optString("_upload"))) {
			if (u.avatarKey == null || !files.containsKey(u.avatarKey))
				throw new Fail("10071");
			u.avatar = fileUrl(u.avatarKey);
			for (Team t : teams.values())
				if (t.ownerId == u.id && t.type.equals("1")) {
					t.icon = u.avatar;
					touch(t);
				}
		}
		if (d.has("email")) {
			User other = byEmail(d.optString("email"));
			if (other != null && other != u)
				throw new Fail("10022");
			u.email = d.optString("email");
		}
		if (d.has("password")) {
			if (d.has("old_password") && !u.password.equals(d.optString("old_password")))
				throw new Fail("10034");
			u.password = d.optString("password");
		}
		if (d.has("nickname"))
			u.nickname = d.optString("nickname");
		if (d.has("intro"))
			u.intro = d.optString("intro");
		return userAnswer(u, null);
	}

	private JSONObject upToken(User u, Map<String, String> p) {
		String key;
		if ("team".equals(p.get("type"))) {
			key = "team/" + (p.containsKey("team_id") ? p.get("team_id") : "u" + u.id) + "/" + (++seq) + ".jpg";
			u.teamKey = key;
		} else {
			key = "avatar/" + u.id + "/" + (++seq) + ".jpg";
			u.avatarKey = key;
		}
		JSONObject o = ok();
		String token = "uptoken-" + UUID.randomUUID();
		upTokens.put(token, key);
		put(o, "uptoken", token);
		put(o, "key", key);
		return o;
	}

	// ---------------------------------------------------------------- spaces and members

	private Team newTeam(User owner, String name, int size) {
		Team t = new Team();
		t.id = nextTeamId++;
		t.ownerId = owner.id;
		t.name = name;
		t.totalSize = size;
		t.createdAt = System.currentTimeMillis();
		teams.put(t.id, t);
		touch(t);
		addMember(t, owner.id, ROLE_OWNER);
		return t;
	}

	private void touch(Team t) {
		t.updatedAt = System.currentTimeMillis();
		t.cursor = ++seq;
	}

	private Member addMember(Team t, long userId, int role) {
		Member m = member(t.id, userId);
		if (m == null) {
			m = new Member();
			m.uid = "tu" + t.id + "_" + userId;
			m.teamId = t.id;
			m.userId = userId;
			m.createdAt = System.currentTimeMillis();
			members.add(m);
		}
		m.removed = false;
		m.role = role;
		m.sequence = System.currentTimeMillis();
		m.cursor = ++seq;
		touch(t);
		return m;
	}

	private void removeMember(Team t, long userId) {
		Member m = member(t.id, userId);
		if (m != null) {
			m.removed = true;
			m.cursor = ++seq;
			touch(t);
		}
	}

	private Member member(long teamId, long userId) {
		for (Member m : members)
			if (m.teamId == teamId && m.userId == userId)
				return m;
		return null;
	}

	private int realSize(Team t) {
		int n = 0;
		for (Member m : members)
			if (m.teamId == t.id && !m.removed)
				n++;
		return n;
	}

	/** "0" in service, "1" unpaid, "2" about to expire, "3" expired, "-1" dismissed. */
	private String status(Team t) {
		long now = System.currentTimeMillis();
		if (t.deleted)
			return "-1";
		if (t.type.equals("1"))
			return "0";
		if (t.expire == 0)
			return "1";
		if (t.expire < now)
			return "3";
		return t.expire - now < 7 * DAY ? "2" : "0";
	}

	private JSONObject teamJson(Team t) {
		return obj("id", t.id, "name", t.name, "icon", t.icon, "intro", t.intro, "notice", t.notice, "type", t.type,
				"total_size", t.totalSize, "real_size", realSize(t), "user_id", t.ownerId, "status", status(t),
				"service_expire_time", t.expire == 0 ? "" : day(t.expire), "created_at", t.createdAt / 1000,
				"updated_at", t.updatedAt / 1000);
	}

	private JSONArray myTeams(User u) {
		JSONArray a = new JSONArray();
		for (Member m : members) {
			Team t = teams.get(m.teamId);
			if (m.userId == u.id && !m.removed && !t.deleted)
				a.put(put(teamJson(t), "role", m.role));
		}
		return a;
	}

	private Team team(String id, User u, boolean admin) {
		Team t = teams.get(longOf(id));
		if (t == null)
			throw new Fail("11023");
		if (t.deleted)
			throw new Fail("11024");
		Member m = member(t.id, u.id);
		if (m == null || m.removed)
			throw new Fail("11042");
		if (admin && m.role != ROLE_OWNER)
			throw new Fail("11043");
		return t;
	}

	private JSONObject teamList(User u, Map<String, String> p) {
		String keyword = p.get("keyword");
		if (keyword == null)
			return put(ok(), "data", myTeams(u));
		JSONArray a = new JSONArray();
		int max = intOf(p.get("page_size"), 20);
		for (Team t : teams.values()) {
			if (a.length() < max && !t.deleted && !t.type.equals("1")
					&& (t.name.contains(keyword) || String.valueOf(t.id).equals(keyword))) {
				Member m = member(t.id, u.id);
				a.put(put(teamJson(t), "join", m != null && !m.removed ? 1 : 0));
			}
		}
		return put(ok(), "data", a);
	}

	private JSONObject teamPrepare(User u, Map<String, String> p) {
		JSONObject o = put(ok(), "data", obj("has_try", u.tried ? 1 : 0, "month_price", MONTH_PRICE, "year_price",
				YEAR_PRICE));
		if (p.containsKey("team_id")) {
			Team t = team(p.get("team_id"), u, true);
			put(o, "team", obj("name", t.name, "total_size", t.totalSize, "icon", t.icon));
		}
		if (p.containsKey("order_id"))
			put(o, "order", orderJson(order(p.get("order_id"))));
		return o;
	}

	/** Creates a space, or changes a space whose creation is not paid yet (team_id, order_id). */
	private JSONObject teamCreate(User u, Map<String, String> p) {
		String name = str(p.get("name")).trim();
		int size = intOf(p.get("total_size"), 0);
		if (name.length() == 0)
			throw new Fail("11011");
		if (size <= 0)
			throw new Fail("11031");
		int priceType = intOf(p.get("price_type"), 12);
		double given = doubleOf(p.get("original_price"));
		if (Math.abs(given - size * (priceType == 1 ? MONTH_PRICE : YEAR_PRICE)) > 0.01)
			throw new Fail("12012");
		boolean tryIt = "1".equals(p.get("_try"));
		if (tryIt && u.tried)
			throw new Fail("12011");
		String code = p.get("code");
		int coupon = code == null || tryIt ? 0 : codePrice(code);
		Team t;
		if (p.containsKey("team_id")) {
			t = team(p.get("team_id"), u, true);
		} else {
			t = newTeam(u, name, size);
		}
		t.name = name;
		t.totalSize = size;
		if (u.teamKey != null && files.containsKey(u.teamKey)
				&& ("1".equals(p.get("_hasIcon")) || "1".equals(p.get("_update_icon"))))
			t.icon = fileUrl(u.teamKey);
		touch(t);
		JSONObject o = ok();
		if (tryIt) {
			u.tried = true;
			t.expire = System.currentTimeMillis() + 30 * DAY;
		} else {
			Order ord = p.containsKey("order_id") ? order(p.get("order_id")) : newOrder(t, 1);
			ord.priceType = priceType;
			ord.original = given;
			if (code != null) {
				ord.code = code;
				ord.coupon = coupon;
				usedCodes.put(code, true);
			}
			put(o, "order", orderJson(ord));
		}
		return put(o, "team", teamJson(t));
	}

	private JSONObject teamEdit(User u, Map<String, String> p) {
		Team t = team(p.get("team_id"), u, true);
		if ("1".equals(p.get("_update_icon"))) {
			if (u.teamKey == null || !files.containsKey(u.teamKey))
				throw new Fail("11050");
			t.icon = fileUrl(u.teamKey);
		}
		JSONObject d = json(p.get("_data"));
		if (d.has("name"))
			t.name = d.optString("name");
		if (d.has("intro"))
			t.intro = d.optString("intro");
		if (d.has("notice"))
			t.notice = d.optString("notice");
		touch(t);
		return put(ok(), "data", teamJson(t));
	}

	private JSONObject teamUsers(User u, Map<String, String> p) {
		Team t = team(p.get("team_id"), u, false);
		JSONObject data = new JSONObject();
		for (Member m : members)
			if (m.teamId == t.id && !m.removed)
				put(data, m.uid, memberJson(m));
		return put(ok(), "data", data);
	}

	private JSONObject memberJson(Member m) {
		User mu = users.get(m.userId);
		return obj("uid", m.uid, "team_id", m.teamId, "user_id", m.userId, "role", m.role, "status", 0, "sequence",
				m.sequence, "created_at", m.createdAt / 1000, "updated_at", m.createdAt / 1000, "nickname", mu.nickname,
				"avatar", mu.avatar);
	}

	// ---------------------------------------------------------------- messages

	private Message message(User u, String id) {
		for (Message m : messages)
			if (String.valueOf(m.id).equals(id) && !m.deleted && (m.to == u.id || m.from == u.id))
				return m;
		throw new Fail("13011");
	}

	private Message send(User from, long to, int event, JSONObject content) {
		Message m = new Message();
		m.id = nextMsgId++;
		m.from = from.id;
		m.to = to;
		m.type = 1;
		m.event = event;
		m.content = content;
		m.createdAt = System.currentTimeMillis();
		messages.add(m);
		return m;
	}

	private JSONObject msgJson(Message m) {
		User f = users.get(m.from);
		return obj("message_id", m.id, "from_user_id", m.from, "from_user_nickname", f.nickname, "from_user_avatar",
				f.avatar, "created_at", time(m.createdAt), "type", m.type, "event", m.event,
				"content", m.content, "is_read", m.read ? 1 : 0);
	}

	/** The user's messages, newest first. */
	private JSONObject messageList(User u) {
		JSONArray a = new JSONArray();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message m = messages.get(i);
			if (m.to == u.id && !m.deleted)
				a.put(msgJson(m));
		}
		return put(ok(), "data", a);
	}

	private JSONObject messageMark(User u, Map<String, String> p) {
		Message m = message(u, p.get("message_id"));
		m.read = true;
		if ("1".equals(p.get("is_delete")))
			m.deleted = true;
		return ok();
	}

	/** Events: 11 apply to join, 12 answer an application, 15 quit, 16 remove a member, 17 dismiss. */
	private JSONObject messageSend(User u, Map<String, String> p) {
		JSONObject c = json(p.get("_data"));
		int event = intOf(p.get("event"), 0);
		Message out = null;
		if (event == 11) {
			Team t = teams.get(longOf(c.optString("id")));
			if (t == null || t.deleted)
				throw new Fail(t == null ? "11023" : "11024");
			Member m = member(t.id, u.id);
			if (m != null && !m.removed)
				throw new Fail("11041");
			if (status(t).equals("1") || status(t).equals("3"))
				throw new Fail("11044");
			if (realSize(t) >= t.totalSize)
				throw new Fail("11045");
			put(c, "operate", 0);
			out = send(u, t.ownerId, 11, c);
		} else if (event == 12) {
			Message apply = message(u, p.get("message_id"));
			if (apply.event != 11 || apply.to != u.id)
				throw new Fail("13011");
			Team t = team(apply.content.optString("id"), u, true);
			int op = c.optInt("operate");
			if (op == 1) {
				if (realSize(t) >= t.totalSize)
					throw new Fail("11045");
				addMember(t, apply.from, ROLE_MEMBER);
			}
			put(apply.content, "operate", op);
			out = send(u, apply.from, 12, c);
		} else if (event == 15) {
			Team t = team(c.optString("id"), u, false);
			if (t.ownerId == u.id)
				throw new Fail("1");
			removeMember(t, u.id);
			out = send(u, t.ownerId, 15, c);
		} else if (event == 16) {
			Team t = team(c.optString("id"), u, true);
			long who = longOf(p.get("recipient"));
			if (who == u.id)
				throw new Fail("1");
			removeMember(t, who);
			out = send(u, who, 16, c);
		} else if (event == 17) {
			Team t = team(c.optString("id"), u, true);
			if (t.type.equals("1"))
				throw new Fail("1");
			for (Member m : new ArrayList<Member>(members))
				if (m.teamId == t.id && !m.removed) {
					removeMember(t, m.userId);
					if (m.userId != u.id)
						out = send(u, m.userId, 17, c);
				}
			t.deleted = true;
			touch(t);
		} else {
			throw new Fail("3");
		}
		return out == null ? ok() : put(ok(), "data", msgJson(out));
	}

	// ---------------------------------------------------------------- comments

	private JSONObject commentList(User u, Map<String, String> p, String type, int pageSize) {
		team(p.get("team_id"), u, false);
		String taskId = str(p.get("task_id"));
		long anchor = longOf(p.get("comment_id"));
		List<Comment> all = new ArrayList<Comment>();
		for (Comment c : comments)
			if (c.taskId.equals(taskId))
				all.add(c);
		List<Comment> page = new ArrayList<Comment>();
		if ("down".equals(type)) {
			for (int i = all.size() - 1; i >= 0 && page.size() < pageSize; i--)
				if (all.get(i).id < anchor)
					page.add(all.get(i));
		} else if (anchor == 0) {
			for (int i = all.size() - 1; i >= 0 && page.size() < pageSize; i--)
				page.add(all.get(i));
		} else {
			for (int i = 0; i < all.size() && page.size() < pageSize; i++)
				if (all.get(i).id > anchor)
					page.add(0, all.get(i));
		}
		JSONArray a = new JSONArray();
		for (Comment c : page)
			a.put(obj("id", c.id, "user_id", c.userId, "comment", c.text, "created_at", time(c.createdAt)));
		JSONObject o = put(ok(), "data", a);
		return put(o, "total_num", all.size());
	}

	/** Answered like an "up" list from the anchor the client sent: the new comment and any newer. */
	private JSONObject commentCreate(User u, Map<String, String> p) {
		team(p.get("team_id"), u, false);
		Comment c = new Comment();
		c.id = nextCommentId++;
		c.userId = u.id;
		c.taskId = str(p.get("task_id"));
		c.text = str(p.get("comment"));
		c.createdAt = System.currentTimeMillis();
		comments.add(c);
		Map<String, String> q = new HashMap<String, String>(p);
		if (longOf(q.get("comment_id")) == 0)
			q.put("comment_id", String.valueOf(c.id - 1));
		return commentList(u, q, "up", Integer.MAX_VALUE);
	}

	// ---------------------------------------------------------------- orders (billing: never paid here)

	private Order newOrder(Team t, int type) {
		Order o = new Order();
		o.id = String.valueOf(nextOrderId++);
		o.teamId = t.id;
		o.type = type;
		o.createdAt = System.currentTimeMillis();
		orders.put(o.id, o);
		return o;
	}

	private Order order(String id) {
		Order o = orders.get(id);
		if (o == null)
			throw new Fail("1");
		return o;
	}

	private long expireAfter(Team t, Order o) {
		long base = Math.max(t.expire, System.currentTimeMillis());
		return base + o.goodsNum * (o.priceType == 1 ? 30 : 365) * DAY;
	}

	private JSONObject orderJson(Order o) {
		Team t = teams.get(o.teamId);
		return obj("id", o.id, "original_price", o.original, "coupon_price", o.coupon, "discount_price",
				Math.max(0, o.original - o.coupon), "price_type", o.priceType, "new_total_size", o.newTotalSize,
				"code", o.code, "service_end_at", o.type == 3 ? day(t.expire) : day(expireAfter(t, o)), "created_at",
				time(o.createdAt));
	}

	private int remainingMonths(Team t) {
		long left = t.expire - System.currentTimeMillis();
		return (int) Math.max(1, (left + 30 * DAY - 1) / (30 * DAY));
	}

	private JSONObject orderPrepare(User u, Map<String, String> p) {
		Team t = team(p.get("team_id"), u, true);
		JSONObject o = put(ok(), "team", obj("name", t.name, "total_size", t.totalSize, "service_expire_time",
				t.expire == 0 ? "" : day(t.expire)));
		if ("3".equals(p.get("order_type")))
			return put(o, "data", obj("price", MONTH_PRICE * remainingMonths(t)));
		return put(o, "data", obj("month_price", MONTH_PRICE * t.totalSize, "year_price", YEAR_PRICE * t.totalSize));
	}

	/** Renewal (order_type 2) and upgrade (3) orders; the client's price must match. */
	private JSONObject orderCreate(User u, Map<String, String> p) {
		Team t = team(p.get("team_id"), u, true);
		int type = intOf(p.get("order_type"), 0);
		double given = doubleOf(p.get("original_price")), expected;
		Order o;
		if (type == 2) {
			int priceType = intOf(p.get("price_type"), 12), n = intOf(p.get("goods_num"), 0);
			if (n <= 0)
				throw new Fail("12013");
			expected = n * t.totalSize * (priceType == 1 ? MONTH_PRICE : YEAR_PRICE);
			check(given, expected);
			o = newOrder(t, 2);
			o.priceType = priceType;
			o.goodsNum = n;
		} else if (type == 3) {
			int size = intOf(p.get("new_total_size"), 0);
			if (size <= t.totalSize)
				throw new Fail("12014");
			expected = (size - t.totalSize) * MONTH_PRICE * remainingMonths(t);
			check(given, expected);
			o = newOrder(t, 3);
			o.newTotalSize = size;
		} else {
			throw new Fail("3");
		}
		o.original = given;
		return put(ok(), "data", orderJson(o));
	}

	private static void check(double given, double expected) {
		if (Math.abs(given - expected) > 0.01)
			throw new Fail("12012");
	}

	private int codePrice(String code) {
		if (expiredCodes.containsKey(code))
			throw new Fail("12001");
		if (!promoCodes.containsKey(code))
			throw new Fail("12002");
		if (usedCodes.containsKey(code))
			throw new Fail("12003");
		return promoCodes.get(code);
	}

	private JSONObject orderCode(Map<String, String> p) {
		int price = codePrice(str(p.get("code")));
		if (p.containsKey("order_id")) {
			Order ord = order(p.get("order_id"));
			ord.code = p.get("code");
			ord.coupon = price;
			usedCodes.put(ord.code, true);
		}
		return put(ok(), "price", price);
	}

	// ---------------------------------------------------------------- sync

	private void storeRow(long teamId, int tableId, String uid, JSONObject data, boolean deleted, int req) {
		Map<String, Row> m = rows.get(teamId);
		if (m == null) {
			m = new LinkedHashMap<String, Row>();
			rows.put(teamId, m);
		}
		Row r = new Row();
		r.tableId = tableId;
		r.uid = uid;
		r.data = data;
		r.deleted = deleted;
		r.req = req;
		r.cursor = ++seq;
		put(r.data, "entropy", r.cursor);
		m.remove(tableId + ":" + uid);
		m.put(tableId + ":" + uid, r);
	}

	private JSONObject sync(User u, Map<String, String> p) {
		JSONArray up = p.containsKey("_data") ? array(p.get("_data")) : new JSONArray();
		for (int i = 0; i < up.length(); i++) {
			JSONObject item = up.optJSONObject(i);
			int tableId = item.optInt("table_id");
			JSONObject data = item.optJSONObject("data");
			if (data == null)
				data = new JSONObject();
			String teamId = item.optString("team_id");
			Member m = member(longOf(teamId), u.id);
			// spaces, members and users are the server's own; rows of a space the user is not in are dropped
			if (tableId == 12 || tableId == 11 || tableId == 101 || m == null || m.removed)
				continue;
			storeRow(longOf(teamId), tableId, item.optString("uid"), data, item.optInt("edit_mode") == 3, reqNo);
		}
		JSONObject cursors = p.containsKey("cursor") ? json(p.get("cursor")) : new JSONObject();
		JSONObject newCursors = new JSONObject();
		JSONArray down = new JSONArray();
		for (Member m : members) {
			Team t = teams.get(m.teamId);
			if (m.userId != u.id || m.removed || t.deleted)
				continue;
			long c = cursors.optLong(String.valueOf(t.id), 0);
			if (t.cursor > c)
				down.put(downRow(12, String.valueOf(t.id), t.id, false, teamJson(t)));
			for (Member tm : members)
				if (tm.teamId == t.id && tm.cursor > c) {
					down.put(downRow(11, tm.uid, t.id, tm.removed, memberJson(tm)));
					if (!tm.removed)
						down.put(downRow(101, String.valueOf(tm.userId), t.id, false, memberJson(tm)));
				}
			Map<String, Row> rs = rows.get(t.id);
			if (rs != null)
				for (Row r : rs.values())
					if (r.cursor > c && r.req != reqNo)
						down.put(downRow(r.tableId, r.uid, t.id, r.deleted, r.data));
			put(newCursors, String.valueOf(t.id), seq);
		}
		JSONObject o = put(ok(), "data", down);
		return put(o, "cursor", newCursors);
	}

	private static JSONObject downRow(int tableId, String uid, long teamId, boolean deleted, JSONObject data) {
		return obj("table_id", tableId, "uid", uid, "team_id", teamId, "edit_mode", deleted ? 3 : 1, "data", data);
	}

	// ---------------------------------------------------------------- small helpers

	User byEmail(String email) {
		if (email == null)
			return null;
		for (User u : users.values())
			if (u.email.length() > 0 && u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	private static JSONObject ok() {
		return obj("status", "0");
	}

	private static JSONObject fail(String code) {
		return obj("status", code);
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static JSONObject put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return o;
	}

	private static JSONObject json(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static JSONArray array(String s) {
		try {
			return new JSONArray(s);
		} catch (Exception e) {
			throw new Fail("3");
		}
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static int intOf(String s, int d) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return d;
		}
	}

	private static long longOf(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static double doubleOf(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}

	private static String day(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}
}
