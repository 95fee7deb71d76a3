/*
 * Holds constants only: the space table's name and columns and its create statement; with no
 * team_id column, it has no team_id index.
 */
package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of the spaces (type 1 = the private space), keyed by the server's id. Table_ID 12 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TTeam extends BaseTable{
	
	public static final int Table_ID = 12;
	public static final String Table_Name = "team";
	
	/**
	 * id is declared integer primary key, so SQLite uses it as the rowid, unlike the text uid keys
	 * of the other tables here.
	 */
	public static final String Field_Id = "id";
	public static final String Field_Name = "name";
	public static final String Field_Icon = "icon";
	public static final String Field_Intro = "intro";
	public static final String Field_Notice = "notice";
	public static final String Field_Type = "type";
	/**
	 * total_size and real_size are integers defaulting to 0; an SQLite integer holds up to 64
	 * bits, so values beyond 2^31 fit in the column.
	 */
	public static final String Field_TotalSize = "total_size";
	public static final String Field_RealSize = "real_size";
	public static final String Field_UserId = "user_id";
	public static final String Field_Status = "status";
	/**
	 * service_expire_time is an integer defaulting to 0, while created_at and updated_at are text
	 * defaulting to '0'.
	 */
	public static final String Field_ServiceExpireTime = "service_expire_time";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	public static final int hasCreate = 1;
	public static final int hasUpdate = 1;
	/**
	 * hasTeam is 0 and the table has no team_id column, since a space's own key is id.
	 */
	public static final int hasTeam = 0;
	public static final int hasUser = 0;
	
	public static final String[] Table_Columns = {Field_Id, Field_Name, Field_Icon, Field_Intro, Field_Notice, Field_Type, Field_TotalSize, Field_RealSize, Field_UserId, Field_Status, Field_ServiceExpireTime, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `team`("
		+ "`id` integer NOT NULL primary key"
		+ ",`name` text default ''"
		+ ",`icon` text default ''"
		+ ",`intro` text default ''"
		+ ",`notice` text default ''"
		+ ",`type` integer default 0"
		+ ",`total_size` integer default 0"
		+ ",`real_size` integer default 0"
		+ ",`user_id` integer"
		+ ",`status` integer default 0"
		+ ",`service_expire_time` integer default 0"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

}
