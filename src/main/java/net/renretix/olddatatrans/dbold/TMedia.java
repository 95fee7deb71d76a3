package net.renretix.olddatatrans.dbold;

/**
 * The media table of the older version's database.
 */
public class TMedia {
	public static final String Table_Name = "media";
	public static final String Tag_Id = "media_id";
	public static final String Tag_Uid = "uid";
}
