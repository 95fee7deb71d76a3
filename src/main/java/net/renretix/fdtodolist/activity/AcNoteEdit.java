/*
 * Screen for writing a new note or editing an existing one, closed by a swipe from the left edge.
 * initParams reads the intent to choose new or edit mode, and initUI sets up the views for that
 * mode. onResume calls updateData, whose lookup result comes back through the overridden
 * receFindResult into updateUI. The back button, back key, footer buttons and swipe-to-close all
 * take the trimmed text and route it into saveNote, delNote or aniFinish. A local down-sync
 * broadcast reloads the note unless the user has typed changes.
 */
package net.renretix.fdtodolist.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MNote;
import cn.fenvefen.xsqlite.util.MySquence;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.common.MyInputLengthFilter;
import net.renretix.fdtodolist.common.fg.FgDialogSimple;
import net.renretix.fdtodolist.service.CoreService;
import net.renretix.fdtodolist.widget.CWButtonBar;

public class AcNoteEdit extends SwipeBackActivity implements FgDialogSimple.FgDialogSimpleListener {

  /**
   * Data model bound to the current team; its find results arrive through the anonymous override
   * created in onCreate.
   */
  private MNote mNote;
  private EditText tvNote;

  private ImageButton ibtToTask;

  private LocalBroadcastManager mLocalBroadcastManager;
  private Context mContext;

  private final static int OpenMode_Eidt = 1;
  private final static int OpenMode_New = 2;
  private int openMode;
  /**
   * Row loaded for the edited note. Null means not loaded yet, which is what makes onResume load
   * it.
   */
  private Map<String, String> noteData;
  /**
   * Text the field started with: the shared text in new mode, or the stored name in edit mode.
   * saveNote and the receiver compare against it to detect user edits.
   */
  private String note;

