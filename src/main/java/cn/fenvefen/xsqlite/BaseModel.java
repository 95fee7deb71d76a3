package cn.fenvefen.xsqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MRecord;
import cn.fenvefen.xsqlite.util.BatchData;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of every model: the fields set with setData are written to one table of GroupDB by add,
 * update and addOrReplace. Reads come back synchronously, or, with isAsync, through dbAsynRecv on
 * the UI thread (the rece* methods, which subclasses override). With setSync(true) every write is
 * also journalled into the `record` table for upload.
 */
public abstract class BaseModel implements DBAsynReceiver {

	/** The model's space; add() fills team_id from it when unset. */
	protected long teamId;
	protected GroupDB db;
	protected String tableName;
	protected MRecord pRecord;
	protected BaseTable baseTable;
	protected DBAsynReceiver dbAsynRecv;

	private boolean isSync = false;
	private String orderBy;
	private final LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();

	// uid generation: a per-instance salt keeps two instances apart within one millisecond, the
	// counter keeps two uids of one instance apart.
	private static final AtomicLong uidCounter = new AtomicLong();
	private final String uidSalt = UUID.randomUUID().toString();

	// Tables whose uid is derived from key fields, so the same row always gets the same uid.
	private static final Map<String, String[]> UID_KEY_FIELDS = new HashMap<String, String[]>();
	static {
		UID_KEY_FIELDS.put("team_user_map", new String[] { "team_id", "user_id" });
		UID_KEY_FIELDS.put("tag", new String[] { "name", "team_id" });
		UID_KEY_FIELDS.put("project_user_map", new String[] { "project_id", "user_id" });
		UID_KEY_FIELDS.put("task_tag_map", new String[] { "task_id", "tag_name" });
		UID_KEY_FIELDS.put("task_user_map", new String[] { "task_id", "user_id" });
		UID_KEY_FIELDS.put("schedule_alert", new String[] { "schedule_id", "alert_time", "user_id" });
		UID_KEY_FIELDS.put("schedule_check", new String[] { "schedule_id", "user_id" });
		UID_KEY_FIELDS.put("attached_task_check", new String[] { "child_task_id", "user_id" });
		UID_KEY_FIELDS.put("attached_content", new String[] { "task_id", "type" });
		UID_KEY_FIELDS.put("schedule_repeat", new String[] { "schedule_id" });
	}

	public BaseModel() {
		dbAsynRecv = this;
	}

	public void setDb(GroupDB db) {
		this.db = db;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}

	public BaseModel setData(String key, Object value) {
		data.put(key, value);
		return this;
	}

	public boolean hasSet(String key) {
		return data.containsKey(key);
	}

	public BaseModel order(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	// ---------------------------------------------------------------- async results (default: none)

	@Override
	public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
	}

