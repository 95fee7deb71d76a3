package net.renretix.olddatatrans.dbold;

/**
 * A schedule row of the older version's database, read along with its rowid.
 */
public class DSchedule extends MetaComm {
	public void removeRowIdTag() {
		getData().remove(TableSchedule.Tag_RowId);
	}
}
