package net.renretix.olddatatrans.dbold;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A row of the older version's database: its columns as strings (null columns left out).
 */
public class MetaComm {
	/**
	 * The local user id column of the rows that have one.
	 */
	public static final String Tag_LocalUserId = "user_id";

	private HashMap<String, String> data = new HashMap<String, String>();

	public HashMap<String, String> getData() {
		return data;
	}

	public void setData(HashMap<String, String> data) {
		this.data = data;
	}

	/**
	 * The column's value, "" when absent.
	 */
	public String getValueStr(String key) {
		String value = data.get(key);
		return value == null ? "" : value;
	}

	/**
	 * The column's value as a long, 0 when absent or not a number.
	 */
	public long getValueLong(String key) {
		try {
			return Long.parseLong(getValueStr(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Drops the local user id, which means nothing to the server.
	 */
	public void removeLocalUserId() {
		data.remove(Tag_LocalUserId);
	}

	/**
	 * The row's columns as a JSON object; an empty one for no row.
	 */
	public static JSONObject getJsonData(MetaComm row) {
		JSONObject json = new JSONObject();
		if (row != null) {
			try {
				for (Map.Entry<String, String> e : row.data.entrySet()) {
					json.put(e.getKey(), e.getValue());
				}
			} catch (Exception e) {
			}
		}
		return json;
	}

	/**
	 * Fills row from the first row the query gives; null when it gives none.
	 */
	static <T extends MetaComm> T readOne(SQLiteDatabase db, String sql, String[] args, T row) {
		Cursor cur = db.rawQuery(sql, args);
		try {
			if (!cur.moveToFirst()) {
				return null;
			}
			for (int i = 0; i < cur.getColumnCount(); i++) {
				if (!cur.isNull(i)) {
					row.getData().put(cur.getColumnName(i), cur.getString(i));
				}
			}
			return row;
		} finally {
			cur.close();
		}
	}
}
