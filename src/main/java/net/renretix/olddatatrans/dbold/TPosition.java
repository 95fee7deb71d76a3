package net.renretix.olddatatrans.dbold;

/**
 * The position table of the older version's database.
 */
public class TPosition {
	public static final String Table_Name = "position";
	public static final String Tag_Id = "position_id";
	public static final String Tag_Uid = "uid";
}
