package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of the users met in the spaces, keyed by user_id. Table_ID 101 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TUser extends BaseTable{
	
	public static final int Table_ID = 101;
	public static final String Table_Name = "user";
	
	public static final String Field_UserId = "user_id";
	public static final String Field_Nickname = "nickname";
	public static final String Field_Avatar = "avatar";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	public static final int hasCreate = 1;
	public static final int hasUpdate = 1;
	public static final int hasTeam = 0;
	public static final int hasUser = 0;
	
	/**
	 * The BatchData map and JSON helpers copy only the keys listed here.
	 */
	public static final String[] Table_Columns = {Field_UserId, Field_Nickname, Field_Avatar, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `user`("
		+ "`user_id` integer NOT NULL primary key"
		+ ",`nickname` text default ''"
		+ ",`avatar` text default ''"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

}
