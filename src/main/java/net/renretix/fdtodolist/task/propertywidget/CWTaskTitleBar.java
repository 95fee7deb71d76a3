/*
 * A task header bar with a completion check button, a title field and a microphone button, all
 * bound to the shared TaskData in `data`. In New mode the title is copied into `data` on every
 * edit. In other modes it is written to the task store only when the field loses focus or
 * `setTitle` gets a changed, non-empty value. The mic and the check button share one slot:
 * focusing the title shows the mic, and losing focus in View mode shows the check button again.
 * `init` must run before any other method, because it inflates the views and attaches the
 * listeners that the rest of the class uses.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;

import com.zaltedor.ggg.R;

import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.common.MyInputLengthFilter;
import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.util.CheckHelper;
import net.renretix.fdtodolist.widget.CWRankCheckBt;

public class CWTaskTitleBar extends CWTaskBaseBar {
	private CWRankCheckBt checkBt;
	private EditText etTitle;
	private ImageButton ibtMic;
	private TaskCheckChangeListener checkChangeListener;

	public CWTaskTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CWTaskTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskTitleBar(Context context) {
		super(context);
	}

	@Override
	public void init(TaskData datas) {
		super.init(datas);
		this.setClickable(false);
		LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_task_titlebar, this);
		checkBt = (CWRankCheckBt) findViewById(R.id.ez_cw_tasktitle_checkbt);
		checkBt.setOnClickListener(onCheckBtClick);

		ibtMic = (ImageButton) findViewById(R.id.ez_cw_tasktitle_ibt);

		etTitle = (EditText) findViewById(R.id.ez_cw_tasktitle_et);
		// The same 500 is used both as the length cap and as the number formatted into the tip
		// string, so change the two together.
		InputFilter lengthFilter = new MyInputLengthFilter(getContext(), getContext().getString(R.string.tip_task_title_max_length, 500), 500);
		etTitle.setFilters(new InputFilter[] { lengthFilter });
		etTitle.setText(data.getTaskAttrAsStr("name"));
		// Seeds the name attribute from the field, so a new task holds the shown title even if the
		// user never types.
		if(data.getOpenMode()==TkEmOpenMode.New){
			data.setTaskAttr("name", etTitle.getText().toString());
		}
		etTitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean hasEnter = false;
				try {
					// Removes each trailing newline, so pressing Enter never leaves a line break;
					// "Buy milk\n\n" becomes "Buy milk". Replacing `s` fires this watcher again,
					// but on that pass the loop finds no newline and stops.
					while (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equals("\n")) {
						hasEnter = true;
						s.replace(s.length() - 1, s.length(), "");
					}

				} catch (Exception e) {

				}
				// Moving focus onto the bar takes it from etTitle, which fires the focus listener
				// below and commits the title, so Enter acts as "done".
				if (hasEnter) {
					setFocusable(true);
					setFocusableInTouchMode(true);
					requestFocus();
				}

				// Only New mode mirrors edits as they happen; other modes wait for focus loss, so
				// the store is not written on each keystroke.
				if(data.getOpenMode()==TkEmOpenMode.New){
					data.setTaskAttr("name", s.toString().trim());
				}

			}
		});

		etTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On blur the keyboard is hidden, View mode swaps the mic for the check button,
				// and the title is then committed.
				if (!hasFocus) {
					try {
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} catch (Exception e) {

					}
					if(data.getOpenMode()==TkEmOpenMode.View){
						showStatus();
					}
					editTitleFinish();
				} else {
					showMic();
				}
			}
		});

		updateDisplay();
	}

	@Override
	public void updateStatus() {
		// New mode shows the mic and focuses the title for typing at once. Other modes move focus
		// onto the bar so the field starts unfocused, allow title edits only when canEdit holds,
		// and enable the check button only for an owner or participant.
		if(data.getOpenMode() == TkEmOpenMode.New){
			showMic();
			etTitle.setEnabled(true);
			etTitle.requestFocus();
		}else{
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			showStatus();
			if (data.canEdit()) {
				etTitle.setEnabled(true);
			} else {
				etTitle.setEnabled(false);
			}
			if(data.isOwener() || data.isParticipant()){
				checkBt.setEnabled(true);
			} else{
				checkBt.setEnabled(false);
			}
		}
	}



	@Override
	public void updateContent() {
		this.updateRank();
		if(data.getOpenMode() == TkEmOpenMode.View){
			int checkStatus = data.getCheckAttrAsInt("status");
			// A stored status of 1 checks the button; any other value unchecks it.
			checkBt.setChecked(checkStatus == 1 ? true : false);
		}
	}

	public void updateRank() {
		int colors[] = getResources().getIntArray(R.array.fd_colors);
		// Rank is 1-based against fd_colors, so rank 1 picks colors[0], and rank must lie between
		// 1 and the array length.
		setBackgroundColor(colors[data.getTaskAttrAsInt("rank") - 1]);
		checkBt.setRank(data.getTaskAttrAsInt("rank"));
	}

	/**
	 * In New mode the title lives only in `data` and the field, and an empty title clears both. In
	 * other modes a non-empty title that differs from the stored one is persisted, while an empty
	 * one only raises a toast and leaves the field as it is.
	 */
	public void setTitle(String title) {
		if(data.getOpenMode() == TkEmOpenMode.New){
			if (!TextUtils.isEmpty(title)) {
				data.setTaskAttr("name",title);
				etTitle.setText(title);
			} else {
				data.setTaskAttr("name","");
				etTitle.setText("");
			}
		}else{
			if (!TextUtils.isEmpty(title)) {
				if (!data.getTaskAttrAsStr("name").equals(title)) {
					saveTitleChange(title);
				}
			} else {
				Toast.makeText(getContext(), R.string.tip_task_title_empty, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void setCheckChangeListener(TaskCheckChangeListener listener) {
		checkChangeListener = listener;
	}

	public void setOnMicClick(View.OnClickListener listener) {
		ibtMic.setOnClickListener(listener);
	}

	/**
	 * Called on blur. In New mode the trimmed text is written back to the field, which runs the
	 * watcher once more. In other modes an empty title is refused and the stored name is restored,
	 * and an unchanged title writes nothing.
	 */
	private void editTitleFinish() {
		String newTitle = etTitle.getText().toString().trim();
		if(data.getOpenMode()==TkEmOpenMode.New){
			data.setTaskAttr("name",newTitle);
			etTitle.setText(newTitle);
		}else{
			if (!TextUtils.isEmpty(newTitle)) {
				if (!data.getTaskAttrAsStr("name").equals(newTitle)) {
					saveTitleChange(newTitle);
				}
			} else {
				Toast.makeText(getContext(), R.string.tip_task_title_empty, Toast.LENGTH_SHORT).show();
				etTitle.setText(data.getTaskAttrAsStr("name"));
			}
		}
	}

	/**
	 * Updates the in-memory attribute and the field first, then issues an MTask update with sync
	 * enabled, limited by the task's uid.
	 */
	private void saveTitleChange(String title) {
		data.setTaskAttr("name",title);
		etTitle.setText(title);

		MTask mTask = new MTask(data.getTaskAttrAsInt("team_id"));
		mTask.setSync(true);
		mTask.setData("name", title);
		Condition c = new Condition();
		c.rawAdd("uid", data.getTaskAttrAsStr("uid"));
		mTask.update(c);
	}

	private void showMic() {
		ibtMic.setVisibility(View.VISIBLE);
		checkBt.setVisibility(View.INVISIBLE);
	}

	private void showStatus() {
		ibtMic.setVisibility(View.INVISIBLE);
		checkBt.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the button's checked state at click time as the new status, 1 or 0, and stores it in
	 * `data` before building the request map.
	 */
	private View.OnClickListener onCheckBtClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CWRankCheckBt cwBt = (CWRankCheckBt) v;
			int status = cwBt.isChecked() ? 1 : 0;
			data.setCheckAttr("status",  status + "");
			Map<String, String> tempInfo = new HashMap<String, String>();
			tempInfo.put("check_status", status + "");
			// Task attributes are added after check_status, then role and the schedule fields.
			// Repeat fields are added only when a repeat record exists.
			tempInfo.putAll(data.getTask());
			tempInfo.put("role", data.getRole() + "");
			tempInfo.put("schedule_id", data.getScheduleAttrAsStr("uid"));
			tempInfo.put("start_at", data.getScheduleAttrAsStr("start_at"));
			tempInfo.put("end_at", data.getScheduleAttrAsStr("end_at"));
			tempInfo.put("is_all_day", data.getScheduleAttrAsStr("is_all_day"));
			tempInfo.put("is_repeat", data.getScheduleAttrAsStr("is_repeat"));
			if (data.getRepeat() != null) {
				tempInfo.put("repeat_start", data.getRepeatAttrAsStr("repeat_start"));
				tempInfo.put("repeat_end", data.getRepeatAttrAsStr("repeat_end"));
				tempInfo.put("repeat_start_day", data.getRepeatAttrAsStr("repeat_start_day"));
				tempInfo.put("day_interval", data.getRepeatAttrAsStr("day_interval"));
				tempInfo.put("repeat_start_week", data.getRepeatAttrAsStr("repeat_start_week"));
				tempInfo.put("week_interval", data.getRepeatAttrAsStr("week_interval"));
				tempInfo.put("repeat_start_month", data.getRepeatAttrAsStr("repeat_start_month"));
				tempInfo.put("month_interval", data.getRepeatAttrAsStr("month_interval"));
				tempInfo.put("repeat_start_year", data.getRepeatAttrAsStr("repeat_start_year"));
				tempInfo.put("year_interval", data.getRepeatAttrAsStr("year_interval"));
				tempInfo.put("month", data.getRepeatAttrAsStr("month"));
				tempInfo.put("week", data.getRepeatAttrAsStr("week"));
				tempInfo.put("weekday", data.getRepeatAttrAsStr("weekday"));
				tempInfo.put("day", data.getRepeatAttrAsStr("day"));
			}
			CheckHelper.toggleCheck(data.getSpaceId(), DUserInfo.getInstance().getUserIdAsStr(), tempInfo, true);
			// The listener is told only after toggleCheck has been called, and it is optional.
			if (checkChangeListener != null) {
				checkChangeListener.onTaskCheckChange(status);
			}
		}
	};

	/**
	 * The callback receives 1 for checked and 0 for unchecked.
	 */
	public interface TaskCheckChangeListener {
		public void onTaskCheckChange(int checkStatus);
	}
}
