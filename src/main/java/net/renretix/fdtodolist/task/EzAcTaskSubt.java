/*
 * An Android screen for viewing and editing a task's subtasks. It reads subtask maps and per-user
 * completion records from the launching Intent's extras and shows them in a drag-sortable list
 * whose footer adds new entries by button, Enter key or speech. Leaving by the back button, the
 * back key or a swipe returns both lists as the activity result. In View open mode, adds, renames
 * and deletes are also written to the MAttachedTask model at once. Status toggles and reorders are
 * written in every mode.
 */
package net.renretix.fdtodolist.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MAttachedTask;
import cn.fenvefen.xsqlite.model.MAttachedTaskCheck;
import cn.fenvefen.xsqlite.table.TAttachedTaskCheck;
import cn.fenvefen.xsqlite.util.BatchData;
import cn.fenvefen.xsqlite.util.MySquence;

import com.mobeta.android.dslv.DragSortListView;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

import net.renretix.fdtodolist.adapter.AdapterSubt;
import net.renretix.fdtodolist.common.MyInputLengthFilter;
import net.renretix.fdtodolist.task.data.ParcelableSubtask;
import net.renretix.fdtodolist.task.data.ParcelableSubtaskCheck;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.propertywidget.CWKeyBoardListenerRelativeLayout;

/* 
 * 描述：子任务设置界面
 */
public class EzAcTaskSubt extends EzAcTaskPropertyBase implements FgDialogSpeech.SpeechResultListener {

	/**
	 * Bundle keys used both to read the incoming lists and mode and to write the result back in
	 * finishAndPassSetting.
	 */
	public static final String Key_SubTasks = "subtask";
	public static final String Key_SubTaskCheck = "subtaskcheck";
	public static final String Key_OpenMode = "openmode";

	/**
	 * Each map holds a subtask's uid, name, sequence and status as strings; this list is given to
	 * the adapter and is what the result carries back.
	 */
	private final ArrayList<Map<String, String>> subTasks = new ArrayList<Map<String, String>>();
	private DragSortListView taskList;
	/**
	 * Completion records keyed by child_task_id; status toggles look up and edit these maps in
	 * place, so the returned list reflects them.
	 */
	private final ArrayList<Map<String, String>> subTaskCheck = new ArrayList<Map<String, String>>();
	private AdapterSubt adapter;

