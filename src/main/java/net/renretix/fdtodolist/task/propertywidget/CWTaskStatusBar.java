/*
 * Shows a task's status strip. init inflates the layout, finds its child views, sets the bottom
 * padding and calls updateDisplay. updateStatus detaches and re-attaches those views in two
 * containers, choosing them by the task's open mode, its space type and the viewer's role, then
 * sizes the space button by whether it is enabled. updateContent reads the team row for the task's
 * space and, when it exists, sets the space icon and, if the avatar is visible, the owner's
 * avatar. The set*Action methods only attach click listeners, and every view they use is looked up
 * in init, so they must be called after init.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MTeam;
import cn.fenvefen.xsqlite.model.MUser;

import com.android.volley.toolbox.NetworkImageViewRound;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.widget.CWSpaceMark;

public class CWTaskStatusBar extends CWTaskBaseBar {

	private ImageButton ibtClose ;
	private LinearLayout lcSpace;
	private RelativeLayout btSpaceMark;
	private LinearLayout lcAlterOp;
	private ImageButton ibtDel;
	private ImageButton ibtAlert;
	private CWSpaceMark spaceMark;
	private NetworkImageViewRound avatar;
	private ImageView ivSymbolShuyu;
	private ToggleButton tbtPublicStatus;
	private ImageButton ibtQuit;

	public CWTaskStatusBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CWTaskStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWTaskStatusBar(Context context) {
		super(context);
	}

	@Override
	public void init(TaskData data) {
		super.init(data);
		LayoutInflater.from(getContext()).inflate(
				R.layout.ez_cw_task_statusbar, this);

		lcSpace = (LinearLayout) findViewById(R.id.statusbar_lc_workspacemark);

		lcAlterOp = (LinearLayout) findViewById(R.id.statusbar_lc_alterop);

		ibtClose = (ImageButton)findViewById(R.id.statusbar_ibt_close);

		btSpaceMark = (RelativeLayout) findViewById(R.id.statusbar_rlcbt_space);
		spaceMark = (CWSpaceMark) findViewById(R.id.spacemark);
		avatar = (NetworkImageViewRound) findViewById(R.id.avatar);
		ivSymbolShuyu = (ImageView) findViewById(R.id.statusbar_symbol_belong);
		tbtPublicStatus = (ToggleButton) findViewById(R.id.statusbar_tbt_publicstatus);
		ibtDel = (ImageButton) findViewById(R.id.statusbar_ibt_del);
		ibtQuit = (ImageButton) findViewById(R.id.statusbar_ibt_quit);
		ibtAlert = (ImageButton) findViewById(R.id.statusbar_ibt_alert);
		setPadding(0, 0, 0, 2);
		updateDisplay();

	}

	@Override
	public void updateStatus() {
		// Both containers are emptied first so each call rebuilds them from scratch; a view can
		// have only one parent, so re-adding the same cached views without this would fail on the
		// second call.
		lcSpace.removeAllViews();
		lcAlterOp.removeAllViews();

		spaceMark.showHint(true);

		// In New mode only the space button is shown, and it is enabled so a space can be picked.
		if (data.getOpenMode() == TkEmOpenMode.New) {

			btSpaceMark.setEnabled(true);
			lcSpace.addView(btSpaceMark);
		} else if (data.getOpenMode() == TkEmOpenMode.View) {

			// In View mode the space button is disabled; space type 1 shows only the button, with
			// delete when canEdit is true, and space types other than 1 and 11 leave both
			// containers empty.
			btSpaceMark.setEnabled(false);

			if (data.getSpaceType() == 1) {
				lcSpace.addView(btSpaceMark);

				if (data.canEdit())
					lcAlterOp.addView(ibtDel);

			} else if (data.getSpaceType() == 11) {

				// For space type 11 avatar, belong symbol and space button are always shown in
				// that order; the owner gets the delete button, a participant the alert button,
				// anyone else no action.
				if (data.isOwener()) {
					lcSpace.addView(avatar);
					lcSpace.addView(ivSymbolShuyu);
					lcSpace.addView(btSpaceMark);
					lcAlterOp.addView(ibtDel);
				} else if (data.isParticipant()) {
					lcSpace.addView(avatar);
					lcSpace.addView(ivSymbolShuyu);
					lcSpace.addView(btSpaceMark);
					lcAlterOp.addView(ibtAlert);
				} else {
					lcSpace.addView(avatar);
					lcSpace.addView(ivSymbolShuyu);
					lcSpace.addView(btSpaceMark);
				}

			}

		}
		// Enabled state decides width: enabled takes the normal touch size, disabled wraps its
		// content; in modes other than New and View the enabled state left by the previous call is
		// kept.
		if (btSpaceMark.isEnabled()) {
			LinearLayout.LayoutParams llLP = (LinearLayout.LayoutParams) btSpaceMark
					.getLayoutParams();
			llLP.width = getResources().getDimensionPixelSize(
					R.dimen.ez_touchsize_normal);
			btSpaceMark.requestLayout();
		} else {
			LinearLayout.LayoutParams llLP = (LinearLayout.LayoutParams) btSpaceMark
					.getLayoutParams();
			llLP.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			btSpaceMark.requestLayout();
		}

	}

	@Override
	public void updateContent() {
		// The team is looked up by the space id; if no row is found neither the icon nor the
		// avatar is touched.
		MTeam mTeam = new MTeam();
		Condition c = new Condition();
		c.rawAdd("id", data.getSpaceId());
		Map<String, String> teamInfo = mTeam.find(c);
		if (teamInfo != null) {
			spaceMark.setSpaceMarkUrl(teamInfo.get("icon"));
			// The owner's avatar is only fetched while the avatar view is visible, which saves the
			// user query when the avatar is hidden.
			if (avatar.getVisibility() == View.VISIBLE) {
				MUser mUser = new MUser();
				Condition c1 = new Condition();
				c1.rawAdd("user_id", data.getOwnerId());
				Map<String, String> userInfo = mUser.find(c1);
				if (userInfo != null) {
					// The same default image is used while loading and on failure, so a missing or
					// broken URL still shows a placeholder.
					avatar.setDefaultImageResId(R.drawable.icon_avatar_default);
					avatar.setErrorImageResId(R.drawable.icon_avatar_default);
					avatar.setImageUrl(userInfo.get("avatar"), ImageCacheManager.getInstance()
                            .getImageLoader());
				}
			}
		}
	}

	/**
	 * Each setter writes to a view found in init; calling it before init throws a
	 * NullPointerException.
	 */
	public void setCloseAction(OnClickListener listener) {
		ibtClose.setOnClickListener(listener);
	}
	
	public void setSpaceClickAction(OnClickListener listener) {
		btSpaceMark.setOnClickListener(listener);
	}
	
	public void setPublicStatusClickAction(OnClickListener listener) {
		tbtPublicStatus.setOnClickListener(listener);
	}

	public void setDelAction(OnClickListener listener) {
		ibtDel.setOnClickListener(listener);
	}

	public void setQuitAction(OnClickListener listener) {
		ibtQuit.setOnClickListener(listener);
	}

	public void setAlertAction(OnClickListener listener) {
		ibtAlert.setOnClickListener(listener);
	}

}
