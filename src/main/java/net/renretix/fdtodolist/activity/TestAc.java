/*
 * A developer test screen that wires buttons to actions for seeding, inspecting and disturbing the
 * local SQLite data. onCreate builds the parallel teamIds/teamNames arrays from the user's space
 * list, and every generator reads them, so onCreate must run first. Base data (projects, tags,
 * notes, positions) should exist before task generation, because generateTaskDataInTeam picks
 * random projects, tags and positions from rows already stored for each team. checkTask and
 * rateTask then change tasks and checks that already exist. The heavy work runs in AsyncTasks so
 * the UI thread is not blocked.
 */
package net.renretix.fdtodolist.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MAttachedContent;
import cn.fenvefen.xsqlite.model.MAttachedTask;
import cn.fenvefen.xsqlite.model.MAttachedTaskCheck;
import cn.fenvefen.xsqlite.model.MNote;
import cn.fenvefen.xsqlite.model.MPosition;
import cn.fenvefen.xsqlite.model.MProject;
import cn.fenvefen.xsqlite.model.MProjectUserMap;
import cn.fenvefen.xsqlite.model.MSchedule;
import cn.fenvefen.xsqlite.model.MScheduleAlert;
import cn.fenvefen.xsqlite.model.MScheduleCheck;
import cn.fenvefen.xsqlite.model.MScheduleRepeat;
import cn.fenvefen.xsqlite.model.MTag;
import cn.fenvefen.xsqlite.model.MTask;
import cn.fenvefen.xsqlite.model.MTaskTagMap;
import cn.fenvefen.xsqlite.model.MTaskUserMap;
import cn.fenvefen.xsqlite.model.MTeamUserMap;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.BatchData;
import cn.fenvefen.xsqlite.util.MyData;
import cn.fenvefen.xsqlite.util.MySquence;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zaltedor.ggg.R;
import com.zaltedor.ggg.activity.Main;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.account.AcLogAndReg;
import net.renretix.fdtodolist.task.data.DbTaskSave;
import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.util.CheckHelper;
import net.renretix.fdtodolist.util.Repeat;
import net.renretix.fdtodolist.widget.BackupV5;

/**
 * Activity with swipe-back support; most of its behaviour sits in the click listeners and the
 * private generator methods below.
 */
public class TestAc extends SwipeBackActivity {

    /**
     * Holds this activity so anonymous listeners can build Intents and helpers without qualifying
     * the outer instance.
     */
    private Context       mContext;
    /**
     * Volley queue created in onCreate and stopped in onDestroy.
     */
    private RequestQueue  mQueue;

    /**
     * Index 0 always holds the private space id and the other slots hold the remaining spaces;
     * generators treat index 0 as the non-public team.
     */
    private String[]      teamIds;
    /**
     * Display names matching teamIds position for position; the private space is labelled "G0" and
     * the names are used as prefixes in generated row names.
     */
    private String[]      teamNames;
    /**
     * One shared listener for all test buttons, which dispatches on the clicked view's id so each
     * button maps to one case.
     */
    private View.OnClickListener  onTestBtClick         = new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                int itemId = v.getId();

