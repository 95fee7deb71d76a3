package net.renretix.olddatatrans.dbold;

/**
 * The label-affair link table of the older version's database.
 */
public class TRLabelAffair {
	public static final String Table_Name = "r_label_affair";
	public static final String Tag_Id = "r_label_affair_id";
	public static final String Tag_Uid = "uid";
}
