/*
 * A priority picker with four toggle buttons for ranks 1 to 4, where a label is shown only next to
 * the selected rank. A tap goes through onTbtClick, which maps the button id to a rank and calls
 * setRank. setRank stores the rank in the task data, redraws with showRank and notifies the
 * optional listener. In View mode it also updates the rank on the task row at once. The bar shows
 * in New mode or when the task is editable; otherwise it is hidden and updateContent skips
 * redrawing.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MTask;

import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;

/**
 * 任务优先级条
 */
public class CWTaskRankBar extends CWTaskBaseBar {

	/**
	 * One label per rank; showRank makes only the label for the current rank visible.
	 */
	private TextView tv1, tv2, tv3, tv4;
	/**
	 * One toggle per rank; showRank keeps exactly one of them checked for ranks 1 to 4.
	 */
	private ToggleButton tbt1, tbt2, tbt3, tbt4;

	/**
	 * Optional; setRank checks for null before calling it.
	 */
	private RankChangeListener rankChangeListener;

	public CWTaskRankBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CWTaskRankBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskRankBar(Context context) {
		super(context);
	}

	/**
	 * The bar itself is not clickable, so only the four toggles react. Their listener is attached
	 * before updateDisplay.
	 */
	@Override
	public void init(TaskData data) {
		super.init(data);
		setClickable(false);
		setBackgroundResource(R.drawable.sel_bg_taskproperbar);
		LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_task_rankbar,
				this);
		tv1 = (TextView) findViewById(R.id.ez_cw_taskrankchooser_r1_tv);
		tv2 = (TextView) findViewById(R.id.ez_cw_taskrankchooser_r2_tv);
		tv3 = (TextView) findViewById(R.id.ez_cw_taskrankchooser_r3_tv);
		tv4 = (TextView) findViewById(R.id.ez_cw_taskrankchooser_r4_tv);

		tbt1 = (ToggleButton) findViewById(R.id.ez_cw_taskrankchooser_r1_tbt);
		tbt2 = (ToggleButton) findViewById(R.id.ez_cw_taskrankchooser_r2_tbt);
		tbt3 = (ToggleButton) findViewById(R.id.ez_cw_taskrankchooser_r3_tbt);
		tbt4 = (ToggleButton) findViewById(R.id.ez_cw_taskrankchooser_r4_tbt);

		tbt1.setOnClickListener(onTbtClick);
		tbt2.setOnClickListener(onTbtClick);
		tbt3.setOnClickListener(onTbtClick);
		tbt4.setOnClickListener(onTbtClick);

		updateDisplay();
	}

	@Override
	public void updateStatus() {
		// New mode shows the bar even when canEdit is false; in other modes it shows only when the
		// task is editable.
		if (data.getOpenMode() == TkEmOpenMode.New) {
			setVisibility(View.VISIBLE);
		} else if (data.canEdit()) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}

	}

	@Override
	public void updateContent() {
		// A hidden bar is not redrawn, so its toggles keep whatever state they had.
		if (getVisibility() == View.VISIBLE) {
			showRank(data.getRank());
		}
	}

	private void setRank(int rank) {
		// Choosing the current rank returns here, with no listener call and no database write.
		// Example: tapping the checked rank 2 toggle gives rank 2, equal to the stored rank, so
		// nothing changes.
		if (data.getRank() == rank)
			return;

		data.setRank(rank);
		showRank(rank);

		if (rankChangeListener != null) {
			rankChangeListener.onRankChange(rank);
		}

		// Only View mode writes to the database at once; in New mode the rank stays in the task
		// data.
		if (data.getOpenMode() == TkEmOpenMode.View) {
			MTask mTask = new MTask(data.getTaskAttrAsInt("team_id"));
			mTask.setSync(true);
			mTask.setData("rank", rank);

			// UPDATE
			Condition c = new Condition();
			c.rawAdd("uid", data.getTaskAttrAsStr("uid"));
			mTask.update(c);
		}
	}

	private void showRank(int rank) {
		// A rank outside 1 to 4 matches no case and leaves every view unchanged.
		switch (rank) {
		case 1:
			tv1.setVisibility(View.VISIBLE);
			tv2.setVisibility(View.GONE);
			tv3.setVisibility(View.GONE);
			tv4.setVisibility(View.GONE);
			tbt1.setChecked(true);
			tbt2.setChecked(false);
			tbt3.setChecked(false);
			tbt4.setChecked(false);
			break;
		case 2:
			tv1.setVisibility(View.GONE);
			tv2.setVisibility(View.VISIBLE);
			tv3.setVisibility(View.GONE);
			tv4.setVisibility(View.GONE);
			tbt1.setChecked(false);
			tbt2.setChecked(true);
			tbt3.setChecked(false);
			tbt4.setChecked(false);
			break;
		case 3:
			tv1.setVisibility(View.GONE);
			tv2.setVisibility(View.GONE);
			tv3.setVisibility(View.VISIBLE);
			tv4.setVisibility(View.GONE);
			tbt1.setChecked(false);
			tbt2.setChecked(false);
			tbt3.setChecked(true);
			tbt4.setChecked(false);
			break;
		case 4:
			tv1.setVisibility(View.GONE);
			tv2.setVisibility(View.GONE);
			tv3.setVisibility(View.GONE);
			tv4.setVisibility(View.VISIBLE);
			tbt1.setChecked(false);
			tbt2.setChecked(false);
			tbt3.setChecked(false);
			tbt4.setChecked(true);
			break;
		}
	}

	/**
	 * A ToggleButton flips itself when tapped, so the tapped one is forced back to checked.
	 * Tapping the selected rank would otherwise uncheck it.
	 */
	private OnClickListener onTbtClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			((ToggleButton) v).setChecked(true);

			// Falls back to rank 1 if the id matches none of the four toggles.
			int tempRank = 1;
			switch (v.getId()) {
			case R.id.ez_cw_taskrankchooser_r1_tbt:
				tempRank = 1;
				break;
			case R.id.ez_cw_taskrankchooser_r2_tbt:
				tempRank = 2;
				break;
			case R.id.ez_cw_taskrankchooser_r3_tbt:
				tempRank = 3;
				break;
			case R.id.ez_cw_taskrankchooser_r4_tbt:
				tempRank = 4;
				break;
			}
			CWTaskRankBar.this.setRank(tempRank);
		}
	};

	/**
	 * Replaces any earlier listener; null turns notification off.
	 */
	public void setRankChangeListener(RankChangeListener listener) {
		rankChangeListener = listener;
	}

	/**
	 * Called after the task data holds the new rank and before any View mode database write.
	 */
	public interface RankChangeListener {
		public void onRankChange(int rank);
	}
}