	@Override
	public void receFindResult(Map<String, String> rsMap, int searchID) {
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void receObjectResult(ArrayList<ArrayList> list, int searchID) {
	}

	// ---------------------------------------------------------------- writes

	/**
	 * Inserts the fields set with setData, filling uid, team_id, user_id, created_at and
	 * updated_at when the table has them and they are unset. Returns the SQLite rowid, or -1 when
	 * the insert fails (e.g. the uid exists already). The fields are cleared after a success.
	 */
	public long add() {
		ContentValues cv = valuesForInsert();
		long rowId = -1;
		try {
			rowId = rawDb().insertOrThrow(tableName, null, cv);
		} catch (Exception e) {
			Log.e("DB", "add to " + tableName + " failed: " + e.toString());
			rowId = -1;
		}
		if (rowId > 0) {
			journal(MRecord.EDIT_ADD, cv.getAsString(pkField()), cv);
			data.clear();
		}
		return rowId;
	}

	/**
	 * INSERT OR REPLACE of the set fields (with the same auto-fill as add). Returns the rowid or -1.
	 */
	public long addOrReplace() {
		ContentValues cv = valuesForInsert();
		long rowId = -1;
		try {
			rowId = rawDb().insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			Log.e("DB", "addOrReplace to " + tableName + " failed: " + e.toString());
			rowId = -1;
		}
		if (rowId > 0) {
			journal(MRecord.EDIT_ADD, cv.getAsString(pkField()), cv);
			data.clear();
		}
		return rowId;
	}

	/**
	 * Updates the fields set with setData in the rows matching c. Returns the number of rows
	 * changed. The fields are cleared after a success.
	 */
	public int update(Condition c) {
		if (data.isEmpty()) {
			return 0;
		}
		int count = update(toContentValues(data), c);
		if (count > 0) {
			data.clear();
		}
		return count;
	}

	/**
	 * Updates the rows matching c with cv. Returns the number of rows changed.
	 */
	public int update(ContentValues cv, Condition c) {
		ContentValues values = new ContentValues(cv);
		if (baseTable.withUpdatedAt() && !values.containsKey("updated_at")) {
			values.put("updated_at", nowInSec());
		}
		String where = c == null ? null : c.getWhere();
		String[] args = c == null ? null : c.getArgs();
		ArrayList<String> keys = isSync ? selectKeys(where, args) : null;
		int count = 0;
		try {
			count = rawDb().update(tableName, values, where, args);
		} catch (Exception e) {
			Log.e("DB", "update of " + tableName + " failed: " + e.toString());
			return 0;
		}
		if (count > 0 && keys != null) {
			for (String key : keys) {
				journal(MRecord.EDIT_UPDATE, key, values);
			}
		}
		return count;
	}

	/**
	 * Deletes the rows matching c. Returns the number of rows deleted.
	 */
	public int delete(Condition c) {
		String where = c == null ? null : c.getWhere();
		String[] args = c == null ? null : c.getArgs();
		ArrayList<String> keys = isSync ? selectKeys(where, args) : null;
		int count = 0;
		try {
			count = rawDb().delete(tableName, where, args);
		} catch (Exception e) {
			Log.e("DB", "delete from " + tableName + " failed: " + e.toString());
			return 0;
		}
		if (count > 0 && keys != null) {
			for (String key : keys) {
				journal(MRecord.EDIT_DELETE, key, null);
			}
		}
		return count;
	}

	// ---------------------------------------------------------------- reads

	/**
	 * The first row matching c, or null. The fields set with setData stay as they are.
	 */
	public Map<String, String> find(Condition c) {
		Cursor cursor = query(c, null, "1");
		ArrayList<Map<String, String>> list = BatchData.fromCursorToList(cursor);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * With isAsync, returns null and hands the row (or null) to receFindResult.
	 */
	public Map<String, String> find(final Condition c, boolean isAsync) {
		if (!isAsync) {
			return find(c);
		}
		new AsyncTask<Integer, Integer, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(Integer... params) {
				return find(c);
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				if (dbAsynRecv != null) {
					dbAsynRecv.receFindResult(result, 0);
				}
			}
		}.execute(0);
		return null;
	}

	/**
	 * All rows matching c, in the order set by order() (which applies to this select only). With
	 * isAsync, returns null and hands the list to receSelectResult.
	 */
	public ArrayList<Map<String, String>> select(final Condition c, boolean isAsync) {
		final String order = orderBy;
		orderBy = null;
		if (!isAsync) {
			return BatchData.fromCursorToList(query(c, order, null));
		}
		new AsyncTask<Integer, Integer, ArrayList<Map<String, String>>>() {
			@Override
			protected ArrayList<Map<String, String>> doInBackground(Integer... params) {
				return BatchData.fromCursorToList(query(c, order, null));
			}

			@Override
			protected void onPostExecute(ArrayList<Map<String, String>> result) {
				if (dbAsynRecv != null) {
					dbAsynRecv.receSelectResult(result, 0);
				}
			}
		}.execute(0);
		return null;
	}

	// ---------------------------------------------------------------- uid

	/**
	 * A new primary-key value for this table. Mapping tables derive it from their key fields (the
	 * same fields give the same uid); other tables get a fresh value each time.
	 */
	public String getUID() {
		return uidOf(data);
	}

	/**
	 * The uid with flag mixed in: one uid per flag for the same key fields (the callers are
	 * schedule_check and schedule_repeat models, whose uids are derived).
	 */
	public String getUID(String flag) {
		return derivedUid(data, flag);
	}

	private String uidOf(Map<String, Object> src) {
		return UID_KEY_FIELDS.containsKey(tableName) ? derivedUid(src, null) : newUid();
	}

	private String derivedUid(Map<String, Object> src, String flag) {
		StringBuilder sb = new StringBuilder(tableName);
		for (String key : UID_KEY_FIELDS.get(tableName)) {
			sb.append(':').append(keyValue(src, key));
		}
		if (flag != null) {
			sb.append(':').append(flag);
		}
		return md5(sb.toString());
	}

	private String keyValue(Map<String, Object> src, String key) {
		Object value = src.get(key);
		if (value == null) {
			if (key.equals("team_id")) {
				value = teamId;
			} else if (key.equals("user_id")) {
				value = DUserInfo.getInstance().getUserIdAsStr();
			}
		}
		return value == null ? "" : value.toString();
	}

	private String newUid() {
		return md5(uidSalt + ":" + System.currentTimeMillis() + ":" + uidCounter.incrementAndGet());
	}

	private static String md5(String src) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(src.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return UUID.randomUUID().toString().replace("-", "");
		}
	}

