/*
 * Activity screen where the user types a tag name and saves it as a new tag for a team. onCreate
 * works out the team id and builds an MTag bound to that team. initUI then wires the footer and
 * header buttons to one shared listener. Finish goes through saveTag, which trims the input,
 * rejects an empty name and closes the screen only when add() reports success. Back, cancel and
 * the hardware Back key all leave through aniFinish, which uses the same slide-out animation.
 */
package net.renretix.fdtodolist.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTag;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.common.MyInputLengthFilter;
import net.renretix.fdtodolist.widget.CWButtonBar;

/**
 * 用于标签的编辑与增加修改
 */
public class AcTagEdit extends SwipeBackActivity {
	public static final int OpenMode_New = 2;
	public static final int OpenMode_Eidt = 1;
	// Private instance variables.
	private MTag mTag;
	/**
	 * Trimmed tag name from the last save attempt; onCreate resets it to empty.
	 */
	private String content;
	/**
	 * Team the new tag is saved under; the same value builds mTag and is written into its
	 * "team_id" field.
	 */
	private long teamId;
	private EditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_tag_edit);
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		content = "";
		// The current space id is the default; a "team_id" extra replaces it, read as an int and
		// widened to long.
		teamId = DUserInfo.getInstance().getCurSpaceIdAsLong();
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("team_id")) {
			teamId = b.getInt("team_id");
		}
		mTag = new MTag(teamId);
		// The sync flag is set once here, before saveTag fills in the name, team and user fields.
		mTag.setSync(true);
		initUI();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TagEdit");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TagEdit");
		MobclickAgent.onPause(this);
	}

	private void initUI() {
		CWButtonBar footBar = (CWButtonBar) findViewById(R.id.foot);
		footBar.setTopLine().setButtonLabel(R.string.cancel, R.string.finish).setOnButtonClickListener(onBtClick);

		ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
		ImageButton ibtDel = (ImageButton) findViewById(R.id.del);
		ibtBack.setOnClickListener(onBtClick);
		ibtDel.setOnClickListener(onBtClick);

		etContent = (EditText) findViewById(R.id.ac_tag_et_name);
		// The same 100 is passed both as the filter's limit argument and into the tip string's
		// format placeholder, so the two stay in step only if both are changed together.
		InputFilter[] filters = { new MyInputLengthFilter(this, getString(R.string.tip_tag_max_length,
				100), 100) };
		etContent.setFilters(filters);
		TextView tvTitle = (TextView) findViewById(R.id.title);

		// The screen always opens for a new tag: new-tag title, focus on the input and the delete
		// button hidden.
		tvTitle.setText(R.string.ez_tag_edit_wintitle_new);
		etContent.requestFocus();
		ibtDel.setVisibility(View.GONE);

	}

	private void saveTag() {
		content = etContent.getText().toString().trim();
		// For example, "  work " is saved as "work", while "   " trims to "" and gets the
		// empty-name toast instead.
		if (content.length() > 0) {
			// Name, team and current user id are chained onto the same MTag before add(). A result
			// of 0 or less counts as a failure: the toast suggests the name may already exist, and
			// the screen stays open for editing.
			if ((mTag.setData("name", content).setData("team_id", teamId).setData("user_id",
					DUserInfo.getInstance().getUserIdAsStr())).add() > 0) {
				Toast.makeText(this, R.string.tip_tag_saved, Toast.LENGTH_SHORT).show();
				aniFinish();
			} else {
				Toast.makeText(this, getString(R.string.tip_tag_save_probaly_exist, content), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, R.string.tip_tag_content_empty, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * One listener serves the footer and header buttons. The del button has no case and falls to
	 * default, which does nothing.
	 */
	private View.OnClickListener onBtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back: {
				aniFinish();
				break;
			}
			case R.id.bt_positive: {
				saveTag();
				break;
			}
			case R.id.bt_negative: {
				aniFinish();
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event (repeat count 0) is handled here, and true stops the default
		// back handling. Events from a held key fall through to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			aniFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void aniFinish() {
		// finish() runs first; the override then swaps the default exit animation for
		// stay/right_out.
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
}