                                                                switch (itemId) {
                                                                case R.id.bt_login: {
                                                                    Intent intentLogin = new Intent();
                                                                    intentLogin.setClass(mContext, AcLogAndReg.class);
                                                                    startActivity(intentLogin);
                                                                }
                                                                    break;
                                                                case R.id.bt_token_expire: {
                                                                    // Replaces the stored token with a fixed value so
                                                                    // the next authenticated request meets a token the
                                                                    // server does not hold.
                                                                    DUserInfo.getInstance().set(DUserInfo.TOKEN, "123");
                                                                    break;
                                                                }
                                                                case R.id.bt_pw_changed: {
                                                                    // Empties the stored password so the code paths that
                                                                    // handle a changed password can be exercised.
                                                                    DUserInfo.getInstance().set(DUserInfo.PASSWORD, "");
                                                                    break;
                                                                }
                                                                case R.id.bt_copy_db: {
                                                                    // Hands the database copy to BackupV5, which runs on
                                                                    // the UI thread inside this click.
                                                                    BackupV5 backup = new BackupV5(mContext);
                                                                    backup.doBackup();
                                                                    break;
                                                                }
                                                                case R.id.bt_generate_base_data:
                                                                    // Passing true makes generateBaseData re-invoke
                                                                    // itself with false on a background thread.
                                                                    generateBaseData(true);
                                                                    break;
                                                                case R.id.bt_generate_task_data:
                                                                    generateTaskData(0);
                                                                    break;
                                                                case R.id.bt_generate_task_check:
                                                                    checkTask();
                                                                    break;
                                                                case R.id.bt_generate_task_rate:
                                                                    rateTask();
                                                                    break;
                                                                case R.id.bt_list_index: {
                                                                    // Reads every index entry from SQLite's catalog
                                                                    // table; each row becomes a map keyed by column name
                                                                    // such as "name" and "sql".
                                                                    Cursor indexCor = GroupDB
                                                                            .getInstance()
                                                                            .rawQuery(
                                                                                    "SELECT * FROM sqlite_master WHERE type = 'index'",
                                                                                    null);
                                                                    ArrayList<Map<String, String>> indexArr = BatchData
                                                                            .fromCursorToList(indexCor);
                                                                    for (int i = 0; i < indexArr.size(); i++) {
                                                                        Map<String, String> item = indexArr.get(i);
                                                                        String sql = item.get("sql");
                                                                        String name = item.get("name");
                                                                        // SQLite stores a null sql for the automatic indexes
                                                                        // it creates for UNIQUE and PRIMARY KEY constraints,
                                                                        // so only explicitly created indexes are logged.
                                                                        if (!TextUtils.isEmpty(sql)) {
                                                                            Log.d("ICY", "the index is" + ":" + name);
                                                                        }
                                                                    }

                                                                    break;
                                                                }
                                                                case R.id.bt_list_clear_index:
                                                                    // Same catalog query as the listing case, but
                                                                    // matching indexes are dropped.
                                                                    Cursor indexCor = GroupDB
                                                                            .getInstance()
                                                                            .rawQuery(
                                                                                    "SELECT * FROM sqlite_master WHERE type = 'index'",
                                                                                    null);
                                                                    ArrayList<Map<String, String>> indexArr = BatchData
                                                                            .fromCursorToList(indexCor);
                                                                    for (int i = 0; i < indexArr.size(); i++) {
                                                                        Map<String, String> item = indexArr.get(i);
                                                                        String sql = item.get("sql");
                                                                        String name = item.get("name");
                                                                        // The sql check limits DROP INDEX to explicitly
                                                                        // created indexes; SQLite refuses to drop its
                                                                        // automatic constraint indexes.
                                                                        if (!TextUtils.isEmpty(sql)) {
                                                                            Log.d("ICY", "drop index" + ":" + name);
                                                                            GroupDB.getInstance().execSQL("DROP INDEX " + name);
                                                                        }
                                                                    }
                                                                    break;
                                                                case R.id.bt_generat_exception: {
                                                                    // deliberately throws a NullPointerException
                                                                    String s = null;
                                                                    s.equals("any string");
                                                                    break;
                                                                }

                                                                case R.id.bt_show_crash: {
                                                                    Intent i = new Intent();
                                                                    i.setClass(mContext, TestShowCrash.class);
                                                                    startActivity(i);
                                                                    break;
                                                                }
                                                                case R.id.bt_share: {
                                                                    // Sends a plain-text share Intent with no extras
                                                                    // through the system chooser, with a null chooser
                                                                    // title.
                                                                    Intent intentShare = new Intent(Intent.ACTION_SEND);
                                                                    intentShare.setType("text/plain");
                                                                    startActivity(Intent.createChooser(intentShare, null));
                                                                }
                                                                    break;
                                                                // After starting TestShareQQ, control falls into
                                                                // default, which only breaks.
                                                                case R.id.bt_share_qq: {
                                                                    Intent intentShareQQ = new Intent();
                                                                    intentShareQQ.setClass(mContext, TestShareQQ.class);
                                                                    startActivity(intentShareQQ);
                                                                }
                                                                default:
                                                                    break;
                                                                }
                                                            }

                                                        };

    /**
     * Listener for the button with id bt; its body is empty, so a click has no effect.
     */
    private View.OnClickListener  onSync                = new View.OnClickListener() {

                                                            @Override
                                                            public void onClick(View v) {
                                                            }
                                                        };

    /**
     * Listener for bt2; also has an empty body.
     */
    private View.OnClickListener  onBt2Click            = new View.OnClickListener() {

                                                            @Override
                                                            public void onClick(View v) {
                                                            }
                                                        };

    public static final String          Key_Entropy      = "entropy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below, or findViewById returns null and
        // setOnClickListener throws.
        setContentView(R.layout.testac);
        mContext = this;

        // Builds a Volley queue bound to this context; onDestroy stops it.
        mQueue = Volley.newRequestQueue(this);

        Button btTokenExpire = (Button) findViewById(R.id.bt_token_expire);
        Button btPwChanged = (Button) findViewById(R.id.bt_pw_changed);
        Button btCopyDb = (Button) findViewById(R.id.bt_copy_db);
        Button btGeneratBaseData = (Button) findViewById(R.id.bt_generate_base_data);
        Button btGeneratTaskData = (Button) findViewById(R.id.bt_generate_task_data);
        Button btGeneratTaskCheck = (Button) findViewById(R.id.bt_generate_task_check);
        Button btGeneratTaskRate = (Button) findViewById(R.id.bt_generate_task_rate);
        Button btListIndex = (Button) findViewById(R.id.bt_list_index);
        Button btClearIndex = (Button) findViewById(R.id.bt_list_clear_index);
        Button btGenerateException = (Button) findViewById(R.id.bt_generat_exception);
        Button btShowCrash = (Button) findViewById(R.id.bt_show_crash);
        Button btShare = (Button) findViewById(R.id.bt_share);
        Button btLogin = (Button) findViewById(R.id.bt_login);
        Button btShareQQ = (Button) findViewById(R.id.bt_share_qq);
        btTokenExpire.setOnClickListener(onTestBtClick);
        btPwChanged.setOnClickListener(onTestBtClick);
        btCopyDb.setOnClickListener(onTestBtClick);
        btGeneratBaseData.setOnClickListener(onTestBtClick);
        btGeneratTaskData.setOnClickListener(onTestBtClick);
        btGeneratTaskCheck.setOnClickListener(onTestBtClick);
        btGeneratTaskRate.setOnClickListener(onTestBtClick);
        btListIndex.setOnClickListener(onTestBtClick);
        btClearIndex.setOnClickListener(onTestBtClick);
        btGenerateException.setOnClickListener(onTestBtClick);
        btShowCrash.setOnClickListener(onTestBtClick);
        btShare.setOnClickListener(onTestBtClick);
        btLogin.setOnClickListener(onTestBtClick);
        btShareQQ.setOnClickListener(onTestBtClick);

        // bt and bt2 get their own listeners rather than the shared dispatcher.
        Button bt = (Button) findViewById(R.id.bt);
        bt.setOnClickListener(onSync);
        Button bt2 = (Button) findViewById(R.id.bt2);
        bt2.setOnClickListener(onBt2Click);

        // Arrays are sized to the full space list, which assumes the private space appears in the
        // list exactly once, so the other spaces fill slots 1 to size-1.
        teamIds = new String[DUserInfo.getInstance().getSpaceList().size()];
        teamNames = new String[DUserInfo.getInstance().getSpaceList().size()];
        String privateSpaceId = DUserInfo.getInstance().getPrivateSpaceId();
        // Slot 0 is filled first so the private space keeps a fixed position whatever order the
        // list has.
        teamIds[0] = privateSpaceId;
        teamNames[0] = "G0";
        int index = 1;
        // Example: list [A, P, B] with private id P gives teamIds [P, A, B] and teamNames ["G0",
        // nameA, nameB], because P is skipped and index advances only for the others.
        for (int i = 0; i < DUserInfo.getInstance().getSpaceList().size(); i++) {
            String tid = DUserInfo.getInstance().getSpaceList().get(i).get("id");
            // Each space map must carry an "id"; a missing id makes equals throw on null.
            if (!tid.equals(privateSpaceId)) {
                String tname = DUserInfo.getInstance().getSpaceList().get(i).get("name");
                teamIds[index] = tid;
                teamNames[index] = tname;
                index++;
            }
        }

        Button btNewMain = (Button) findViewById(R.id.bt_new_main);
        // Opens the main activity directly, leaving this screen on the back stack.
        btNewMain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentShare = new Intent();
                intentShare.setClass(mContext, Main.class);
                startActivity(intentShare);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ICY", "ac paused---------------");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("ICY", "ac stoped---------------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so none outlive this activity.
        mQueue.stop();
        Log.d("ICY", "ac destroyed---------------");
    }

    /**
     * Seeds non-task data for every team: 5 projects, 5 tags, 100 notes and 5 positions each,
     * written one add() at a time without a shared transaction.
     */
    private void generateBaseData(boolean isAsync) {
        if (isAsync) {
            // The async branch reuses the method body by calling itself with false from
            // doInBackground, so the inserts run off the UI thread.
            AsyncTask<Integer, Integer, Object> asyncTask = new AsyncTask<Integer, Integer, Object>() {

                @Override
                protected Object doInBackground(Integer... params) {
                    generateBaseData(false);
                    return null;
                }

            };
            asyncTask.execute(new Integer[] {
                0
            });

        } else {

            String userName = DUserInfo.getInstance().getAsStr(DUserInfo.NICKNAME);

            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < teamIds.length; j++) {
                    // r is 1 to 10; values 8, 9 and 10 give status 1, so about 30% of projects get
                    // status 1 and the rest 0.
                    int r = (int) (Math.random() * 10 + 1);
                    int p_status = 0;
                    if (r > 7) {
                        p_status = 1;
                    }

                    // Each model is constructed with the team id and also stores team_id as data,
                    // so rows land in the team that later queries filter on.
                    MProject mProject = new MProject(teamIds[j]);
                    mProject.setData("name", teamNames[j] + "_" + userName + "_Pj_" + i)
                            .setData("team_id", teamIds[j]).setData("privacy", 6728)
                            .setData("status", p_status)
                            .add();
                }
            }

            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < teamIds.length; j++) {
                    MTag mTag = new MTag(teamIds[j]);
                    mTag.setData("name", teamNames[j] + "_" + userName + "_T_" + i)
                            .setData("team_id", teamIds[j]).add();
                }
            }

            for (int i = 0; i < 100; i++) {
                for (int j = 0; j < teamIds.length; j++) {
                    MNote mNote = new MNote(teamIds[j]);
                    // Each note takes a fresh value from MySquence.getSequence() so notes get
                    // distinct ordering values.
                    mNote.setData("name", teamNames[j] + "_" + userName + "_note note note_" + i).setData("sequence",
                            MySquence.getSequence()).add();
                }
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < teamIds.length; j++) {
                    // All positions share the same fixed latitude/longitude strings and type
                    // codes; only the name varies per team and index.
                    MPosition mPosition = new MPosition(teamIds[j]);
                    mPosition.setData("map_type", 1).setData("coor_type", 3)
                            .setData("team_id", teamIds[j])
                            .setData("name", teamNames[j] + "_" + userName + "_Po_" + i).setData("latitude", "40.0674")
                            .setData("longitude", "116.327").add();
                }
            }
        }
    }

    /**
     * Runs generateTaskDataInTeam for every team on a background thread; the startIndex argument
     * is not read in this body.
     */
    private void generateTaskData(int startIndex) {
        AsyncTask<Integer, Integer, Object> asyncTask = new AsyncTask<Integer, Integer, Object>() {

            @Override
            protected Object doInBackground(Integer... params) {
                String userName = DUserInfo.getInstance().getAsStr(DUserInfo.NICKNAME);
                String userId = DUserInfo.getInstance().getUserIdAsStr();
                // The private space (slot 0) is generated with isPublic false, so it gets no
                // members or weights; every later slot is public.
                generateTaskDataInTeam(teamIds[0], teamNames[0], userId, userName, false);
                for (int i = 1; i < teamIds.length; i++) {
                    generateTaskDataInTeam(teamIds[i], teamNames[i], userId, userName, true);
                }

                return null;
            }

        };
        asyncTask.execute(new Integer[] {
            0
        });
    }

    /**
     * Creates 100 random tasks with schedules and dependent rows in one team, reading the team's
     * existing projects, tags, positions and, for public teams, members as material. Dependent
     * rows are written through DbTaskSave using the raw database inside one transaction.
     */
    private void generateTaskDataInTeam(String teamId, String teamName, String curUserId, String curUserName, boolean isPublic) {
        // Alert offsets in seconds for timed events; -1 appears twice, doubling its chance of
        // being drawn, and the 10-day entry is replaced below by an absolute time.
        long[] allDayFalseAlertTime = { -1, -1, 0, 5 * 60, 10 * 60, 15 * 60, 30 * 60, 1 * 60 * 60, 10 * 24 * 60 * 60 };
        // Alert offsets in seconds for all-day events, in whole days; the final 10-day entry is
        // replaced the same way.
        long[] allDayTrueAlertTime = { -1, -1, 0, 1 * 24 * 60 * 60, 2 * 24 * 60 * 60, 3 * 24 * 60 * 60, 10 * 24 * 60 * 60 };

        // Stays null for the private space; only the public branch fills it.
        ArrayList<Map<String, String>> memberList = null;
        ArrayList<Map<String, String>> projectList;
        ArrayList<Map<String, String>> tagList;
        // Parameterised queries keep teamId out of the SQL text; each cursor is turned into a list
        // of column-name maps.
        Cursor curProject = GroupDB.getInstance().rawQuery("select * from project where team_id=?", new String[] {
            teamId
        });
        projectList = BatchData.fromCursorToList(curProject);

        Cursor curTag = GroupDB.getInstance().rawQuery("select * from tag where team_id=?", new String[] {
            teamId
        });
        tagList = BatchData.fromCursorToList(curTag);

        Cursor curPosition = GroupDB.getInstance().rawQuery("select * from position where team_id=?", new String[] {
            teamId
        });
        ArrayList<Map<String, String>> positionList = BatchData.fromCursorToList(curPosition);

        // Members are loaded only for public teams, since only they get task members.
        if (isPublic) {
            Cursor curMember = GroupDB.getInstance().rawQuery("select * from team_user_map where team_id=?", new String[] {
                teamId
            });
            memberList = BatchData.fromCursorToList(curMember);

            // remove current user
            for (int i = 0; i < memberList.size(); i++) {
                if (memberList.get(i).get("user_id").equals(curUserId)) {
                    memberList.remove(i);
                    break;
                }
            }

        }

        // Truncating to midnight makes both window bounds fall on whole-day boundaries.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 365);
        
        long latestInSec = c.getTimeInMillis() / 1000;

        c.add(Calendar.DAY_OF_MONTH, -730);
        long earliestInSec = c.getTimeInMillis() / 1000;

        // latest is today 00:00 plus 365 days, earliest is that minus 730 days, so timeDiff is
        // minus 730 days in seconds (-63,072,000).
        long timeDiff = earliestInSec - latestInSec;

        // All inserts go through this raw handle so they share the transaction opened below.
        SQLiteDatabase db = GroupDB.getInstance().getRawDb();
        // One transaction covers all 100 tasks, so either every row from this call is committed
        // or, if anything throws, none are.
        db.beginTransaction();
        try {
            for (int i = 0; i < 100; i++) {
                MTask mTask = new MTask(teamId);
                MSchedule mSchedule = new MSchedule(teamId);

                // timeDiff is negative, so start = latest + random*timeDiff lies between earliest
                // and latest; for random 0.5 the start is latest minus 365 days, which is today at
                // midnight. Ends are one hour later.
                long scheduleStartAtInSec = (long) (Math.random() * (timeDiff) + latestInSec);
                long scheduleEndAtInSec = scheduleStartAtInSec + 1 * 60 * 60;
                // Both uids are fetched up front so the schedule map can point at the task and
                // every save call can receive both ids.
                String taskId = mTask.getUID();
                String scheduleId = mSchedule.getUID();
                Map<String, String> repeatInfo = null;

                // build task info
                int spaceType;
                // Private tasks get space type 1 and privacy 6720; public ones get 11 and 6728.
                if (isPublic) {
                    spaceType = 11;
                } else {
                    spaceType = 1;
                }
                int privacy;
                if (spaceType == 1) {
                    privacy = 6720;
                } else {
                    privacy = 6728;
                }
                // Rank is uniform over 1 to 4.
                int taskRank = (int) (Math.random() * 4 + 1);
                // The start second is part of the name, so tasks in one run usually get distinct
                // names.
                String taskName = teamName + "_" + curUserName + "_task_" + scheduleStartAtInSec;
                Map<String, String> taskInfo = new HashMap<String, String>();
                taskInfo.put("uid", taskId);
                taskInfo.put("rank", "" + taskRank);
                taskInfo.put("privacy", "" + privacy);
                taskInfo.put("team_id", teamId);
                taskInfo.put("user_id", curUserId);
                taskInfo.put("name", taskName);
                if (isPublic) {
                    // Public tasks get a weight from 0 to 100 inclusive.
                    int weight = (int) (Math.random() * 101);
                    taskInfo.put("weight", "" + weight);
                }

                // add project to task
                String projectId = null;
                // The index range is stretched by 1.5 so some tasks get no project: with 10
                // projects the index is 1 to 15, values 1 to 10 pick a project and 11 to 15 leave
                // it null. With no projects the index is 1, which fails the check.
                int projectIndex = (int) (Math.random() * (projectList.size() * 1.5) + 1);
                if (projectIndex <= projectList.size()) {
                    projectId = projectList.get(projectIndex - 1).get("uid");
                }

                if (!TextUtils.isEmpty(projectId)) {
                    taskInfo.put("project_id", projectId);
                }

                // add position to task
                String positionId = null;
                // Same 1.5 stretch as for projects, so roughly a third of tasks have no position
                // when positions exist.
                int positionIndex = (int) (Math.random() * (positionList.size() * 1.5) + 1);
                if (positionIndex <= positionList.size()) {
                    positionId = positionList.get(positionIndex - 1).get("uid");
                }
                if (!TextUtils.isEmpty(positionId)) {
                    taskInfo.put("position_id", positionId);
                }

                // add tags
                ArrayList<Map<String, String>> taskTags = null;
                // (int)(random*10+1) is 1 to 10, so tagNum is -4 to 5; half the tasks get tags,
                // between 1 and 5 of them.
                int tagNum = (int) (Math.random() * 10 + 1) - 5;
                if (tagNum > 0) {
                    taskTags = new ArrayList<Map<String, String>>();
                    // A copy is drawn from and shrunk so tags are picked without repeats while
                    // tagList stays whole for the next task.
                    ArrayList<Map<String, String>> tempTagList = new ArrayList<Map<String, String>>();
                    tempTagList.addAll(tagList);
                    for (int tagCountIndex = 0; tagCountIndex < tagNum; tagCountIndex++) {
                        // If the team has fewer tags than tagNum, the extra draws are skipped
                        // rather than indexing an empty list.
                        if (tempTagList.size() > 0) {
                            // tagIndex runs from 1 to size, so tagIndex - 1 is always a valid
                            // position.
                            int tagIndex = (int) (Math.random() * (tempTagList.size()) + 1);
                            Map<String, String> tagItem = new HashMap<String, String>();
                            tagItem.put("name", tempTagList.get(tagIndex - 1).get("name"));
                            taskTags.add(tagItem);
                            tempTagList.remove(tagIndex - 1);
                        }
                    }
                    tempTagList.clear();
                }

                // add members
                ArrayList<Map<String, String>> taskMembers = null;
                if (isPublic) {
                    // Same -4 to 5 range as tags; members are drawn without repeats from a copy of
                    // memberList.
                    int memberNum = (int) (Math.random() * 10 + 1) - 5;
                    if (memberNum > 0) {
                        taskMembers = new ArrayList<Map<String, String>>();
                        ArrayList<Map<String, String>> tempMemberList = new ArrayList<Map<String, String>>();
                        tempMemberList.addAll(memberList);
                        for (int memberCoutIndex = 0; memberCoutIndex < memberNum; memberCoutIndex++) {
                            if (tempMemberList.size() > 0) {
                                int memberIndex = (int) (Math.random() * (tempMemberList.size()) + 1);
                                Map<String, String> memberItem = new HashMap<String, String>();
                                memberItem.put("user_id", tempMemberList.get(memberIndex - 1).get("user_id"));
                                taskMembers.add(memberItem);
                                tempMemberList.remove(memberIndex - 1);
                            }
                        }
                        tempMemberList.clear();
                    }
                }

                // get all day
                int isAllDay = 0;
                // The value is 0 to 9; only 8 and 9 pass, so about 20% of tasks are all-day.
                int isAllDayRandom = (int) (Math.random() * 10);
                if (isAllDayRandom > 7) {
                    isAllDay = 1;
                    // The helpers take milliseconds, so the second values are multiplied by 1000;
                    // their results replace the start and end seconds.
                    scheduleStartAtInSec = MyData.getAllDayEventStartInSec(scheduleStartAtInSec * 1000);
                    scheduleEndAtInSec = MyData.getAllDayEventEndInSec(scheduleEndAtInSec * 1000);
                }

                // build schedule data
                Map<String, String> scheduleInfo = new HashMap<String, String>();
                scheduleInfo.put("uid", scheduleId);
                scheduleInfo.put("team_id", teamId);
                scheduleInfo.put("task_id", taskId);
                scheduleInfo.put("user_id", curUserId);
                scheduleInfo.put("is_all_day", "" + isAllDay);
                scheduleInfo.put("start_at", "" + scheduleStartAtInSec);
                scheduleInfo.put("end_at", "" + scheduleEndAtInSec);
                // Defaults to no repeat and is overwritten when the repeat draw succeeds.
                scheduleInfo.put("is_repeat", "" + 0);
                int repeatRandom = (int) (Math.random() * 100);
                // repeatRandom is 0 to 99; only 0 and 50 pass, so about 2% of tasks repeat.
                if (repeatRandom % 50 == 0) {
                    scheduleInfo.put("is_repeat", "" + 1);
                    repeatInfo = new HashMap<String, String>();
                    // Selects one of the five modes buildRepeatData handles, uniformly from 1 to
                    // 5.
                    int repeatMode = (int) (Math.random() * 5 + 1);
                    buildRepeatData(repeatInfo, scheduleStartAtInSec * 1000, repeatMode);
                }

                // build alert data
                long alertTime;
                if (isAllDay == 0) {
                    // The index runs from 1 to length and is used minus one, giving a uniform pick
                    // over the table.
                    int alertTimeIndex = (int) (Math.random() * (allDayFalseAlertTime.length) + 1);
                    alertTime = allDayFalseAlertTime[alertTimeIndex - 1];
                    // Any entry of 10 days or more is swapped for an absolute timestamp 30 days
                    // before the start instead of an offset.
                    if (alertTime >= 10 * 24 * 60 * 60) {
                        alertTime = scheduleStartAtInSec - 30 * 24 * 60 * 60;
                    }
                } else {
                    int alertTimeIndex = (int) (Math.random() * (allDayTrueAlertTime.length) + 1);
                    alertTime = allDayTrueAlertTime[alertTimeIndex - 1];
                    if (alertTime >= 10 * 24 * 60 * 60) {
                        alertTime = scheduleStartAtInSec - 30 * 24 * 60 * 60;
                    }
                }

                // build remark data
                String remarkContent = null;
                // Each of remark and review is present with 50% chance; a null content is passed
                // through to the save helpers.
                int hasRemark = (int) (Math.random() * 2);
                if (hasRemark > 0) {
                    remarkContent = taskName + "_remark";
                }

                // build review data
                String reviewContent = null;
                int hasReview = (int) (Math.random() * 2);
                if (hasReview > 0) {
                    reviewContent = taskName + "_review";
                }

                // build sub task data
                ArrayList<Map<String, String>> subTasks = null;
                // (int)(random*11) is 0 to 10, so subTaskNum is -5 to 5 and a task gets 1 to 5 sub
                // tasks with chance 5/11.
                int subTaskNum = (int) (Math.random() * 11) - 5;
                if (subTaskNum > 0) {
                    subTasks = new ArrayList<Map<String, String>>();
                    for (int stIndex = 0; stIndex < subTaskNum; stIndex++) {
                        Map<String, String> subTaskItem = new HashMap<String, String>();
                        subTaskItem.put("name", taskName + "_subtask_" + stIndex);
                        // Each sub task takes its own sequence value, keeping them ordered in
                        // creation order.
                        subTaskItem.put("sequence", "" + MySquence.getSequence());
                        subTasks.add(subTaskItem);
                    }
                }

                // Packs task, schedule and repeat maps as a new task created with the admin role;
                // repeatInfo is null when no repeat was drawn.
                TaskData data = new TaskData(TkEmOpenMode.New, Access.ROLE_BASE_ADMIN, spaceType, taskInfo, scheduleInfo,
                        repeatInfo, null);
                long saveTaskRet = DbTaskSave.rawSaveTask(teamId, curUserId, taskId, scheduleId, data, db);
                long saveScheduleRet = DbTaskSave.rawSaveTime(teamId, curUserId, taskId, scheduleId, data, db);
                // Alerts, remarks, reviews, sub tasks, tags and members are written only when both
                // the task row and the time row saved with a positive result.
                if (saveTaskRet > 0 && saveScheduleRet > 0) {
                    DbTaskSave.rawSaveAlert(teamId, curUserId, taskId, scheduleId, alertTime, data, db);
                    DbTaskSave.rawSaveRemark(teamId, curUserId, taskId, scheduleId, remarkContent, db);
                    DbTaskSave.rawSaveReview(teamId, curUserId, taskId, scheduleId, reviewContent, db);
                    DbTaskSave.rawSaveSubTask(teamId, curUserId, taskId, scheduleId, subTasks, db);
                    DbTaskSave.rawSaveTags(teamId, curUserId, taskId, scheduleId, taskTags, db);
                    DbTaskSave.rawSaveMember(teamId, curUserId, taskId, scheduleId, taskMembers, db);
                }

            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // the transaction is ended without being committed
            Log.e("ICY", "generate task data failed in team " + teamId, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fills the repeat map for one of five modes and then sets repeat_start and repeat_end. Mode 1
     * uses day_interval, 2 a month_interval with day of month, 3 a year_interval with month and
     * day, 4 a week_interval with random weekdays, and 5 a week_interval with a fixed weekday
     * string.
     */
    private void buildRepeatData(Map<String, String> repeat, long scheduleStartTimeInMills, int repeatMode) {
        switch (repeatMode) {
        case 1:
            // Mode 1 anchors the repeat at the start day's beginning in seconds; the interval is
            // one day (86400 s).
            repeat.put("repeat_start_day", MyData.getDayBeginInMil(scheduleStartTimeInMills) / 1000 + "");
            repeat.put("day_interval", 86400 + "");
            break;
        case 2:
            repeat.put("repeat_start_year", Repeat.getYear(scheduleStartTimeInMills) + "");
            repeat.put("repeat_start_month", Repeat.getRealMonth(scheduleStartTimeInMills) + "");
            repeat.put("month_interval", 1 + "");
            repeat.put("day", Repeat.getDayofMonth(scheduleStartTimeInMills) + "");
            break;
        case 3:
            repeat.put("repeat_start_year", Repeat.getYear(scheduleStartTimeInMills) + "");
            repeat.put("year_interval", 1 + "");
            repeat.put("month", Repeat.getRealMonth(scheduleStartTimeInMills) + "");
            repeat.put("day", Repeat.getDayofMonth(scheduleStartTimeInMills) + "");
            break;
        case 4:
            // Week-based modes anchor at the first day of the start's week, converted to seconds,
            // with an interval of one week (604800 s).
            repeat.put("repeat_start_week", Repeat.getWeekFirstDay(scheduleStartTimeInMills) / 1000 + "");
            repeat.put("week_interval", 604800 + "");
            // Seven slots default to "0"; a chosen day k writes the digit k into slot k-1.
            String[] weekRepeatRec = {
                "0", "0", "0", "0", "0", "0", "0"
            };
            // Between 1 and 6 draws, but draws may repeat, so fewer distinct days can be set:
            // draws 3, 3, 5 give "0030500".
            int repeatNum = (int) (Math.random() * 6 + 1);
            for (int j = 0; j < repeatNum; j++) {
                int repeatDays = (int) (Math.random() * 7 + 1);
                weekRepeatRec[repeatDays - 1] = repeatDays + "";
            }
            String weekDays = "";
            for (int j = 0; j < weekRepeatRec.length; j++) {
                weekDays += weekRepeatRec[j];
            }
            repeat.put("weekday", weekDays);
            break;
        case 5:
            repeat.put("repeat_start_week", Repeat.getWeekFirstDay(scheduleStartTimeInMills) / 1000 + "");
            repeat.put("week_interval", 604800 + "");
            // A fixed string with the same seven-slot shape that case 4 builds, with slots 2 to 6
            // set.
            repeat.put("weekday", "0234560");
            break;
        }

        // Half the time the repeat stays open-ended with repeat_end 0.
        int repeatEndRandom = (int) (Math.random() * 2);
        long repeatEnd = 0;
        if (repeatEndRandom > 0) {
            // Starts from the current time but is replaced for all five modes the callers pass.
            long timeInMills = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(scheduleStartTimeInMills);
            // The span before the end grows with the period: one month for daily, two for weekly,
            // six for monthly and three years for yearly.
            if (repeatMode == 1) {
                c.add(Calendar.MONTH, 1);
                timeInMills = c.getTimeInMillis();
            } else if (repeatMode == 4 || repeatMode == 5) {
                c.add(Calendar.MONTH, 2);
                timeInMills = c.getTimeInMillis();
            } else if (repeatMode == 2) {
                c.add(Calendar.MONTH, 6);
                timeInMills = c.getTimeInMillis();
            } else if (repeatMode == 3) {
                c.add(Calendar.YEAR, 3);
                timeInMills = c.getTimeInMillis();
            }
            // Adds up to 180 days at random (the long literal keeps the product from overflowing
            // int); the result is rounded to the end of its day in seconds.
            timeInMills = timeInMills + (long) (Math.random() * (180L * 24 * 60 * 60 * 1000));
            repeatEnd = MyData.getDayEndInSec(timeInMills);
        }
        repeat.put("repeat_start", MyData.getDayStartInSec(scheduleStartTimeInMills) + "");
        repeat.put("repeat_end", repeatEnd + "");

    }

    /**
     * Marks a random share of the current user's unfinished tasks as checked in every team, for
     * tasks starting before today's midnight plus three months.
     */
    private void checkTask() {
        AsyncTask<Integer, Integer, Object> asyncTask = new AsyncTask<Integer, Integer, Object>() {

            @Override
            protected Object doInBackground(Integer... params) {

                String userId = DUserInfo.getInstance().getUserIdAsStr();

                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                c.add(Calendar.MONTH, 3);
                long endTimeInSec = c.getTimeInMillis() / 1000;
                long curTimeInSec = System.currentTimeMillis() / 1000;

                for (int i = 0; i < teamIds.length; i++) {
                    checkTaskInTeam(teamIds[i], userId, endTimeInSec, curTimeInSec);
                }

                return null;
            }
        };
        // The background code reads no parameters, so an empty array is passed.
        asyncTask.execute(new Integer[] {});
    }

    /**
     * Fetches unfinished tasks from time 0 up to endTimeInSec and checks some of them through
     * CheckHelper, using different odds for past and future starts.
     */
    private void checkTaskInTeam(String teamId, String userId, long endTimeInSec, long curTimeInSec) {
        MTask mTask = new MTask(teamId);
        ArrayList<Map<String, String>> tasks = mTask.getUnfinishedTaskByTime(teamId, userId, 0, endTimeInSec, false);
        for (int i = 0; i < tasks.size(); i++) {
            Map<String, String> taskItem = tasks.get(i);
            // Assumes every returned row carries a numeric start_at; a missing or non-numeric
            // value makes parseLong throw.
            long startTime = Long.parseLong(taskItem.get("start_at"));
            boolean isCheck = false;
            if (startTime < curTimeInSec) {
                int past = (int) (Math.random() * 100);
                // Draws 0 to 99 and checks below 50, so tasks already started are checked about
                // half the time.
                if (past < 50) {
                    isCheck = true;
                }
            } else {
                int future = (int) (Math.random() * 100);
                // Only 93 to 99 pass, so future tasks are checked about 7% of the time.
                if (future > 92) {
                    isCheck = true;
                }
            }

            if (isCheck) {
                // The map is given check_status "1" before being passed on, so CheckHelper
                // receives the status for the toggle.
                taskItem.put("check_status", "1");
                CheckHelper.toggleCheck(teamId, userId, taskItem, false);
            }

        }
        tasks.clear();
    }

    /**
     * Gives random scores to checked schedule checks owned by other users in public teams,
     * simulating reviewers.
     */
    private void rateTask() {
        AsyncTask<Integer, Integer, Object> asyncTask = new AsyncTask<Integer, Integer, Object>() {

            @Override
            protected Object doInBackground(Integer... params) {

                String userId = DUserInfo.getInstance().getUserIdAsStr();

                // Only checks with status 1 that belong to someone other than the current user are
                // loaded.
                Cursor checks = GroupDB.getInstance().rawQuery("select * from schedule_check where user_id!=? and status=?",
                        new String[] {
                            userId, "1"
                        });

                ArrayList<Map<String, String>> checkList = BatchData.fromCursorToList(checks);

                for (int i = 0; i < checkList.size(); i++) {
                    Map<String, String> item = checkList.get(i);
                    // Slot 0 is the private space, which has no other users' checks to score.
                    if (!item.get("team_id").equals(teamIds[0])) {
                        int preScore = Integer.parseInt(item.get("score"));
                        // Only unscored rows (score 0 or lower) are touched, so running this again
                        // does not overwrite earlier scores.
                        if (preScore <= 0) {
                            int role = Integer.parseInt(item.get("role"));
                            if (role != Access.ROLE_BASE_ADMIN) {
                                // Each of the four scores 100, 80, 60 and 30 has a 25% chance.
                                int scoreRandom = (int) (Math.random() * 4);
                                int score;
                                if (scoreRandom == 0) {
                                    score = 100;
                                } else if (scoreRandom == 1) {
                                    score = 80;

                                } else if (scoreRandom == 2) {
                                    score = 60;
                                } else {
                                    score = 30;
                                }
                                String teamId = item.get("team_id");
                                MScheduleCheck mScheduleCheck = new MScheduleCheck(teamId);
                                Condition c = new Condition();
                                // The update is restricted to the single row with this check's
                                // uid.
                                c.rawAdd("uid", item.get("uid"));
                                mScheduleCheck.setData("score", score).update(c);
                            }
                        }
                    }
                }

                checkList.clear();
                return null;
            }
        };
        asyncTask.execute(new Integer[] {});
    }

    /**
     * Moves the start of every task in the window one second later, one update per schedule,
     * logging timestamps around the loop to measure how long the updates take.
     */
    private void updateSchedule() {
        AsyncTask<Integer, Integer, Object> async = new AsyncTask<Integer, Integer, Object>() {

            @Override
            protected Object doInBackground(Integer... params) {

                MTask mTask = new MTask(DUserInfo.getInstance().getCurSpaceId());
                // The window runs from the start of today to the value getNextDay0C gives when fed
                // its own result, converted from milliseconds to seconds.
                long tommEndInSec = MyData.getNextDay0C(MyData.getNextDay0C()) / 1000;
                long todayBeginInSec = MyData.getDayBeginInMil() / 1000;
                ArrayList<Map<String, String>> taskList = mTask.getAllSpaceTaskForWidgetByTime(DUserInfo.getInstance()
                        .getUserIdAsStr(), todayBeginInSec, tommEndInSec, 0, false);

                MSchedule mSchedule = new MSchedule(DUserInfo.getInstance().getCurSpaceId());
                Log.d("ICYY", "sssssssssssssssssssssssss update schedue start:" + System.currentTimeMillis());
                for (int i = 0; i < taskList.size(); i++) {
                    Log.d("ICYY", "sssssssssssssssssssssssss i:" + i);
                    Map<String, String> item = taskList.get(i);
                    String sId = item.get("schedule_id");
                    // Rows without a start_at are skipped, so only scheduled items are updated.
                    if (item.containsKey("start_at")) {
                        long startAt = Long.parseLong(item.get("start_at"));

                        Condition c = new Condition();
                        c.rawAdd("uid", sId);
                        // A fresh Condition per row keeps each update limited to one schedule uid,
                        // while the same MSchedule instance is reused with new data.
                        mSchedule.setData("start_at", "" + (startAt + 1)).update(c);
                        Log.d("ICYY", "sssssssssssssssssssssssss schedule id:" + sId);
                    }

                }
                Log.d("ICYY", "sssssssssssssssssssssssss update schedue end:" + System.currentTimeMillis());
                return null;
            }
        };
        async.execute(new Integer[] {
            0
        });
    }

    /**
     * Adds 200 notes to the current space with sync turned off, reusing one MNote and resetting
     * name and user_id before each add().
     */
    private void inserNote() {
        AsyncTask<Integer, Integer, Object> async = new AsyncTask<Integer, Integer, Object>() {

            @Override
            protected Object doInBackground(Integer... params) {
                MNote mNote = new MNote(DUserInfo.getInstance().getCurSpaceId());
                mNote.setSync(false);
                for (int i = 0; i < 200; i++) {
                    mNote.setData("name", "the note content:" + i);
                    mNote.setData("user_id", DUserInfo.getInstance().getUserIdAsStr());
                    mNote.add();
                    Log.d("ICY", "-----------------------------------" + i);
                }
                return null;
            }
        };
        async.execute(new Integer[] {
            0
        });
    }

    private void inserTag() {
        AsyncTask<Integer, Integer, Object> async = new AsyncTask<Integer, Integer, Object>() {

            @Override
            protected Object doInBackground(Integer... params) {
                // With sync off, a single MTag has its name set 200 times in a loop that logs each
                // index.
                MTag mTag = new MTag(DUserInfo.getInstance().getCurSpaceId());
                mTag.setSync(false);
                for (int i = 0; i < 200; i++) {
                    mTag.setData("name", "tags" + i);
                    Log.d("ICY", "************************************" + i);

                }
                return null;
            }
        };
        async.execute(new Integer[] {
            0
        });
    }

    /**
     * Builds model objects for a fixed team id, sets the fields each table uses, and calls getUID
     * on them, logging a header naming each table first; the returned ids are not kept.
     */
    private void md5Test() {
        String teamId = "1234";
        MNote mNote = new MNote(teamId);
        MPosition mPosition = new MPosition(teamId);
        MProject mProject = new MProject(teamId);
        MTask mTask = new MTask(teamId);
        MSchedule mSchedule = new MSchedule(teamId);
        MAttachedTask mAttachedTask = new MAttachedTask(teamId);

        Log.i("ICY", "table:team_user_map-----------------");
        MTeamUserMap mTeamUserMap = new MTeamUserMap(teamId);
        mTeamUserMap.setData("team_id", teamId);
        mTeamUserMap.setData("user_id", DUserInfo.getInstance().getUserIdAsStr());
        // The uid is requested after team_id and user_id are set, so it is computed with those
        // fields in place.
        mTeamUserMap.getUID();

        Log.i("ICY", "table:tag-----------------");
        MTag mTag = new MTag(teamId);
        mTag.setData("name", "高效");
        mTag.setData("team_id", teamId);
        mTag.getUID();

        Log.i("ICY", "table:project_user_map-----------------");
        MProjectUserMap mProjectUserMap = new MProjectUserMap(teamId);
        // Parent uids from the objects created above fill the foreign-key fields before each
        // child's uid is requested.
        mProjectUserMap.setData("project_id", mProject.getUID());
        mProjectUserMap.getUID();

        Log.i("ICY", "table:task_tag_map-----------------");
        MTaskTagMap mTaskTagMap = new MTaskTagMap(teamId);
        mTaskTagMap.setData("task_id", mTask.getUID());
        // The same tag name as the MTag above is used, so the map object refers to that tag by
        // name.
        mTaskTagMap.setData("tag_name", "高效");
        mTaskTagMap.getUID();

        Log.i("ICY", "table:task_user_map-----------------");
        MTaskUserMap mTaskUserMap = new MTaskUserMap(teamId);
        mTaskUserMap.setData("task_id", mTask.getUID());
        mTaskUserMap.setData("user_id", DUserInfo.getInstance().getUserIdAsStr());
        mTaskUserMap.getUID();

        Log.i("ICY", "table:schedule_alert-----------------");
        MScheduleAlert mScheduleAlert = new MScheduleAlert(teamId);
        mScheduleAlert.setData("schedule_id", mSchedule.getUID());
        // Sets an alert time 30 days after now, in seconds.
        mScheduleAlert.setData("alert_time", (System.currentTimeMillis() / 1000 + 30 * 24 * 60 * 60));
        mScheduleAlert.getUID();

        Log.i("ICY", "table:schedule_check-----------------");
        MScheduleCheck mScheduleCheck = new MScheduleCheck(teamId);
        mScheduleCheck.setData("schedule_id", mSchedule.getUID());
        // getUID is called twice with different string arguments, once "0" and once the current
        // second, on the same check object.
        mScheduleCheck.getUID("0");
        mScheduleCheck.getUID("" + System.currentTimeMillis() / 1000);
        Log.i("ICY", "table:attached_task_check-----------------");
        MAttachedTaskCheck mAttachedTaskCheck = new MAttachedTaskCheck(teamId);
        mAttachedTaskCheck.setData("child_task_id", mAttachedTask.getUID());
        mAttachedTaskCheck.getUID();

        Log.i("ICY", "table:attached_content-----------------");
        MAttachedContent mAttachedContent = new MAttachedContent(teamId);
        mAttachedContent.setData("task_id", mTask.getUID());
        mAttachedContent.setData("type", 2);
        mAttachedContent.getUID();
        // The type is changed between the two getUID calls, so both type values pass through uid
        // generation.
        mAttachedContent.setData("type", 1);
        mAttachedContent.getUID();

        Log.i("ICY", "table:schedule_repeat-----------------");
        long scheduleStartTime = System.currentTimeMillis();
        // Midnight today is computed for the daily repeat's start day, in the same form
        // buildRepeatData mode 1 uses.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(scheduleStartTime);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        MScheduleRepeat mScheduleRepeat = new MScheduleRepeat(teamId);
        mScheduleRepeat.setData("schedule_id", "1b9851769626d1278865c6290149e318");
        Map<String, String> repeat = new HashMap<String, String>();
        repeat.put("repeat_start_day", c.getTimeInMillis() / 1000 + "");
        repeat.put("day_interval", 86400 + "");
        // getUIDFlag derives a flag from a repeat map, and the flag is passed into getUID; the
        // four maps match modes 1, 4, 2 and 3 of buildRepeatData.
        String flag = MScheduleRepeat.getUIDFlag(repeat);
        mScheduleRepeat.getUID(flag);

        Map<String, String> repeat1 = new HashMap<String, String>();
        // Seven-slot weekday string in the shape case 4 builds, with slots 2 and 4 set.
        String weekRepeatRec = "0204000";
        repeat1.put("repeat_start_week", Repeat.getWeekFirstDay(scheduleStartTime) / 1000 + "");
        repeat1.put("week_interval", 604800 + "");
        repeat1.put("weekday", weekRepeatRec);
        flag = MScheduleRepeat.getUIDFlag(repeat1);
        mScheduleRepeat.getUID(flag);

        Map<String, String> repeat2 = new HashMap<String, String>();
        repeat2.put("repeat_start_year", Repeat.getYear(scheduleStartTime) + "");
        repeat2.put("repeat_start_month", Repeat.getRealMonth(scheduleStartTime) + "");
        repeat2.put("month_interval", 1 + "");
        repeat2.put("day", Repeat.getDayofMonth(scheduleStartTime) + "");
        flag = MScheduleRepeat.getUIDFlag(repeat2);
        mScheduleRepeat.getUID(flag);

        Map<String, String> repeat3 = new HashMap<String, String>();
        repeat3.put("repeat_start_year", Repeat.getYear(scheduleStartTime) + "");
        repeat3.put("year_interval", 1 + "");
        repeat3.put("month", Repeat.getRealMonth(scheduleStartTime) + "");
        repeat3.put("day", Repeat.getDayofMonth(scheduleStartTime) + "");
        flag = MScheduleRepeat.getUIDFlag(repeat3);
        mScheduleRepeat.getUID(flag);
    }

}
