/*
 * Lists a task's subtasks, each as a status toggle and a name, and swaps the selected row's name
 * into an edit box with a delete button. setCurSelection drives editing: it records the name when
 * a row is selected, and when the selection moves it trims the left row's name and calls
 * OnChangeSubmit if the name differs from the recorded one. The edit box writes each change back
 * into the row map through the holder's item field, which getView sets only on the selected row.
 * Enter or Done ends editing by selecting "-1". Listeners are read during binding, so rows bound
 * before a setter runs keep the old listener until they rebind.
 */
package net.renretix.fdtodolist.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zaltedor.ggg.R;

import java.util.List;
import java.util.Map;

import net.renretix.fdtodolist.task.data.TkEmOpenMode;

/**
 * Subtask rows (uid, name, sequence, status) with their check state from the check list
 * (child_task_id, status). The row whose uid is the current selection is edited in place: its
 * name shows in an edit box with a delete button. When the selection moves on, a changed name is
 * handed to the OnChangeSubmit listener. Status toggle, name text and delete button carry the
 * subtask uid as tag.
 */
public class AdapterSubt extends ArrayAdapter<Map<String, String>> {
	private Context mContext;
	private int itemRes;
	/**
	 * Check rows keyed by child_task_id with a status, scanned by getStatus for every bound row.
	 */
	private List<Map<String, String>> checks;
	/**
	 * Only View mode enables the status toggles.
	 */
	private TkEmOpenMode openMode;

	/** 当前编辑中的子任务uid，"-1"表示没有 */
	private String curSelection = "-1";
	/** 开始编辑时的名称，用于判断是否修改过 */
	private String nameBeforeEdit = null;

	private View.OnClickListener onTextClickListener;
	private View.OnClickListener onDelListener;
	private CompoundButton.OnCheckedChangeListener onStatusChangeListener;
	private OnChangeSubmit submitChangeListener;

