/*
 * Declares the position table: its column names, a Table_Columns list in schema order, four
 * has-flags all set to 1, the CREATE TABLE text and a team_id index, all static members read
 * without an instance.
 */
package cn.fenvefen.xsqlite.table;

import cn.fenvefen.xsqlite.BaseTable;

/**
 * Column names and schema of the places tasks are put at. Table_ID 69 is the key BatchData uses to find this
 * table's name and columns.
 */
public class TPosition extends BaseTable{
	
	/**
	 * Distinct from the ids of the other tables shown, which are 49, 76 to 79, 83, 86, 87, 89, 98
	 * and 99.
	 */
	public static final int Table_ID = 69;
	public static final String Table_Name = "position";
	
	public static final String Field_Uid = "uid";
	public static final String Field_Name = "name";
	public static final String Field_TeamId = "team_id";
	public static final String Field_UserId = "user_id";
	/**
	 * Both are integers defaulting to 0 in the schema.
	 */
	public static final String Field_MapType = "map_type";
	public static final String Field_CoorType = "coor_type";
	/**
	 * Stored as real with default 0, so a row inserted without coordinates reads 0, 0.
	 */
	public static final String Field_Latitude = "latitude";
	public static final String Field_Longitude = "longitude";
	public static final String Field_Country = "country";
	public static final String Field_Province = "province";
	public static final String Field_City = "city";
	public static final String Field_District = "district";
	public static final String Field_Entropy = "entropy";
	public static final String Field_CreatedAt = "created_at";
	public static final String Field_UpdatedAt = "updated_at";
	
	/**
	 * Each flag is 1, as in the sibling tables; TTask declares none.
	 */
	public static final int hasCreate = 1;
	public static final int hasUpdate = 1;
	public static final int hasTeam = 1;
	public static final int hasUser = 1;
	
	/**
	 * The BatchData map and JSON helpers copy only the keys listed here.
	 */
	public static final String[] Table_Columns = {Field_Uid, Field_Name, Field_TeamId, Field_UserId, Field_MapType, Field_CoorType, Field_Latitude, Field_Longitude, Field_Country, Field_Province, Field_City, Field_District, Field_Entropy, Field_CreatedAt, Field_UpdatedAt
		};
	
	/**
	 * IF NOT EXISTS keeps this from failing when the table exists; uid and team_id are the only
	 * NOT NULL columns, and the timestamps are text defaulting to '0'.
	 */
	public static String SQL_CreateTable = "CREATE TABLE IF NOT EXISTS `position`("
		+ "`uid` text NOT NULL primary key"
		+ ",`name` text default ''"
		+ ",`team_id` integer NOT NULL"
		+ ",`user_id` integer"
		+ ",`map_type` integer default 0"
		+ ",`coor_type` integer default 0"
		+ ",`latitude` real default 0"
		+ ",`longitude` real default 0"
		+ ",`country` text default ''"
		+ ",`province` text default ''"
		+ ",`city` text default ''"
		+ ",`district` text default ''"
		+ ",`entropy` integer default 0"
		+ ",`created_at` text default '0'"
		+ ",`updated_at` text default '0'"
		+")";

	/**
	 * The index name carries Table_ID, giving teamid_index_69.
	 */
	public static final String SQL_CreateIndex_TeamId = "CREATE INDEX IF NOT EXISTS `teamid_index_" + Table_ID +"` ON `"+Table_Name+"`(`team_id`)";

}
