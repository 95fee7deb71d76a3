package net.renretix.olddatatrans.dbold;

/**
 * The label table of the older version's database.
 */
public class TLabel {
	public static final String Table_Name = "label";
	public static final String Tag_Id = "label_id";
	public static final String Tag_Uid = "uid";
}