	// ---------------------------------------------------------------- helpers

	private SQLiteDatabase rawDb() {
		GroupDB groupDB = db != null ? db : GroupDB.getInstance();
		return groupDB.getRawDb();
	}

	private String pkField() {
		return baseTable.getPkField();
	}

	private static long nowInSec() {
		return System.currentTimeMillis() / 1000;
	}

	// The set fields plus the auto-filled ones; the model's own fields are not changed, so a
	// generated uid never carries over to the next add().
	private ContentValues valuesForInsert() {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>(data);
		if (baseTable.withTeam() && !values.containsKey("team_id")) {
			values.put("team_id", teamId);
		}
		if (baseTable.withUser() && !values.containsKey("user_id")) {
			String userId = DUserInfo.getInstance().getUserIdAsStr();
			if (!TextUtils.isEmpty(userId)) {
				values.put("user_id", userId);
			}
		}
		if (baseTable.withCreatedAt() && !values.containsKey("created_at")) {
			values.put("created_at", nowInSec());
		}
		if (baseTable.withUpdatedAt() && !values.containsKey("updated_at")) {
			values.put("updated_at", nowInSec());
		}
		if (pkField().equals("uid") && values.get("uid") == null) {
			values.put("uid", uidOf(values));
		}
		return toContentValues(values);
	}

	private static ContentValues toContentValues(Map<String, Object> values) {
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			String key = entry.getKey();
			if (value == null) {
				cv.putNull(key);
			} else if (value instanceof Integer) {
				cv.put(key, (Integer) value);
			} else if (value instanceof Long) {
				cv.put(key, (Long) value);
			} else if (value instanceof Double) {
				cv.put(key, (Double) value);
			} else if (value instanceof Float) {
				cv.put(key, (Float) value);
			} else if (value instanceof Boolean) {
				cv.put(key, ((Boolean) value) ? 1 : 0);
			} else {
				cv.put(key, value.toString());
			}
		}
		return cv;
	}

	private Cursor query(Condition c, String order, String limit) {
		String where = c == null ? null : c.getWhere();
		String[] args = c == null ? null : c.getArgs();
		return rawDb().query(tableName, null, where, args, null, null, order, limit);
	}

	// The primary-key values of the rows a write is about to touch, for the journal.
	private ArrayList<String> selectKeys(String where, String[] args) {
		ArrayList<String> keys = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = rawDb().query(tableName, new String[] { pkField() }, where, args, null, null, null);
			while (cursor.moveToNext()) {
				keys.add(cursor.getString(0));
			}
		} catch (Exception e) {
			Log.e("DB", "keys of " + tableName + ": " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return keys;
	}

	private void journal(int editMode, String key, ContentValues values) {
		if (!isSync) {
			return;
		}
		String rowTeamId = values != null && values.containsKey("team_id") ? values.getAsString("team_id") : "" + teamId;
		pRecord.addRecord(baseTable.getTableId(), tableName, key, editMode, rowTeamId, values);
	}
}
