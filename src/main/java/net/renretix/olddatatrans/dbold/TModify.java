package net.renretix.olddatatrans.dbold;

/**
 * The modify table of the older version's database: one row per record changed since the last
 * upload (target_type 1 affair, 2 label, 3 media, 4 position, 5 project, 6 label-affair link, 7
 * schedule; target_id the record's uid; edit_mode 1 added, 2 changed, 3 deleted; time in ms).
 */
public class TModify {
	public static final String Table_Name = "modify";
	public static final String Tag_Id = "modify_id";
	public static final String Tag_TargetType = "target_type";
	public static final String Tag_TargetId = "target_id";
	public static final String Tag_EditMode = "edit_mode";
	public static final String Tag_Time = "time";
}
