/*
 * Builds the task's pop-out arc menu of extra property buttons and shows it only for tasks that
 * already exist and can be edited. init inflates the layout and hands off to the inherited
 * updateDisplay. updateStatus picks the visibility, and updateContent builds the menu items only
 * when that visibility is VISIBLE, so the status has to be settled before the content. Each item
 * carries a TkEmProperty tag and is given the one listener stored by setOnItemClick.
 * updateRemarkReview later switches the remark/review item between its two states.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.capricorn.ArcMenu;
import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;

/**
 * 扩展工具栏控件
 */
public class CWTaskExtraBar extends CWTaskBaseBar {

	/**
	 * The menu buttons are created in updateContent, not in init; ibtAlert and ibtWeight are
	 * created only for space type 11, and all of them stay null while the bar is hidden.
	 */
	private ImageButton ibtTag;
	private ImageButton ibtPosition;
	private ImageButton ibtAlert;
	private ImageButton ibtWeight;
	private ImageButton ibtSubtask;
	private ImageButton ibtRemarkReview;

	public CWTaskExtraBar(Context context) {
		super(context);
	}

	public CWTaskExtraBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskExtraBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init(TaskData data) {
		super.init(data);
		// The bar container itself takes no clicks; taps are meant to reach the menu items it
		// holds.
		setClickable(false);
		LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_task_extrabar, this);
		updateDisplay();
	}

	@Override
	public void updateStatus() {
		// A task being created never shows this bar; an existing task shows it only when
		// data.canEdit() is true.
		if (data.getOpenMode() == TkEmOpenMode.New) {
			setVisibility(GONE);
		} else {
			if (data.canEdit()) {
				setVisibility(VISIBLE);
			} else {
				setVisibility(GONE);
			}
		}
	}

	@Override
	public void updateContent() {
		// Nothing is built while the bar is hidden, so a bar hidden by updateStatus leaves every
		// button field null.
		if (getVisibility() == VISIBLE) {
			ArcMenu arcMenu = (ArcMenu) findViewById(R.id.extra_menu);
			// Space type 11 gets six items (tag, position, subtask, remark/review, alert, weight);
			// any other type gets only the first four.
			if (data.getSpaceType() == 11) {
				ibtTag = new ImageButton(getContext());
				ibtTag.setBackgroundResource(R.drawable.sel_bg_arcbt);
				Drawable dw = getResources().getDrawable(R.drawable.icon_renwu_tag);
				// mutate() gives this drawable its own state, so the colour filter below does not
				// tint other users of the same icon resource.
				dw.mutate();
				dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
				ibtTag.setImageDrawable(dw);
				ibtTag.setTag(TkEmProperty.TagBar);
				// addItem receives the listener field as it is at this moment, so setOnItemClick
				// has to run before updateContent for the items to get a non-null listener.
				arcMenu.addItem(ibtTag, listener);

				ibtPosition = new ImageButton(getContext());
				ibtPosition.setBackgroundResource(R.drawable.sel_bg_arcbt);
				dw = getResources().getDrawable(R.drawable.icon_renwu_loc);
				dw.mutate();
				dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
				ibtPosition.setImageDrawable(dw);
				ibtPosition.setTag(TkEmProperty.PositionBar);
				arcMenu.addItem(ibtPosition, listener);

				ibtSubtask = new ImageButton(getContext());
				ibtSubtask.setBackgroundResource(R.drawable.sel_bg_arcbt);
				dw = getResources().getDrawable(R.drawable.icon_renwu_subtask);
				dw.mutate();
				dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
				ibtSubtask.setImageDrawable(dw);
				ibtSubtask.setTag(TkEmProperty.AddSubTask);
				arcMenu.addItem(ibtSubtask, listener);

				ibtRemarkReview = new ImageButton(getContext());
				ibtRemarkReview.setBackgroundResource(R.drawable.sel_bg_arcbt);
				// Review icon and ReviewBar tag only when a check exists and its "status"
				// attribute is 1. In every other case, including no check at all, the item shows
				// the remark icon with the RemarkBar tag.
				if (data.getCheck() != null) {
					if (data.getCheckAttrAsInt("status") == 1) {
						dw = getResources().getDrawable(R.drawable.icon_renwu_zongjie);
						dw.mutate();
						dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
						ibtRemarkReview.setImageDrawable(dw);
						ibtRemarkReview.setTag(TkEmProperty.ReviewBar);
					} else {
						dw = getResources().getDrawable(R.drawable.icon_renwu_remark);
						dw.mutate();
						dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
						ibtRemarkReview.setImageDrawable(dw);
						ibtRemarkReview.setTag(TkEmProperty.RemarkBar);
					}
				} else {
					dw = getResources().getDrawable(R.drawable.icon_renwu_remark);
					dw.mutate();
					dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
					ibtRemarkReview.setImageDrawable(dw);
					ibtRemarkReview.setTag(TkEmProperty.RemarkBar);
				}
				arcMenu.addItem(ibtRemarkReview, listener);

				ibtAlert = new ImageButton(getContext());
				ibtAlert.setBackgroundResource(R.drawable.sel_bg_arcbt);
				dw = getResources().getDrawable(R.drawable.icon_renwu_alert);
				dw.mutate();
				dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
				ibtAlert.setImageDrawable(dw);
				ibtAlert.setTag(TkEmProperty.AlertBar);
				arcMenu.addItem(ibtAlert, listener);

				ibtWeight = new ImageButton(getContext());
				ibtWeight.setBackgroundResource(R.drawable.sel_bg_arcbt);
				dw = getResources().getDrawable(R.drawable.icon_renwu_weight);
				dw.mutate();
				dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
				ibtWeight.setImageDrawable(dw);
				ibtWeight.setTag(TkEmProperty.WeightBar);
				arcMenu.addItem(ibtWeight, listener);
			} else {

				ibtTag = new ImageButton(getContext());
				ibtTag.setBackgroundResource(R.drawable.sel_bg_arcbt);
				Drawable dw = getResources().getDrawable(R.drawable.icon_renwu_tag);
				dw.mutate();
				dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
				ibtTag.setImageDrawable(dw);
				ibtTag.setTag(TkEmProperty.TagBar);
				arcMenu.addItem(ibtTag, listener);

				ibtPosition = new ImageButton(getContext());
				ibtPosition.setBackgroundResource(R.drawable.sel_bg_arcbt);
				dw = getResources().getDrawable(R.drawable.icon_renwu_loc);
				dw.mutate();
				dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
				ibtPosition.setImageDrawable(dw);
				ibtPosition.setTag(TkEmProperty.PositionBar);
				arcMenu.addItem(ibtPosition, listener);

				ibtSubtask = new ImageButton(getContext());
				ibtSubtask.setBackgroundResource(R.drawable.sel_bg_arcbt);
				dw = getResources().getDrawable(R.drawable.icon_renwu_subtask);
				dw.mutate();
				dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
				ibtSubtask.setImageDrawable(dw);
				ibtSubtask.setTag(TkEmProperty.AddSubTask);
				arcMenu.addItem(ibtSubtask, listener);

				ibtRemarkReview = new ImageButton(getContext());
				ibtRemarkReview.setBackgroundResource(R.drawable.sel_bg_arcbt);
				if (data.getCheck() != null) {
					if (data.getCheckAttrAsInt("status") == 1) {
						dw = getResources().getDrawable(R.drawable.icon_renwu_zongjie);
						dw.mutate();
						dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
						ibtRemarkReview.setImageDrawable(dw);
						ibtRemarkReview.setTag(TkEmProperty.ReviewBar);
					} else {
						dw = getResources().getDrawable(R.drawable.icon_renwu_remark);
						dw.mutate();
						dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
						ibtRemarkReview.setImageDrawable(dw);
						ibtRemarkReview.setTag(TkEmProperty.RemarkBar);
					}
				} else {
					dw = getResources().getDrawable(R.drawable.icon_renwu_remark);
					dw.mutate();
					dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
					ibtRemarkReview.setImageDrawable(dw);
					ibtRemarkReview.setTag(TkEmProperty.RemarkBar);
				}
				arcMenu.addItem(ibtRemarkReview, listener);
			}

		}

	}

	/**
	 * Requires a prior updateContent that created ibtRemarkReview. Unlike updateContent, it reads
	 * the check's "status" without first testing getCheck() for null. A status of 1 gives the
	 * review state and any other value gives the remark state.
	 */
	public void updateRemarkReview() {
		if (getVisibility() == VISIBLE) {
			Drawable dw;
			if (data.getCheckAttrAsInt("status") == 1) {
				dw = getResources().getDrawable(R.drawable.icon_renwu_zongjie);
				dw.mutate();
				dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
				ibtRemarkReview.setImageDrawable(dw);
				ibtRemarkReview.setTag(TkEmProperty.ReviewBar);
			} else {
				dw = getResources().getDrawable(R.drawable.icon_renwu_remark);
				dw.mutate();
				dw.setColorFilter(0xff81d4fa, PorterDuff.Mode.SRC_IN);
				ibtRemarkReview.setImageDrawable(dw);
				ibtRemarkReview.setTag(TkEmProperty.RemarkBar);
			}
		}
	}

	/**
	 * Shared by every menu item; it stays null until setOnItemClick is called.
	 */
	private View.OnClickListener listener = null;

	@Override
	public void setOnItemClick(View.OnClickListener listener) {
		this.listener = listener;
	}

}
