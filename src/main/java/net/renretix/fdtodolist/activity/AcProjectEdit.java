/*
 * A screen for creating a new project or editing an existing one's name and archive state.
 * onCreate picks the mode from the intent extras: a "uid" extra means edit, and an optional
 * "team_id" extra overrides the current space. It then binds an MProject model to that team, and
 * initUI lays out the controls for that mode. The finish button and the keyboard's Done action
 * both lead to save, which inserts or updates through the model. Deletion goes through a
 * confirmation dialog whose callback removes the project, and every way of leaving the screen ends
 * in aniFinish.
 */
package net.renretix.fdtodolist.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.data.DbBatchOperator;
import cn.fenvefen.xsqlite.model.MProject;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.common.MyInputLengthFilter;
import net.renretix.fdtodolist.common.fg.FgDialogSimple;
import net.renretix.fdtodolist.widget.CWButtonBar;

/**
 * 用于新建和编辑项目
 */
public class AcProjectEdit extends SwipeBackActivity implements FgDialogSimple.FgDialogSimpleListener {
    /**
     * openMode is compared against these constants. Edit mode is chosen only when the launching
     * intent carries a "uid" extra.
     */
    public static final int OpenMode_New = 2;
    public static final int OpenMode_Eidt = 1;

    /**
     * The footer bar buttons and the header image buttons share this listener. The text is read
     * and trimmed on every click, even for clicks that only cancel or delete, so save always gets
     * trimmed text.
     */
    private View.OnClickListener onBtClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String newContent = etContent.getText().toString();
            newContent = newContent.trim();
            switch (v.getId()) {
            case R.id.bt_positive:
                save(newContent, openMode);
                break;
            case R.id.del:
                FragmentManager fm = getSupportFragmentManager();
                // This only shows the confirmation dialog. The deletion itself runs later in
                // onNegtiveClick, because onPositiveClick does nothing.
                FgDialogSimple.newInstance(0, getString(R.string.label_project_del_wintitle), getString(R.string.tip_project_del_wincontent), getString(R.string.cancel), getString(R.string.delete)).show(fm, "");
                break;
            case R.id.bt_negative:
            case R.id.back:
                aniFinish();
                break;
            }
        }
    };

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String newContent = etContent.getText().toString();
                newContent = newContent.trim();
                // Unlike the finish button, an empty name entered here is ignored silently instead
                // of being answered with a toast.
                if (!TextUtils.isEmpty(newContent)) {
                    save(newContent, openMode);
                }
            }
            // Returning false leaves the action unconsumed, so the default IME handling still runs
            // after the save.
            return false;
        }
    };

    private int openMode;
    private Context mContext;
    /**
     * uid names the project being edited and stays empty for a new one. content holds the name
     * loaded from the database, so save can tell whether the user changed it.
     */
    private String uid, content, teamId;
    private EditText etContent;
    private CheckBox cbArchive;
    /**
     * A loaded status of 0 shows the archive box unchecked. Any other value shows it checked.
     */
    private int projectStatus;
    private MProject mProject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_ac_project_edit);
        SwipeBackLayout swipeBackLayout = getSwipeBackLayout();
        swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT); //设置左面滑动可以滑动关闭

        mContext = this;
        openMode = OpenMode_New;
        uid = "";
        content = "";
        // The current space is the default team. A "team_id" extra replaces it.
        teamId = DUserInfo.getInstance().getCurSpaceId();
        Intent i = getIntent();
        Bundle b = i.getExtras();

        if (b != null) {
            if (b.containsKey("uid")) {
                this.openMode = OpenMode_Eidt;
                uid = b.getString("uid");
            }
            if (b.containsKey("team_id")) {
                teamId = b.getString("team_id");
            }
        }
        // 更新teamid
        mProject = new MProject(Long.parseLong(this.teamId));
        mProject.setSync(true);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ProjectEdit"); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ProjectEdit");
        MobclickAgent.onPause(this);
    }

    private void initUI() {
        CWButtonBar footBar = (CWButtonBar) findViewById(R.id.foot);
        footBar.setTopLine().setButtonLabel(R.string.cancel, R.string.finish).setOnButtonClickListener(onBtClick);

        ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
        ImageButton ibtDel = (ImageButton) findViewById(R.id.del);
        cbArchive = (CheckBox) findViewById(R.id.ac_project_cb_archive);

        ibtBack.setOnClickListener(onBtClick);
        ibtDel.setOnClickListener(onBtClick);

        etContent = (EditText) findViewById(R.id.ac_project_et_content);
        // This caps the name at 100 characters, and the filter is given the tip text that reports
        // the limit.
        InputFilter lengthFilter = new MyInputLengthFilter(this, getString(R.string.tip_project_max_length, 100), 100);
        etContent.setFilters(new InputFilter[] { lengthFilter });

        TextView tvTitle = (TextView) findViewById(R.id.title);
        // In new mode there is nothing stored yet, so delete, archive and the tip are hidden. Edit
        // mode loads the project first so content and projectStatus are filled before the text box
        // and checkbox are set.
        if (this.openMode == OpenMode_New) {
            tvTitle.setText(R.string.ez_project_edit_wintitle_new);
            etContent.requestFocus();
            ibtDel.setVisibility(View.GONE);
            cbArchive.setVisibility(View.GONE);
            TextView tvTip = (TextView) findViewById(R.id.ac_project_tv_tip);
            tvTip.setVisibility(View.GONE);
        } else {
            this.initProjectAttr(this.uid);
            tvTitle.setText(R.string.ez_project_edit_wintitle_modify);
            // Giving focus to the title in edit mode keeps the text box from taking focus as soon
            // as the screen opens.
            tvTitle.setFocusable(true);
            tvTitle.setFocusableInTouchMode(true);
            tvTitle.requestFocus();
            etContent.setText(content);
            if (this.projectStatus == 0) {
                cbArchive.setChecked(false);
            } else {
                cbArchive.setChecked(true);
            }
        }

    }

    /**
     * This looks the project up by uid. If no row is found, content stays "" and projectStatus
     * stays 0, so the screen shows an empty name and an unchecked box. A found row's status must
     * parse as an int.
     */
    private void initProjectAttr(String projectUid) {
        Condition c = new Condition().rawAdd("uid", projectUid);
        Map<String, String> rs = mProject.find(c);
        if (rs != null) {
            this.projectStatus = Integer.parseInt(rs.get("status"));
            this.content = rs.get("name");
        }
    }

    /**
     * The content parameter shadows the field. this.content is the stored name, and the parameter
     * is the user's new text.
     */
    private void save(String content, int openMode) {
        if (openMode == OpenMode_New) { // 新建
            if (content.length() > 0) {
                // Duplicate check: a project with the same name in the same team blocks creation.
                // For example, adding "Home" to a team that already has "Home" shows the exists
                // tip and returns without an insert.
                Condition cCheck = new Condition();
                cCheck.rawAdd("name", content);
                cCheck.rawAdd("team_id", teamId);
                Map<String, String> rs1 = this.mProject.find(cCheck);
                if (rs1 != null) {
                    Toast.makeText(this, getString(R.string.tip_project_exist, content), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A new project starts with status 0 (not archived) and a fixed privacy value. A
                // result above 0 counts as success.
                long rs = mProject.setData("name", content).setData("team_id", teamId).setData("privacy", 6728).setData("status", 0).add();
                if (rs > 0) {
                    Toast.makeText(this, R.string.tip_project_add_success, Toast.LENGTH_SHORT).show();
                    aniFinish();
                }
                else {
                    Toast.makeText(this, R.string.tip_project_add_error, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(this, R.string.tip_project_add_empty_please_input, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Example: the stored name is "Work" with status 0. If the user keeps "Work" and ticks
            // archive, newStatus is 1 and differs, so the update writes both name and status. If
            // neither changed, the screen closes without writing.
            boolean isUpdate = false;
            if (content.length() > 0) {
                if (!content.equals(this.content)) {
                    isUpdate = true;
                }
                int newStatus = 0;
                if (cbArchive.isChecked()) {
                    newStatus = 1;
                }
                if (this.projectStatus != newStatus) {
                    isUpdate = true;
                }
                if (isUpdate) {
                    Condition c = new Condition().rawAdd("uid", uid);

                    long rs = mProject.setData("name", content).setData("status", newStatus).update(c);
                    if (rs > 0) {
                        Toast.makeText(this, R.string.tip_project_edit_success, Toast.LENGTH_SHORT).show();
                        aniFinish();
                    }
                    else {
                        Toast.makeText(this, R.string.tip_project_edit_error, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    aniFinish();
                }
            }
            else {
                Toast.makeText(this, R.string.tip_project_add_empty_please_input, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onPositiveClick(int id) {

    }

    @Override
    public void onNegtiveClick(int id) {
        // 执行删除项目
        DbBatchOperator dbBatchOperator = new DbBatchOperator() {
            @Override
            public void receOperateResult(boolean result, int operateId) {
                try {
                    if (result) {
                        aniFinish();
                    }
                    else {
                        Toast.makeText(mContext, R.string.tip_project_del_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }
        };
        // The call passes the team id parsed to a long, the project uid and a true flag.
        dbBatchOperator.delProject(Long.parseLong(teamId), uid, true);
    }

    /**
     * 添加回退监听动画
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Only the first back press is handled, so holding the key does not call aniFinish again
        // and again. Returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            aniFinish();
            res = true;
        }
        else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    private void aniFinish() {
        // overridePendingTransition comes after finish so the exit animation applies to this
        // closing screen.
        finish();
        this.overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