	public AdapterSubt(Context context, int resource, List<Map<String, String>> objects, List<Map<String, String>> checks,
			TkEmOpenMode openMode) {
		super(context, resource, objects);
		this.mContext = context;
		this.itemRes = resource;
		this.checks = checks;
		this.openMode = openMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(itemRes, null);
			viewHolder = new ViewHolder();
			viewHolder.tbtStatus = (ToggleButton) convertView.findViewById(R.id.tbt_status);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.etContent = (EditText) convertView.findViewById(R.id.et_content);
			viewHolder.ibtDel = (ImageButton) convertView.findViewById(R.id.del);
			// The watcher belongs to the view, not to a row, so it writes to whatever map the
			// holder points at after the view is recycled.
			final ViewHolder holder = viewHolder;
			viewHolder.etContent.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// 回车结束编辑
					if (s.toString().contains("\n")) {
						// Example: pressing Enter after typing "buy" gives "buy\n". The text
						// becomes "buy", and s.replace runs this watcher again without a newline
						// while item is still set, so "buy" is stored before the selection ends.
						String text = s.toString().replace("\n", "");
						s.replace(0, s.length(), text);
						setCurSelection("-1");
						return;
					}
					// 只有在编辑中的行才写回名称
					if (holder.item != null) {
						holder.item.put("name", s.toString());
					}
				}
			});
			viewHolder.etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The event is null for plain IME actions, so it is checked before its key
					// code is read.
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						setCurSelection("-1");
						return true;
					}
					return false;
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> item = getItem(position);
		String uid = item.get("uid");
		// 绑定期间不写回，也不触发状态监听
		viewHolder.item = null;
		viewHolder.tbtStatus.setOnCheckedChangeListener(null);
		viewHolder.tbtStatus.setChecked(getStatus(uid) == 1);
		viewHolder.tbtStatus.setTag(uid);
		// 只有已存在的任务可以勾选子任务
		viewHolder.tbtStatus.setEnabled(openMode == TkEmOpenMode.View);
		// The listener is reattached only after setChecked, so restoring the state never reports a
		// change.
		viewHolder.tbtStatus.setOnCheckedChangeListener(onStatusChangeListener);

		viewHolder.tvContent.setText(item.get("name"));
		viewHolder.tvContent.setTag(uid);
		viewHolder.tvContent.setOnClickListener(onTextClickListener);
		viewHolder.ibtDel.setTag(uid);
		viewHolder.ibtDel.setOnClickListener(onDelListener);

		if (uid != null && uid.equals(curSelection)) {
			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.etContent.setVisibility(View.VISIBLE);
			viewHolder.ibtDel.setVisibility(View.VISIBLE);
			// This setText fires the watcher while item is still null, so nothing is written back.
			// The item is only assigned at the end of the branch.
			viewHolder.etContent.setText(item.get("name"));
			// Places the cursor after the last character of the name.
			viewHolder.etContent.setSelection(viewHolder.etContent.getText().length());
			viewHolder.etContent.requestFocus();
			viewHolder.item = item;
		} else {
			viewHolder.tvContent.setVisibility(View.VISIBLE);
			viewHolder.etContent.setVisibility(View.GONE);
			viewHolder.ibtDel.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * A subtask without a check record counts as not done.
	 */
	private int getStatus(String uid) {
		if (checks != null) {
			for (int i = 0; i < checks.size(); i++) {
				// The first matching check row decides. A missing or non-numeric status counts as
				// 0.
				if (checks.get(i).get("child_task_id") != null && checks.get(i).get("child_task_id").equals(uid)) {
					try {
						return Integer.parseInt(checks.get(i).get("status"));
					} catch (Exception e) {
						return 0;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Selects the row to edit ("-1": none). The row left behind gets its trimmed name, and a
	 * changed name is submitted.
	 */
	public void setCurSelection(String id) {
		// Re-selecting the current row does nothing: no submit and no rebind.
		if (curSelection.equals(id)) {
			return;
		}
		String oldSelection = curSelection;
		// The old name is captured before the reset, because it belongs to the row being left, not
		// to the new one.
		String oldName = nameBeforeEdit;
		curSelection = id;
		nameBeforeEdit = null;
		for (int i = 0; i < getCount(); i++) {
			// An id of "-1" matches no row, so nameBeforeEdit stays null.
			if (getItem(i).get("uid").equals(id)) {
				nameBeforeEdit = getItem(i).get("name");
			}
		}
		if (!oldSelection.equals("-1")) {
			for (int i = 0; i < getCount(); i++) {
				Map<String, String> item = getItem(i);
				if (item.get("uid").equals(oldSelection)) {
					// Example: if the recorded name "Buy milk" is edited to " Buy milk ", the
					// trimmed name equals it and nothing is submitted. If it is edited to "Buy
					// bread", submitChange gets the old row's uid.
					String name = item.get("name") == null ? "" : item.get("name").trim();
					item.put("name", name);
					if (!name.equals(oldName) && submitChangeListener != null) {
						submitChangeListener.submitChange(oldSelection);
					}
					break;
				}
			}
		}
		// The rebind opens the new row's edit box and returns the old row to plain text.
		notifyDataSetChanged();
	}

	public void setOnTextClickListener(View.OnClickListener listener) {
		onTextClickListener = listener;
	}

	public void setOnDelListener(View.OnClickListener listener) {
		onDelListener = listener;
	}

	public void setOnStatusChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		onStatusChangeListener = listener;
	}

	public void setSubmitChangeListener(OnChangeSubmit listener) {
		submitChangeListener = listener;
	}

	public interface OnChangeSubmit {
		public void submitChange(String id);
	}

	static class ViewHolder {
		ToggleButton tbtStatus;
		TextView tvContent;
		EditText etContent;
		ImageButton ibtDel;
		/** 编辑中的行所对应的子任务 */
		Map<String, String> item;
	}
}
