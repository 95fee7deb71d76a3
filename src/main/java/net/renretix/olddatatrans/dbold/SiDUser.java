package net.renretix.olddatatrans.dbold;

import android.content.ContentValues;
import android.content.Context;

/**
 * The older version's signed-in user: the first row of its user table, and that user's token.
 */
public class SiDUser {
	private static SiDUser instance;

	private EzDbAdapter ezDbAdapter;
	private DUser defaultUser;

	public static synchronized SiDUser getInstance() {
		if (instance == null) {
			instance = new SiDUser();
		}
		return instance;
	}

	/**
	 * The user as stored now; one with web_id "-1" when the table holds none.
	 */
	public DUser getDefaultUser(Context context) {
		ezDbAdapter = EzDbAdapter.getInstance(context);
		DUser du;
		synchronized (ezDbAdapter) {
			ezDbAdapter.open();
			du = MetaComm.readOne(ezDbAdapter.getDb(), "select * from `" + TUser.Table_Name + "` order by `"
					+ TUser.Tag_Id + "` limit 1", null, new DUser());
			ezDbAdapter.close();
		}
		if (du == null) {
			du = new DUser();
			du.getData().put(TUser.Tag_WebId, "-1");
		}
		defaultUser = du;
		return du;
	}

	/**
	 * The token of the user last read by getDefaultUser, "" when it has none.
	 */
	public String getToken() {
		return defaultUser.getValueStr(TUser.Tag_Token);
	}

	public void updateToken(String token) {
		defaultUser.getData().put(TUser.Tag_Token, token);
		ContentValues cv = new ContentValues();
		cv.put(TUser.Tag_Token, token);
		synchronized (ezDbAdapter) {
			ezDbAdapter.open();
			ezDbAdapter.getDb().update(TUser.Table_Name, cv, "`" + TUser.Tag_Id + "`=?",
					new String[] { defaultUser.getValueStr(TUser.Tag_Id) });
			ezDbAdapter.close();
		}
	}
}