	/**
	 * Defaults to View when the extra is absent; only View mode persists adds, renames and deletes
	 * straight away.
	 */
	private TkEmOpenMode openMode;
	private EditText etNewSubTask;
	private Context mContext;
	/**
	 * One model instance is reused for every subtask write; it is created only once teamId is
	 * final.
	 */
	private MAttachedTask mAttachedTask;
	private String taskId;
	private String teamId;
	private CWKeyBoardListenerRelativeLayout root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_tasksubt);
		getSwipeBackLayout().addSwipeListener(swipeListener);

		mContext = this;
		// The current space id is the fallback team; a team_id extra overrides it.
		teamId = DUserInfo.getInstance().getCurSpaceId();
		openMode = TkEmOpenMode.View;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("task_id"))
				taskId = bundle.getString("task_id");
			if (bundle.containsKey("team_id"))
				teamId = bundle.getString("team_id");
			if (bundle.containsKey(Key_OpenMode))
				openMode = TkEmOpenMode.getMyEnum(TkEmOpenMode.class, bundle.getInt(Key_OpenMode));
			if (bundle.containsKey(Key_SubTasks)) {
				ArrayList<ParcelableSubtask> psubtask = bundle.getParcelableArrayList(Key_SubTasks);
				if (psubtask != null) {
					for (int i = 0; i < psubtask.size(); i++) {
						subTasks.add(psubtask.get(i).getData());
					}
				}
			}
			if (bundle.containsKey(Key_SubTaskCheck)) {
				ArrayList<ParcelableSubtaskCheck> psubtaskCheck = bundle.getParcelableArrayList(Key_SubTaskCheck);
				if (psubtaskCheck != null) {
					for (int i = 0; i < psubtaskCheck.size(); i++) {
						subTaskCheck.add(psubtaskCheck.get(i).getData());
					}
				}
			}
		}
		// teamId must be a numeric string here, otherwise Long.parseLong throws and the screen
		// cannot start.
		mAttachedTask = new MAttachedTask(Long.parseLong(teamId));
		mAttachedTask.setSync(true);
		// init must run after the extras are read, because the adapter is built with the filled
		// lists and the final openMode.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start here pairs with the page end in onPause so the analytics time covers only the
		// visible period.
		MobclickAgent.onPageStart("TaskAttrSubtask");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskAttrSubtask");
		MobclickAgent.onPause(this);
	}

	private void init() {
		setWinTitle(R.string.ez_task_sub_task_wintitle);
		root = (CWKeyBoardListenerRelativeLayout) findViewById(R.id.root);
		root.setKeyBoardListener(onKeyBoardChange);
		// The input row is a list footer, so it scrolls along below the last subtask.
		RelativeLayout lvFooter = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.ez_it_list_footer_subtaskadd, null);
		ImageButton ibtSpeech = (ImageButton) lvFooter.findViewById(R.id.ibt_micro);
		ibtSpeech.setOnClickListener(onSpeechClick);
		ImageButton ibtAddNew = (ImageButton) lvFooter.findViewById(R.id.ibt_add);
		ibtAddNew.setOnClickListener(onAddNewSubtaskClick);
		etNewSubTask = (EditText) lvFooter.findViewById(R.id.et_content);
		etNewSubTask.addTextChangedListener(newSubtaskTextWatcher);
		// Input is capped at 500 characters; the filter is given the tip text to show when the
		// limit is hit.
		InputFilter lengthFilter = new MyInputLengthFilter(this, getString(R.string.tip_subtask_max_length, 500), 500);
		etNewSubTask.setFilters(new InputFilter[] {lengthFilter});

		taskList = (DragSortListView) findViewById(R.id.list);
		// The footer is added before setAdapter, the order older ListView versions require.
		taskList.addFooterView(lvFooter);
		taskList.setDropListener(onDrop); // 拖动排序
		adapter = new AdapterSubt(mContext, R.layout.ez_at_subt, subTasks, subTaskCheck, openMode);
		adapter.setOnTextClickListener(onTextClick);
		adapter.setSubmitChangeListener(onSubTaskChangeSubmit);
		adapter.setOnStatusChangeListener(onStatusChangeListener);
		adapter.setOnDelListener(onDelListener);
		taskList.setAdapter(adapter);
	}

	private void addItem(Map<String, String> item) {
		adapter.add(item);
		adapter.notifyDataSetChanged();
		// Selecting past the last item scrolls to the end so the new row and the input footer stay
		// in view.
		taskList.setSelection(adapter.getCount());
		// Clearing the box also fires afterTextChanged, which finds no newline and does nothing.
		etNewSubTask.setText("");

		// In other modes the new item exists only in memory and reaches the caller through the
		// result.
		if (openMode == TkEmOpenMode.View) {
			mAttachedTask.setData("uid", item.get("uid")).setData("name", item.get("name")).setData("task_id", taskId).setData("sequence", item.get("sequence")).add();
		}
	}

	/**
	 * Only the name column of the row whose uid matches is written.
	 */
	private void updateItem(Map<String, String> item) {
		if (openMode == TkEmOpenMode.View) {
			Condition condition = new Condition();
			condition.rawAdd("uid", item.get("uid"));
			mAttachedTask.setData("name", item.get("name")).update(condition);
		}
	}

	private void delItem(String id) {
		// Linear search by uid; only the first match is removed.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).get("uid").equals(id)) {
				delItem(adapter.getItem(i));
				break;
			}
		}

	}

	private void delItem(Map<String, String> item) {
		adapter.remove(item);
		// "-1" clears the adapter's current selection, the same value used when the keyboard
		// hides.
		adapter.setCurSelection("-1");

		if (openMode == TkEmOpenMode.View) {
			Condition condition = new Condition();
			condition.rawAdd("uid", item.get("uid"));
			mAttachedTask.delete(condition);
		}
	}

	@Override
	protected void ibtBackAction() {
		finishAndPassSetting();
	}

	@Override
	protected void finishAndPassSetting() {
		// The maps are wrapped in parcelable holders because a Bundle can only carry lists of
		// Parcelable objects.
		ArrayList<ParcelableSubtask> tempSubtasks = new ArrayList<ParcelableSubtask>();
		for (int i = 0; i < subTasks.size(); i++) {
			ParcelableSubtask tempSubtask = new ParcelableSubtask();
			tempSubtask.setData(subTasks.get(i));
			tempSubtasks.add(tempSubtask);
		}
		ArrayList<ParcelableSubtaskCheck> tempChecks = new ArrayList<ParcelableSubtaskCheck>();
		for (int i = 0; i < subTaskCheck.size(); i++) {
			ParcelableSubtaskCheck tempCheck = new ParcelableSubtaskCheck();
			tempCheck.setData(subTaskCheck.get(i));
			tempChecks.add(tempCheck);
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(EzAcTaskSubt.Key_SubTasks, tempSubtasks);
		bundle.putParcelableArrayList(EzAcTaskSubt.Key_SubTaskCheck, tempChecks);
		intent.putExtras(bundle);
		// The result is set before the base finish so the caller receives both lists.
		setResult(RESULT_OK, intent);
		super.finishAndPassSetting();
	}

	/* 以下是事件监听相关处理 */
	private View.OnClickListener onAddNewSubtaskClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Blank or whitespace-only input is ignored; the stored name is trimmed.
			if (etNewSubTask.getText().toString().trim().length() > 0) {
				Map<String, String> item = new HashMap<String, String>();
				item = new HashMap<String, String>();
				item.put("uid", mAttachedTask.getUID());
				item.put("name", etNewSubTask.getText().toString().trim());
				// A new item gets a fresh uid from the model, a sequence from MySquence and status
				// "0", meaning not done.
				item.put("sequence", "" + MySquence.getSequence());
				item.put("status", "0");
				addItem(item);
			}
		}
	};

	private View.OnClickListener onSpeechClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentManager fm = getSupportFragmentManager();
			FgDialogSpeech.newInstance(false).show(fm, "");
		}
	};

	private TextWatcher newSubtaskTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// 在输入框里先把回车换行符去掉再触发提交
		@Override
		public void afterTextChanged(Editable s) {
			// Scans from the end for a newline, removes it, and if the rest is non-blank adds it
			// as a subtask and stops. Example: typing "buy milk" then Enter removes the newline,
			// adds "buy milk" and clears the box. Enter in an empty box just removes the newline.
			for (int i = s.length(); i > 0; i--) {
				if (s.subSequence(i - 1, i).toString().equals("\n")) {
					s.replace(i - 1, i, "");
					if (s.toString().trim().length() > 0) {
						Map<String, String> item = new HashMap<String, String>();
						item = new HashMap<String, String>();
						item.put("uid", mAttachedTask.getUID());
						item.put("name", s.toString().trim());
						item.put("sequence", "" + MySquence.getSequence());
						item.put("status", "0");
						addItem(item);
						return;
					}
				}
			}

		}
	};

	private CWKeyBoardListenerRelativeLayout.KeyBoardChangeListener onKeyBoardChange = new CWKeyBoardListenerRelativeLayout.KeyBoardChangeListener() {
		@Override
		public void onKeyBoardChange(boolean isShown) {
			// The keyboard counts as hidden when the root is shorter than the window by no more
			// than the content top offset. Example: a 75 px offset with a 75 px difference means
			// hidden; a 600 px keyboard gives 675 and means shown. Hiding clears the edit
			// selection.
			int heightDiff = root.getRootView().getHeight() - root.getHeight();
			// 获取ContentView顶部坐标，它表示一直不变的窗口顶部到Activity内容顶部的距离
			int contentViewTop = getWindow().findViewById(android.R.id.content).getTop();
			if (heightDiff <= contentViewTop) { // 说明键盘是隐藏状态
				adapter.setCurSelection("-1");
			}
		}
	};
	private android.view.View.OnClickListener onTextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Views built by the adapter carry the subtask uid as their tag.
			String id = (String) v.getTag();
			adapter.setCurSelection(id);
		}
	};
	private android.widget.CompoundButton.OnCheckedChangeListener onStatusChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			final String subTaskId = (String) buttonView.getTag();
			int newStatus;
			// Checked maps to status 1, done; unchecked maps to 0.
			if (isChecked) {
				newStatus = 1;// 已完成
			} else {
				newStatus = 0;// 未完成
			}
			Map<String, String> checkItem = null;
			for (int i = 0; i < subTaskCheck.size(); i++) {
				if (subTaskCheck.get(i).get("child_task_id").equals(subTaskId)) {
					checkItem = subTaskCheck.get(i);
					checkItem.put("status", "" + newStatus);
					break;
				}
			}
			MAttachedTaskCheck mAttachedTaskCheck = new MAttachedTaskCheck(Long.parseLong(teamId));
			mAttachedTaskCheck.setSync(true);
			// An existing record is updated for this subtask and the current user only. This runs
			// whatever openMode is.
			if (checkItem != null) {
				mAttachedTaskCheck.setData("status", newStatus);
				Condition condition = new Condition();
				condition.rawAdd("child_task_id", checkItem.get("child_task_id")).rawAdd("user_id",
						DUserInfo.getInstance().getUserIdAsStr());
				mAttachedTaskCheck.update(condition);
			} else {
				// With no record yet, a new check row is built with its own uid, filled from
				// newCheckItem via the check table's column list, added, and appended to
				// subTaskCheck so the next toggle takes the update path.
				mAttachedTaskCheck.setData("child_task_id", subTaskId);
				String checkUid = mAttachedTaskCheck.getUID();
				// 新记录同时加入subTaskCheck，保证之后修改时能找到对应记录
				Map<String, String> newCheckItem = new HashMap<String, String>();
				newCheckItem.put("team_id", teamId);
				newCheckItem.put("task_id", taskId);
				newCheckItem.put("child_task_id", subTaskId);
				newCheckItem.put("status", "" + newStatus);
				newCheckItem.put("user_id", DUserInfo.getInstance().getUserIdAsStr());
				newCheckItem.put("uid", checkUid);

				BatchData.fromMapToTargetModel(TAttachedTaskCheck.Table_Columns, mAttachedTaskCheck, newCheckItem, new String[0]);
				mAttachedTaskCheck.add();
				subTaskCheck.add(newCheckItem);
			}
		}
	};
	private android.view.View.OnClickListener onDelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String id = (String) v.getTag();
			delItem(id);
		}
	};
	private AdapterSubt.OnChangeSubmit onSubTaskChangeSubmit = new AdapterSubt.OnChangeSubmit() {
		@Override
		public void submitChange(String id) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).get("uid").equals(id)) {
					Map<String, String> item = adapter.getItem(i);
					// A name edited down to empty deletes the subtask; any other name is saved as
					// a rename.
					if (item.get("name").length() == 0) {
						delItem(item);
					} else {
						updateItem(item);
					}
				}
			}
		}
	};

	// dsl_listview的拖动排序部分
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The new sequence sits between the item's neighbours after the move. Indexes are read
			// before removal: moving back, the neighbours are at to-1 and to; moving forward, at
			// to and to+1. Example: [A,B,C,D,E] with B moved from 1 to 3 places it between D and
			// E, so sequences 400 and 200 give (400+200)/2 = 300. Integer division rounds down.
			if (from != to) {
				Map<String, String> item = adapter.getItem(from);
				long newSequence = 0;
				int direction = from > to ? -1 : 1;// 向前挪取前一项，向后挪取后一项作为相邻项
				if (to == 0) {
					// Dropping at the top or bottom derives a value from the single end item
					// through MySquence instead of averaging.
					newSequence = MySquence.getSequenceAfter(Long.parseLong(adapter.getItem(to).get("sequence")));
				} else if (to == adapter.getCount() - 1) {
					newSequence = MySquence.getSequenceBefore(Long.parseLong(adapter.getItem(to).get("sequence")));
				} else {
					long pre = Long.parseLong(adapter.getItem(to + direction).get("sequence"));
					long nex = Long.parseLong(adapter.getItem(to).get("sequence"));
					newSequence = (pre + nex) / 2;
				}
				item.put("sequence", "" + newSequence);
				// Remove then insert moves the same map, so its new sequence goes with it.
				adapter.remove(item);
				adapter.insert(item, to);

				Condition condition = new Condition();
				condition.rawAdd("uid", item.get("uid"));
				// The reorder is saved whatever openMode is.
				mAttachedTask.setData("sequence", newSequence).update(condition);
			}
		}
	};

	private SwipeBackLayout.SwipeListener swipeListener = new SwipeBackLayout.SwipeListener() {
		@Override
		public void onScrollStateChange(int state, float scrollPercent) {
		}

		@Override
		public void onEdgeTouch(int edgeFlag) {
		}

		@Override
		public void onScrollOverThreshold() {
		}

		@Override
		public void onBeforeFinish() {
			// Closing by swipe returns the result just as the back button does.
			finishAndPassSetting();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// A repeat count of 0 ignores repeats from a held key. The back key is consumed here, so
		// closing goes only through finishAndPassSetting.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// 忽略长按产生的重复按键
			finishAndPassSetting();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onSpeechResult(Map<String, Object> result) {
		// Only the understood and text-only result codes put the spoken title into the input box;
		// the user still has to confirm it. Other codes are ignored.
		if ((Integer) result.get("rc") == FgDialogSpeech.RC_Understood
				|| (Integer) result.get("rc") == FgDialogSpeech.RC_TextOnly) {
			etNewSubTask.setText((String) result.get("title"));
		}
	}
}
