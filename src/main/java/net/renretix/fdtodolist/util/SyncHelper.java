/*
 * Runs every sync from syncRunnable on the main looper, which starts startSync or, while syncing
 * is set, sets syncAgain instead. startSync reads the records on an AsyncTask thread, and send
 * posts them with the stored cursor through WebUtil. receive then writes the answer and the new
 * cursor on another AsyncTask before finishSync clears syncing. The signed-out, read-failure,
 * request-error and response paths all end in finishSync, so sync_enter and sync_exit come in
 * pairs.
 */
package net.renretix.fdtodolist.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MRecord;
import cn.fenvefen.xsqlite.table.TTeam;
import cn.fenvefen.xsqlite.table.TTeamUserMap;
import cn.fenvefen.xsqlite.table.TUser;
import cn.fenvefen.xsqlite.util.BatchData;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import net.renretix.fdtodolist.common.ApiUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the local data with the web service through sync/do. A need for a sync (handleSyncNeed)
 * starts one sync after the delay; needs in between are merged, and a need during a sync runs
 * one more afterwards. A sync sends the rows journalled in `record` (the row as it is now, or its
 * deletion), deletes those records once the service has them, writes the rows that come down
 * (changed by others since the cursor kept per space), and broadcasts sync_enter, sync_exit
 * (always, failure included) and down_sync_new_data with the ids of the tables that changed.
 */
public class SyncHelper {

	private static final String Pref_Name = "sync_helper";

	private Context mContext;
	private RequestQueue mQueue;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set from startSync until finishSync; while it is set, a due sync only sets syncAgain.
	 */
	private boolean syncing = false;
	/**
	 * At most one follow-up sync is kept, however many needs arrive during a sync.
	 */
	private boolean syncAgain = false;

	public SyncHelper(Context context) {
		mContext = context;
		mQueue = Volley.newRequestQueue(context);
	}

	public void stop() {
		mQueue.stop();
	}

	public void handleSyncNeed(int delayMs) {
		handler.removeCallbacks(syncRunnable);
		handler.postDelayed(syncRunnable, delayMs);
	}