  private String noteId;
  /**
   * Defaults to the current space but may be replaced by the intent's team_id extra; new notes are
   * saved under it.
   */
  private long teamId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.ez_ac_note_edit);

    getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    getSwipeBackLayout().addSwipeListener(swipeListener);

    mContext = this;

    // Without a prepared core service the screen cannot work, so it hands off to Main and closes;
    // no receiver is registered on this path.
    if (!CoreService.isPrepared()) {
      Intent intentMain = new Intent();
      intentMain.setClass(mContext, Main.class);
      startActivity(intentMain);
      finish();
    } else {
      teamId = DUserInfo.getInstance().getCurSpaceIdAsLong();
      // The anonymous subclass captures the lookup result: the map, possibly null, becomes
      // noteData, and updateUI then either fills the field or closes the screen.
      mNote = new MNote(teamId) {
        @Override
        public void receFindResult(Map<String, String> rsMap, int searchID) {
          super.receFindResult(rsMap, searchID);
          noteData = rsMap;
          updateUI();
        }
      };
      mNote.setSync(true);

      initParams();
      initUI();

      // register broadcast
      IntentFilter filter = new IntentFilter();
      filter.addAction("net.renretix.fdtodolist.down_sync_new_data");
      mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
      mLocalBroadcastManager.registerReceiver(receiver, filter);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {

    super.onNewIntent(intent);

    // Replacing the stored intent lets initParams, which calls getIntent, see the new request;
    // initParams also clears noteData so the following onResume reloads in edit mode.
    this.setIntent(intent);

    Log.d("ICYY", "on note new intent");
    initParams();
    initUI();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // In edit mode the note is loaded from the database once per intent; later resumes keep
    // whatever the field holds.
    if (noteData == null) {
      updateData();
    }

    MobclickAgent.onPageStart("NoteEdit");
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();

    MobclickAgent.onPageEnd("NoteEdit");
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The broadcast manager is never set on the early-exit path in onCreate, so the unregister
    // call is wrapped.
    try {
      mLocalBroadcastManager.unregisterReceiver(receiver);
    } catch (Exception e) {
    }
  }

  /**
   * Rebuilds mode and note state from the current intent, starting from new-mode defaults.
   * Non-empty shared text from ACTION_SEND wins, and the extras are then ignored; otherwise a uid
   * extra switches to edit mode.
   */
  private void initParams() {
    teamId = DUserInfo.getInstance().getCurSpaceIdAsLong();
    // default
    openMode = OpenMode_New;
    noteId = "";
    note = "";
    noteData = null;

    boolean hasSendContent = false;

    String action = null;
    Intent intent = getIntent();
    try {
      action = intent.getAction();
    } catch (Exception e) {
    }

    // From mail, other app etc.
    if (Intent.ACTION_SEND.equals(action)) {
      String sendContent = null;
      try {
        // When the text extra is absent, getStringExtra gives null and trim throws; the catch
        // treats this as no content.
        sendContent = intent.getStringExtra(Intent.EXTRA_TEXT).trim();
        // remove newline end
        while (sendContent.endsWith("\n")) {
          sendContent = sendContent.substring(0, sendContent.length() - 1);
        }
      } catch (Exception e) {
        sendContent = null;
      }

      if (!TextUtils.isEmpty(sendContent)) {
        hasSendContent = true;
        openMode = OpenMode_New;
        note = sendContent;
      }
    }

    if (!hasSendContent) {
      Bundle b = getIntent().getExtras();
      if (b != null) {
        if (b.containsKey("uid")) {
          openMode = OpenMode_Eidt;
          noteId = b.getString("uid");
        }
        if (b.containsKey("team_id")) {
          teamId = b.getInt("team_id");
        }
      }
    }
  }

  private void initUI() {

    CWButtonBar footBar = (CWButtonBar) findViewById(R.id.foot);
    footBar.setTopLine().setButtonLabel(R.string.cancel, R.string.finish)
        .setOnButtonClickListener(onBtClick);

    ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
    ibtToTask = (ImageButton) findViewById(R.id.note_totask);
    ibtToTask.setVisibility(View.GONE);

    ImageButton ibtDel = (ImageButton) findViewById(R.id.note_del);

    ibtBack.setOnClickListener(onBtClick);
    ibtDel.setOnClickListener(onBtClick);

    TextView tvTitle = (TextView) findViewById(R.id.title);
    tvNote = (EditText) findViewById(R.id.note_content);
    tvNote.addTextChangedListener(onNoteChange);

    // set input length
    InputFilter lengthFilter = new MyInputLengthFilter(this, this.getString(
        R.string.tip_note_max_length, 1000), 1000);
    // Caps the note at 1000 characters; the filter is given the tip text built with that same
    // limit.
    tvNote.setFilters(new InputFilter[] {lengthFilter});

    // New mode hides delete and focuses the field. Edit mode moves focus to the title instead, and
    // the text arrives later through updateUI.
    if (openMode == OpenMode_New) {
      tvTitle.setText(R.string.ez_note_edit_wintitle_new);
      tvNote.requestFocus();
      ibtDel.setVisibility(View.GONE);

      if (!TextUtils.isEmpty(note)) {
        tvNote.setText(note);
        tvNote.setSelection(tvNote.getText().toString().length());
      }
    } else {
      tvTitle.setText(R.string.ez_note_edit_wintitle_modify);
      tvTitle.setFocusable(true);
      tvTitle.setFocusableInTouchMode(true);
      tvTitle.requestFocus();
    }
  }

  /**
   * Acts only in edit mode. A missing uid closes the screen with a please-sync message; otherwise
   * the model is asked for the row with that uid.
   */
  private void updateData() {

    if (openMode == OpenMode_Eidt) {

      if (!TextUtils.isEmpty(noteId)) {
        Condition c = new Condition();
        c.rawAdd("uid", noteId);
        mNote.find(c, true);
      } else {
        Toast.makeText(mContext, R.string.error_data_missing_please_sync, Toast.LENGTH_SHORT)
            .show();
        aniFinish();
      }
    }
  }

  /**
   * A null result means the note no longer exists, so the user is told to sync and the screen
   * closes. Otherwise the name becomes both the field text and the baseline, with the cursor
   * placed at the end.
   */
  private void updateUI() {
    if (noteData == null) {
      Toast.makeText(mContext, R.string.error_data_deleted_please_sync, Toast.LENGTH_LONG).show();
      aniFinish();
    } else {
      note = noteData.get("name");
      tvNote.setText(note);
      tvNote.setSelection(note.length());
    }
  }

  /**
   * New mode adds a row with the name, a sequence value and the team. Edit mode updates only the
   * name of the noteId row, and skips the write when the text is unchanged. A failed write shows
   * an error and keeps the screen open.
   */
  private void saveNote(String note, int mode) {
    long now = MySquence.getSequence();
    if (mode == OpenMode_New) {
      if (mNote.setData("name", note).setData("sequence", now).setData("team_id", teamId).add() > 0) {
        Toast.makeText(this, R.string.tip_note_save_suceeed, Toast.LENGTH_SHORT).show();
        aniFinish();
      } else {
        Toast.makeText(this, R.string.tip_note_save_error, Toast.LENGTH_SHORT).show();
      }
    } else {
      // Here note is the parameter and this.note is the baseline: if "buy milk" was loaded and the
      // field still says "buy milk", the screen just closes.
      if (!note.equals(this.note)) {
        Condition c = new Condition();
        c.rawAdd("uid", noteId);
        if (mNote.setData("name", note).update(c) > 0) {
          Toast.makeText(this, R.string.tip_note_edit_saved, Toast.LENGTH_SHORT).show();
          aniFinish();
        } else {
          Toast.makeText(this, R.string.tip_note_edit_save_error, Toast.LENGTH_SHORT).show();
        }
      } else {
        aniFinish();
      }
    }
  }

  /**
   * The dialog uses id 0; the deletion itself happens in onNegtiveClick when the dialog reports
   * back.
   */
  private void showDelNoteDialog() {
    FragmentManager fm = getSupportFragmentManager();
    FgDialogSimple.newInstance(0, getString(R.string.label_note_del_dtitle),
        getString(R.string.label_note_del_dcontent), getString(R.string.cancel),
        getString(R.string.delete)).show(fm, "");
  }

  private void delNote() {
    Condition c = new Condition();
    c.rawAdd("uid", noteId);

    if (mNote.delete(c) > 0) {
      Toast.makeText(this, R.string.tip_note_del_suceed, Toast.LENGTH_SHORT).show();
      aniFinish();
    } else {
      Toast.makeText(this, R.string.tip_note_del_error, Toast.LENGTH_SHORT).show();
    }
  }

  private void toTask() {
    Toast.makeText(this, "转换为任务", Toast.LENGTH_SHORT).show();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key saves non-empty text and otherwise just closes, so unlike the finish button it
    // never deletes. Example: a field holding only spaces trims to length 0 and closes without
    // writing.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

      String newNote = tvNote.getText().toString();
      newNote = newNote.trim();
      if (newNote.length() > 0) {
        saveNote(newNote, openMode);
      } else {
        aniFinish();
      }
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  /**
   * 动画返回
   */
  private void aniFinish() {
    finish();
    overridePendingTransition(R.anim.stay, R.anim.bottom_out);
  }

  // ----------------
  private View.OnClickListener onBtClick = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      String newNote = tvNote.getText().toString();
      newNote = newNote.trim();

      switch (v.getId()) {
        case R.id.back:
          if (newNote.length() > 0) {
            saveNote(newNote, openMode);
          } else {
            aniFinish();
          }
          break;
        // for new note
        case R.id.bt_negative:
          aniFinish();
          break;
        case R.id.bt_positive:
          // Eidt
          if (openMode == OpenMode_Eidt) {
            // In edit mode, clearing the text and pressing finish deletes the note instead of
            // saving an empty one.
            if (newNote.length() == 0) {
              delNote();
            } else if (newNote.length() > 0) {
              saveNote(newNote, openMode);
            }
          } else {
            if (newNote.length() > 0) {
              saveNote(newNote, openMode);
            } else {
              aniFinish();
            }
          }

          break;
        case R.id.note_del:
          showDelNoteDialog();
          break;
        case R.id.note_totask:
          toTask();
          aniFinish();
          break;
      }
    }

  };

  // ---------------

  @Override
  public void onPositiveClick(int dialogId) {}

  /**
   * The deletion is wired to this callback; onPositiveClick does nothing.
   */
  @Override
  public void onNegtiveClick(int dialogId) {
    delNote();
  }

  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Sync brought new data, so the note is re-read unless the field holds unsaved typing.
      if (tvNote.getText().toString().equals(note)) {
        updateData();
      }
    }
  };

  private TextWatcher onNoteChange = new TextWatcher() {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
      tvNote.getText().toString().length();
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

    // Runs just before a swipe closes the screen, so non-empty text is saved the same way as with
    // back; empty text is dropped.
    @Override
    public void onBeforeFinish() {
      String newNote = tvNote.getText().toString();
      newNote = newNote.trim();

      if (newNote.length() > 0) {
        saveNote(newNote, openMode);
      }
    }

  };


}
