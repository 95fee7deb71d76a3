/*
 * Runs multi-table deletes for a task or a project as one SQLite transaction and reports success
 * to receOperateResult. delTask and delProject each wrap their writes in a Callable, and run
 * executes it through runInTransaction either at once or in an AsyncTask. Each write goes through
 * a fresh TableModel with sync on, so BaseModel journals every touched uid through the shared
 * MRecord. The transaction is begun on GroupDB's single connection, which is the one these models
 * write through, so all of the writes commit or roll back together.
 */
package cn.fenvefen.xsqlite.data;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.BaseTable;
import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.table.TAttachedContent;
import cn.fenvefen.xsqlite.table.TAttachedTask;
import cn.fenvefen.xsqlite.table.TAttachedTaskCheck;
import cn.fenvefen.xsqlite.table.TProject;
import cn.fenvefen.xsqlite.table.TProjectUserMap;
import cn.fenvefen.xsqlite.table.TSchedule;
import cn.fenvefen.xsqlite.table.TScheduleAlert;
import cn.fenvefen.xsqlite.table.TScheduleCheck;
import cn.fenvefen.xsqlite.table.TScheduleRepeat;
import cn.fenvefen.xsqlite.table.TTask;
import cn.fenvefen.xsqlite.table.TTaskTagMap;
import cn.fenvefen.xsqlite.table.TTaskUserMap;

import java.util.concurrent.Callable;

/**
 * Deletes that span several tables, in one transaction and journalled for sync. The outcome goes
 * to receOperateResult, which callers override (on the UI thread when run asynchronously).
 */
public class DbBatchOperator {

	public static final int OPERATE_DEL_TASK = 1;
	public static final int OPERATE_DEL_PROJECT = 2;

	// the tables whose rows hang on a task through task_id
	private static final Object[][] TASK_DEPENDENTS = { { TSchedule.Table_Name, TSchedule.Table_ID },
			{ TScheduleRepeat.Table_Name, TScheduleRepeat.Table_ID }, { TScheduleAlert.Table_Name, TScheduleAlert.Table_ID },
			{ TScheduleCheck.Table_Name, TScheduleCheck.Table_ID }, { TTaskUserMap.Table_Name, TTaskUserMap.Table_ID },
			{ TTaskTagMap.Table_Name, TTaskTagMap.Table_ID }, { TAttachedTask.Table_Name, TAttachedTask.Table_ID },
			{ TAttachedTaskCheck.Table_Name, TAttachedTaskCheck.Table_ID },
			{ TAttachedContent.Table_Name, TAttachedContent.Table_ID } };

	public DbBatchOperator() {
	}

	public void receOperateResult(boolean success, int operateId) {
	}

	/**
	 * Deletes the task and every row keyed by its task_id; fails (and keeps everything) when the
	 * task is not there.
	 */
	public void delTask(final long teamId, final String taskId, boolean isAsync) {
		run(OPERATE_DEL_TASK, isAsync, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Dependents go first, inside the transaction; if the task row turns out to be
				// missing, the false result below rolls these deletes back too.
				for (Object[] table : TASK_DEPENDENTS) {
					model(teamId, (String) table[0], (Integer) table[1]).delete(new Condition().rawAdd("task_id", taskId));
				}
				// True only when the task row itself existed, whatever the dependent deletes
				// removed.
				return model(teamId, TTask.Table_Name, TTask.Table_ID).delete(new Condition().rawAdd("uid", taskId)) > 0;
			}
		});
	}

	/**
	 * Deletes the project and its project_user_map rows; its tasks stay, without a project.
	 */
	public void delProject(final long teamId, final String projectUid, boolean isAsync) {
		run(OPERATE_DEL_PROJECT, isAsync, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Tasks keep existing with project_id set to the empty string; because the update
				// flag is 1, BaseModel also stamps updated_at on each.
				model(teamId, TTask.Table_Name, TTask.Table_ID).setData("project_id", "")
						.update(new Condition().rawAdd("project_id", projectUid));
				model(teamId, TProjectUserMap.Table_Name, TProjectUserMap.Table_ID)
						.delete(new Condition().rawAdd("project_id", projectUid));
				// Success depends only on the project row; zero tasks or zero user maps still
				// count as success.
				return model(teamId, TProject.Table_Name, TProject.Table_ID)
						.delete(new Condition().rawAdd("uid", projectUid)) > 0;
			}
		});
	}

	private void run(final int operateId, boolean isAsync, final Callable<Boolean> work) {
		if (!isAsync) {
			// Synchronous path: the result reaches receOperateResult on the calling thread before
			// run returns.
			receOperateResult(runInTransaction(work), operateId);
			return;
		}
		new AsyncTask<Integer, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Integer... params) {
				return runInTransaction(work);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				receOperateResult(result, operateId);
			}
		}.execute(operateId);
	}

	private static boolean runInTransaction(Callable<Boolean> work) {
		SQLiteDatabase db = GroupDB.getInstance().getRawDb();
		db.beginTransaction();
		try {
			// The transaction is marked successful only on a true result; false or an exception
			// leaves it unmarked.
			boolean done = work.call();
			if (done) {
				db.setTransactionSuccessful();
			}
			return done;
		} catch (Exception e) {
			Log.e("DB", "batch operation failed: " + e.toString());
			return false;
		} finally {
			// Ending without setTransactionSuccessful rolls back every write the work made.
			db.endTransaction();
		}
	}

	private static BaseModel model(long teamId, String tableName, int tableId) {
		// Table meta: primary key uid, created_at, updated_at and team_id auto-filled, user_id
		// not; the (Integer) cast unboxes the id stored in the Object array.
		TableModel model = new TableModel(teamId, tableName, new BaseTable().init(tableName, tableId, "uid", 1, 1, 1, 0));
		// With sync on, delete and update first select the matching uids, then journal one record
		// per uid.
		model.setSync(true);
		return model;
	}

	// A plain model of one table, for writes that need no model-specific method.
	private static class TableModel extends BaseModel {
		TableModel(long teamId, String tableName, BaseTable table) {
			this.teamId = teamId;
			// Bound to the current singleton, so these writes use the connection runInTransaction
			// began the transaction on.
			setDb(GroupDB.getInstance());
			setTableName(tableName);
			pRecord = GroupDB.getMRecord();
			baseTable = table;
		}
	}
}
