package net.renretix.olddatatrans.dbold;

/**
 * The project table of the older version's database.
 */
public class TProject {
	public static final String Table_Name = "project";
	public static final String Tag_Id = "project_id";
	public static final String Tag_Uid = "uid";
}
