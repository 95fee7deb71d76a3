package net.renretix.olddatatrans.dbold;

/**
 * The user table of the older version's database: the local user, the web account it signed in
 * with (web_id "-1" when it never did) and the sync state of that account.
 */
public class TUser {
	public static final String Table_Name = "user";
	public static final String Tag_Id = "user_id";
	public static final String Tag_WebId = "web_id";
	public static final String Tag_Email = "email";
	public static final String Tag_Password = "password";
	public static final String Tag_Token = "token";
	public static final String Tag_LastSyncEntropy = "last_sync_entropy";

	static final String SQL_Create = "CREATE TABLE IF NOT EXISTS `" + Table_Name + "`(`" + Tag_Id
			+ "` INTEGER PRIMARY KEY AUTOINCREMENT, `" + Tag_WebId + "` TEXT DEFAULT '-1', `" + Tag_Email + "` TEXT, `"
			+ Tag_Password + "` TEXT, `" + Tag_Token + "` TEXT DEFAULT '', `" + Tag_LastSyncEntropy
			+ "` INTEGER DEFAULT 0)";
}
