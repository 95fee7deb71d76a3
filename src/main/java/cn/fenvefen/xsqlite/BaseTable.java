package cn.fenvefen.xsqlite;

/**
 * Meta of one table: its BatchData id, its primary-key column and the flags that tell
 * BaseModel which columns add() and update() fill on their own (created_at, updated_at, team_id,
 * user_id; 1 = the table has it).
 */
public class BaseTable {

	private int tableId;
	private String pkField;
	private int createFlag;
	private int updateFlag;
	private int teamFlag;
	private int userFlag;

	public BaseTable() {
	}

	public BaseTable init(String tableName, int tableId, String pkField, int hasCreate, int hasUpdate, int hasTeam, int hasUser) {
		this.tableId = tableId;
		this.pkField = pkField;
		this.createFlag = hasCreate;
		this.updateFlag = hasUpdate;
		this.teamFlag = hasTeam;
		this.userFlag = hasUser;
		return this;
	}

	public int getTableId() {
		return tableId;
	}

	public String getPkField() {
		return pkField;
	}

	public boolean withCreatedAt() {
		return createFlag == 1;
	}

	public boolean withUpdatedAt() {
		return updateFlag == 1;
	}

	public boolean withTeam() {
		return teamFlag == 1;
	}

	public boolean withUser() {
		return userFlag == 1;
	}
}