	private Runnable syncRunnable = new Runnable() {
		@Override
		public void run() {
			if (syncing) {
				syncAgain = true;
			} else {
				startSync();
			}
		}
	};

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	private void startSync() {
		syncing = true;
		broadcast(new Intent("net.renretix.fdtodolist.sync_enter"));
		if (!DUserInfo.getInstance().isLogin()) {
			finishSync();
			return;
		}
		new AsyncTask<Object, Integer, Object[]>() {
			@Override
			protected Object[] doInBackground(Object... params) {
				try {
					return readRecords();
				} catch (Exception e) {
					Log.e("SYNC", "read records: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object[] up) {
				// A read failure ends the sync without sending; the records stay for the next one.
				if (up == null) {
					finishSync();
				} else {
					send((Long) up[0], (JSONArray) up[1]);
				}
			}
		}.execute();
	}

	private static String pkField(int tableId) {
		// Team rows are keyed by id, user rows by user_id, and every other table by uid.
		return tableId == TTeam.Table_ID ? "id" : tableId == TUser.Table_ID ? "user_id" : "uid";
	}

	/**
	 * The last record id and the rows to send: one per table and key, as the row is now, or its
	 * deletion.
	 */
	private Object[] readRecords() throws Exception {
		GroupDB db = GroupDB.getInstance();
		long maxId = 0;
		Map<String, JSONObject> up = new LinkedHashMap<String, JSONObject>();
		Cursor rec = db.rawQuery("select id, table_id, uid, edit_mode, team_id from record order by id asc", null);
		try {
			while (rec.moveToNext()) {
				// Set for every record read, skipped ones included, so a successful sync also
				// deletes records that were never sent.
				maxId = rec.getLong(0);
				int tableId = rec.getInt(1);
				String uid = rec.getString(2);
				String table = BatchData.getTalbeNameById(tableId);
				if (table == null || uid == null) {
					continue;
				}
				JSONObject item = new JSONObject();
				item.put("table_id", tableId);
				item.put("uid", uid);
				item.put("team_id", rec.getString(4));
				String key = tableId + ":" + uid;
				// Removing before putting moves the key to the end of the LinkedHashMap. Only the
				// last record of a row counts, and the row's place follows that record: records
				// task:a edit, team:b, task:a delete give [team:b, task:a delete].
				up.remove(key);
				if (rec.getInt(3) == MRecord.EDIT_DELETE) {
					item.put("edit_mode", MRecord.EDIT_DELETE);
				} else {
					Cursor row = db.rawQuery("select * from `" + table + "` where " + pkField(tableId) + "=?",
							new String[] { uid });
					Map<String, String> data = row.moveToFirst() ? BatchData.fromCursorToMap(row) : null;
					row.close();
					// A row that is gone without a delete record is left out entirely, even when
					// an earlier record for it was read, because its entry was removed above.
					if (data == null) {
						continue;
					}
					if (!TextUtils.isEmpty(data.get("team_id"))) {
						// The row's own team_id replaces the record's when it is not empty.
						item.put("team_id", data.get("team_id"));
					}
					item.put("edit_mode", rec.getInt(3));
					JSONObject jsonData = new JSONObject();
					for (Map.Entry<String, String> e : data.entrySet()) {
						if (e.getValue() != null) {
							jsonData.put(e.getKey(), e.getValue());
						}
					}
					item.put("data", jsonData);
				}
				up.put(key, item);
			}
		} finally {
			rec.close();
		}
		JSONArray arr = new JSONArray();
		for (JSONObject item : up.values()) {
			arr.put(item);
		}
		return new Object[] { maxId, arr };
	}

	private String cursorKey() {
		return "cursor_" + DUserInfo.getInstance().getUserIdAsStr();
	}

	private void send(final long maxRecordId, JSONArray up) {
		Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
		params.put("_data", up.toString());
		// The cursor is kept per user id, so each account resumes from its own; when none is
		// stored, an empty object is sent.
		params.put("cursor", mContext.getSharedPreferences(Pref_Name, Context.MODE_PRIVATE).getString(cursorKey(),
				"{}"));
		new WebUtil(mContext, mQueue).setMethod(Request.Method.POST).setLoader(null).setUrl(ApiUrl.Sync)
				.setParams(params).setWebCommListener(new WebUtil.WebCommListener() {
					@Override
					public void onSucess(String response, DialogFragment loader) {
						receive(maxRecordId, response);
					}

					@Override
					public boolean onError(String status, String response, DialogFragment loader) {
						Log.d("SYNC", "sync error:" + status);
						// A failed request leaves the records in place, so the next sync sends
						// them again.
						finishSync();
						return true;
					}
				}).startNetComm();
	}

	private void receive(final long maxRecordId, String response) {
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					JSONObject json = new JSONObject(params[0]);
					String tableIds = writeDown(maxRecordId, json.optJSONArray("data"));
					JSONObject cursor = json.optJSONObject("cursor");
					if (cursor != null) {
						// The cursor is saved only after writeDown succeeds. If writeDown throws,
						// its transaction rolls back, the records stay, and the old cursor makes
						// the next sync fetch the same rows.
						mContext.getSharedPreferences(Pref_Name, Context.MODE_PRIVATE).edit()
								.putString(cursorKey(), cursor.toString()).commit();
					}
					return tableIds;
				} catch (Exception e) {
					Log.e("SYNC", "sync down: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String tableIds) {
				// A null or empty result (a failure, or no changed table) sends no data broadcast,
				// but finishSync still runs.
				if (!TextUtils.isEmpty(tableIds)) {
					Intent intent = new Intent("net.renretix.fdtodolist.down_sync_new_data");
					intent.putExtra("tableids", tableIds);
					broadcast(intent);
				}
				finishSync();
			}
		}.execute(response);
	}

	/**
	 * Deletes the sent records, then writes the rows that came down (a row with a newer local
	 * record is left for the next sync); returns the ids of the changed tables, comma separated.
	 */
	private String writeDown(long maxRecordId, JSONArray down) throws Exception {
		SQLiteDatabase db = GroupDB.getInstance().getRawDb();
		TreeSet<Integer> changed = new TreeSet<Integer>();
		db.beginTransaction();
		try {
			// Only records up to the last one sent are deleted; records added while the request
			// was out have higher ids and stay for the next sync.
			db.delete("record", "id<=?", new String[] { "" + maxRecordId });
			for (int i = 0; down != null && i < down.length(); i++) {
				JSONObject item = down.getJSONObject(i);
				int tableId = item.optInt("table_id");
				String table = BatchData.getTalbeNameById(tableId);
				String uid = item.optString("uid");
				JSONObject data = item.optJSONObject("data");
				if (table == null || data == null) {
					continue;
				}
				Cursor pending = db.rawQuery("select id from record where table_id=? and uid=?", new String[] {
						"" + tableId, uid });
				// A record still present here means the row changed locally during this sync, so
				// the incoming row is skipped and the local one is sent next time.
				boolean localNewer = pending.getCount() > 0;
				pending.close();
				if (localNewer) {
					continue;
				}
				String where;
				String[] args;
				// team_user_map rows are matched by team and user rather than by uid, the same way
				// MemberInfoHelper matches them.
				if (tableId == TTeamUserMap.Table_ID) {
					where = "team_id=? and user_id=?";
					args = new String[] { data.optString("team_id"), data.optString("user_id") };
				} else {
					where = pkField(tableId) + "=?";
					args = new String[] { uid };
				}
				if (item.optInt("edit_mode") == MRecord.EDIT_DELETE) {
					db.delete(table, where, args);
				} else {
					ContentValues cv = BatchData.fromJosnToTargetContentValue(tableId, data);
					// An update that matches no row becomes an insert, so the row is written
					// whether or not it exists locally.
					if (db.update(table, cv, where, args) == 0) {
						db.insert(table, null, cv);
					}
				}
				// Deletes count as changes too. The TreeSet keeps each id once and in order, so
				// changes to tables 5, 2 and 5 give "2,5".
				changed.add(tableId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return TextUtils.join(",", changed);
	}

	private void finishSync() {
		syncing = false;
		broadcast(new Intent("net.renretix.fdtodolist.sync_exit"));
		if (syncAgain) {
			syncAgain = false;
			// A need that came during the sync runs one second after it ends.
			handleSyncNeed(1000);
		}
	}
}
