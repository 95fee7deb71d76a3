/*
 * Shows a task's subtasks with per-user check boxes and writes them back. Two cached lists hold
 * the subtask rows and the check rows as column maps; null means not loaded. refresh clears both
 * so updateContent queries again: first the subtasks of the task ordered by sequence, then, inside
 * that callback, the check rows for the task and one user, after which showContent draws one item
 * per subtask. In New mode nothing is queried and the lists come from the setters or the
 * parcelable methods. Toggling an item's check box updates or creates its check record through
 * checkListener, and save adds every cached subtask under the current task and space.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MAttachedTask;
import cn.fenvefen.xsqlite.model.MAttachedTaskCheck;
import cn.fenvefen.xsqlite.table.TAttachedTask;
import cn.fenvefen.xsqlite.table.TAttachedTaskCheck;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.BatchData;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.task.data.ParcelableSubtask;
import net.renretix.fdtodolist.task.data.ParcelableSubtaskCheck;
import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;

public class CWTaskSubtaskBar extends CWTaskBaseBar {
	private ImageButton ibtEdit;
	private TextView tvSubtaskNumber;
	private LinearLayout lcSubtaskContainer;
	/**
	 * Subtask rows, each a map keyed by column name; showContent matches their uid against the
	 * child_task_id of the check rows in subTaskCheck.
	 */
	private ArrayList<Map<String, String>> subTasks = null;
	private ArrayList<Map<String, String>> subTaskCheck = null;
	
	public CWTaskSubtaskBar(Context context) {
		super(context);
	}

	public CWTaskSubtaskBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskSubtaskBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init(TaskData data) {
		super.init(data);

		LayoutInflater.from(getContext()).inflate(
				R.layout.ez_cw_task_subtaskbar, this);

		ibtEdit = (ImageButton) findViewById(R.id.subtask_ibt_edit);
		tvSubtaskNumber = (TextView) findViewById(R.id.subtask_tv_number);
		lcSubtaskContainer = (LinearLayout) findViewById(R.id.subtask_lc_container);
		setBackgroundResource(R.drawable.sel_bg_taskproperbar);
		setClickable(false);
		setPadding(0, 0, 0, 1);

		updateDisplay();
	}

	@Override
	public void refresh(TaskData data) {
		// Clearing the caches before the base refresh forces updateContent to query again instead
		// of reusing old rows.
		this.subTasks = null;
		this.subTaskCheck = null;
		super.refresh(data);
	}

	@Override
	public void updateStatus() {
		// Only editors see the add-subtask button; GONE removes its space from the layout too.
		if (data.canEdit()) {
			ibtEdit.setVisibility(View.VISIBLE);
		} else {
			ibtEdit.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateContent() {
		// A non-null cache, from a previous load or from a setter, is shown without any query.
		if (subTasks == null) {
			// New tasks have nothing stored yet, so no query runs; showContent hides the bar
			// unless a setter filled subTasks.
			if (this.data.getOpenMode() == TkEmOpenMode.New) {
				this.showContent();
			} else {
				// The check model's callback stores its rows, even when null, and then draws; it
				// runs only when the subtask callback starts it.
				MAttachedTaskCheck mAttachedTaskCheck = new MAttachedTaskCheck(
						data.getSpaceId()) {
					@Override
					public void receSelectResult(
							ArrayList<Map<String, String>> rsList, int searchID) {
						super.receSelectResult(rsList, searchID);
						subTaskCheck = rsList;
						showContent();
					}
				};
				// Load the subtasks first, then the check states of the relevant user
				MAttachedTask mAttachedTask = new MAttachedTask(
						this.data.getSpaceId()) {
					@Override
					public void receSelectResult(
							ArrayList<Map<String, String>> rsList, int searchID) {
						super.receSelectResult(rsList, searchID);
						subTasks = rsList;
						// A null subtask result skips the check query and draws directly, which
						// hides the bar.
						if (subTasks != null) {
							String theUserId = null;
							// For a base member the owner's checks are read, for any other role
							// the current user's.
							if (CWTaskSubtaskBar.this.data.getRole() == Access.ROLE_BASE_MEMBER) {
								theUserId = CWTaskSubtaskBar.this.data.getOwnerId();
							} else {
								theUserId = DUserInfo.getInstance()
										.getUserIdAsStr();
							}
							Condition c = new Condition();
							c.rawAdd("task_id",
									CWTaskSubtaskBar.this.data.getTaskAttrAsStr("uid")).rawAdd(
									"user_id", theUserId);
							// The check query is sent only after the subtask rows arrived, so
							// showContent always has subTasks when it matches checks.
							mAttachedTaskCheck.select(c, true);
						} else {
							showContent();
						}
					}
				};
				Condition c = new Condition();
				c.rawAdd("task_id", data.getTaskAttrAsStr("uid"));
				// Sorting by sequence ascending gives the order in which items are added to the
				// container.
				mAttachedTask.order("sequence asc").select(
						c, true);
			}
		} else {
			this.showContent();
		}
	}

	@Override
	public void setOnItemClick(OnClickListener listener) {
		super.setOnItemClick(listener);
		// The tag lets a listener shared with other bars tell that this click is the add-subtask
		// action.
		ibtEdit.setTag(TkEmProperty.AddSubTask);
		ibtEdit.setOnClickListener(listener);
	}

	/**
	 * The list is kept as given, not copied; save later writes task_id into its maps.
	 */
	public void setSubTasks(ArrayList<Map<String, String>> subtasks) {
		subTasks = subtasks;
	}
	
	public void setSubTasksWithParcelableData(
			ArrayList<Parcelable> subtasksdata) {
		// An existing list is cleared and refilled, so holders of the old reference see the new
		// rows; null input leaves an empty list.
		if (subTasks == null) {
			subTasks = new ArrayList<Map<String, String>>();
		} else {
			subTasks.clear();
		}
		if (subtasksdata != null) {
			for (int i = 0; i < subtasksdata.size(); i++) {
				subTasks.add(((ParcelableSubtask) subtasksdata.get(i))
						.getData());
			}
		}
	}
	
	public ArrayList<Map<String, String>> getSubTasks() {
		return subTasks;
	}
	
	/**
	 * Always returns a list, empty when nothing is cached, with one wrapper per cached map in the
	 * same order.
	 */
	public ArrayList<ParcelableSubtask> getParcelableSubTasks() {
		ArrayList<ParcelableSubtask> psubTasks = new ArrayList<ParcelableSubtask>();
		if (subTasks != null) {
			for (int i = 0; i < subTasks.size(); i++) {
				ParcelableSubtask pt = new ParcelableSubtask();
				pt.setData(subTasks.get(i));
				psubTasks.add(pt);
			}
		}
		return psubTasks;
	}

	public void setSubTaskChecksWithParcelableData(
			ArrayList<Parcelable> subtaskCheckData) {
		// Same reuse rule as for subtasks: the existing list is cleared, a null input leaves it
		// empty.
		if (subTaskCheck == null) {
			subTaskCheck = new ArrayList<Map<String, String>>();
		} else {
			subTaskCheck.clear();
		}
		if (subtaskCheckData != null) {
			for (int i = 0; i < subtaskCheckData.size(); i++) {
				subTaskCheck.add(((ParcelableSubtaskCheck) subtaskCheckData
						.get(i)).getData());
			}
		}
	}
	
	public ArrayList<ParcelableSubtaskCheck> getParcelableSubTaskCheck() {
		ArrayList<ParcelableSubtaskCheck> psubTaskChecks = new ArrayList<ParcelableSubtaskCheck>();
		if (subTaskCheck != null) {
			for (int i = 0; i < subTaskCheck.size(); i++) {
				ParcelableSubtaskCheck item = new ParcelableSubtaskCheck();
				item.setData(subTaskCheck.get(i));
				psubTaskChecks.add(item);
			}
		}
		return psubTaskChecks;
	}
	
	private void showContent() {
		// Both null and empty hide the whole bar.
		if (subTasks == null) {
			setVisibility(View.GONE);
		} else {
			if (subTasks.size() > 0) {
				setVisibility(View.VISIBLE);
				lcSubtaskContainer.removeAllViews();
				boolean checkable = false;
				// Boxes can be ticked only in View mode and only by the owner or a participant.
				if (data.getOpenMode() == TkEmOpenMode.View
						&& (data.isOwener() || data.isParticipant()))
					checkable = true;
				// The count is shown through the bracket_number string, for example 3 subtasks
				// give that string filled with 3.
				tvSubtaskNumber.setText(getContext().getString(
						R.string.bracket_number, subTasks.size()));
				// Each subtask takes the status of its first check row with the same id, or 0 if
				// there is none; for example a check row with child_task_id equal to a subtask's
				// uid and status "1" makes that item checked.
				for (int i = 0; i < subTasks.size(); i++) {
					int status = 0;
					if (subTaskCheck != null) {
						for (int j = 0; j < subTaskCheck.size(); j++) {
							if (subTasks.get(i).get("uid")
									.equals(subTaskCheck.get(j)
											.get("child_task_id"))) {
								try {
									status = Integer.parseInt(subTaskCheck
											.get(j).get(
													"status"));
								} catch (Exception e) {
									// unparsable status counts as unchecked
								}
								break;
							}
						}
					}
					CWSubTaskItem subTaskItem = new CWSubTaskItem(getContext());
					subTaskItem.display(subTasks.get(i), status, checkable,
							checkListener);
					lcSubtaskContainer.addView(subTaskItem);
					// Only the last item drops its underline, so no separator is drawn below the
					// list.
					if (i == subTasks.size() - 1) {
						subTaskItem.cancelTvUnderLine();
					}
				}
			} else {
				setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing when the cache is null or empty; one model object is refilled from each map in
	 * turn and added once per subtask.
	 */
	public void save() {
		// task_id is written into each cached map, changing them in place. team_id is set after
		// the map is copied, so spaceId overrides any team_id in the map. The space id must parse
		// as a decimal number, or parseLong throws.
		if (subTasks != null && subTasks.size() > 0) {
			MAttachedTask mAttachedTask = new MAttachedTask(
					Long.parseLong(data.getSpaceId()));
			mAttachedTask.setSync(true);
			String taskId = data.getTaskAttrAsStr("uid");
			String spaceId = data.getSpaceId();
			for (int i = 0; i < subTasks.size(); i++) {
				subTasks.get(i).put("task_id", taskId);
				BatchData.fromMapToTargetModel(
						TAttachedTask.Table_Columns, mAttachedTask,
						subTasks.get(i));
				mAttachedTask.setData("task_id", taskId)
						.setData("team_id", spaceId).add();
			}
		}
	}

	// Stores a subtask's checked state, creating the check record if none exists yet
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The tag must hold the subtask id as a String, or the cast throws.
			String subTaskId = (String) buttonView.getTag();
			int newStatus = 0;
			if (isChecked) {
				newStatus = 1;
			} else {
				newStatus = 0;
			}
			Map<String, String> checkItem = null;
			if (subTaskCheck != null) {
				for (int i = 0; i < subTaskCheck.size(); i++) {
					if (subTaskCheck
							.get(i)
							.get("child_task_id")
							.equals(subTaskId)) {
						checkItem = subTaskCheck.get(i);
						checkItem.put("status", "" + newStatus);
						break;
					}
				}
			} else {
				// With no cached list a new one is made, so the lookup above finds nothing and the
				// record is created.
				subTaskCheck = new ArrayList<Map<String, String>>();
			}
			MAttachedTaskCheck mAttachedTaskCheck = new MAttachedTaskCheck(
					Long.parseLong(data.getSpaceId())); 
			mAttachedTaskCheck.setSync(true);
			// Existing records are updated by child_task_id and the current user. A new record is appended to
			// subTaskCheck, so the next toggle of the same subtask takes the update path.
			if (checkItem != null) {
				mAttachedTaskCheck.setData("status", newStatus);
				Condition c = new Condition();
				c.rawAdd("child_task_id",
						checkItem.get("child_task_id")).rawAdd("user_id",
						DUserInfo.getInstance().getUserIdAsStr());
				mAttachedTaskCheck.update(c);
			} else {  
				mAttachedTaskCheck.setData("child_task_id",
						subTaskId);
				// The model's UID is stored in the cached map as uid, so the new row carries the
				// same id the model adds with.
				String checkUid = mAttachedTaskCheck.getUID();
				checkItem = new HashMap<String, String>();
				checkItem.put("team_id", data.getSpaceId());
				checkItem.put("task_id",
						data.getTaskAttrAsStr("uid"));
				checkItem.put("child_task_id", subTaskId);
				checkItem.put("status", "" + newStatus);
				checkItem.put("user_id", DUserInfo
						.getInstance().getUserIdAsStr());
				checkItem.put("uid", checkUid);
				BatchData.fromMapToTargetModel(
						TAttachedTaskCheck.Table_Columns, mAttachedTaskCheck,
						checkItem);
				mAttachedTaskCheck.add();
				// The new map also goes into the cache, so getParcelableSubTaskCheck returns it
				// and a redraw shows the new status.
				subTaskCheck.add(checkItem);
			}
		}
	};

}
