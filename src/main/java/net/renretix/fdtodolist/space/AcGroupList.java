/*
 * Lists the teams of the current space from the local database and refreshes them from the server.
 * Database results arrive through the overridden receSelectResult of the MTeam instance, which
 * refills the adapter and shows or hides the empty view. A pull to refresh posts to the team list
 * endpoint. Each returned team and the current user's membership row are then added or updated on
 * a background thread, and the list is queried again. A local "down_sync_new_data" broadcast also
 * triggers that query. Because the list has a header view, item positions are offset by one.
 */
package net.renretix.fdtodolist.space;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTeam;
import cn.fenvefen.xsqlite.model.MTeamUserMap;
import cn.fenvefen.xsqlite.table.TTeam;
import cn.fenvefen.xsqlite.util.BatchData;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.adapter.AdapterGroupList;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The receiver is registered in onResume and unregistered only in onDestroy, so sync broadcasts
 * also reload the list while the activity is paused.
 */
public class AcGroupList extends SwipeBackActivity {
    private ListView list;
    private Context mContext;
    protected RequestQueue mQueue;

    private AdapterGroupList adapter;
    /**
     * A single MTeam is used for two jobs: its overridden receSelectResult refreshes the list, and
     * addWebDataToDb reuses it as the row buffer for every team it writes.
     */
    private MTeam mTeam;
    /**
     * Built with id 0L and reused for every membership row written in addWebDataToDb; each row's
     * values are set before that row is found and then updated or added.
     */
    private MTeamUserMap mTeamUserMap;
    private SwipeRefreshLayout mSwipeLayout;

    private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // position 0 is the list header
            if ((position - 1) >= 0) {
                Intent i = new Intent();
                Bundle b = new Bundle();
                // The adapter does not know about the header, so list position 3 maps to adapter
                // item 2. The team's "id" string is passed to AcSpaceDetail in the extras.
                b.putString("id", adapter.getItem(position - 1).get("id"));
                i.putExtras(b);
                i.setClass(mContext, AcSpaceDetail.class);
                startActivity(i);
                overridePendingTransition(R.anim.right_in, R.anim.stay);
            }
        }
    };

    private View.OnClickListener onHeaderBtClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back: {
                    aniFinish();
                }
                break;
                case R.id.search:
                case R.id.lbt_search: {
                    startSearch();
                }
                break;
                case R.id.add:
                case R.id.lbt_add: {
                    startCreate();
                }
                break;
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener onSwipeRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getListFromWeb();
        }
    };

    /**
     * Both outcomes stop the refresh spinner. On success only the "data" array is used. If the
     * response fails to parse, the exception is swallowed and the list keeps its current rows.
     */
    private WebUtil.WebCommListener getListListener = new WebUtil.WebCommListener() {
        @Override
        public void onSucess(String response, DialogFragment loader) {
            mSwipeLayout.setRefreshing(false);
            try {
                JSONObject object = new JSONObject(response);
                JSONArray jsonArr = object.optJSONArray("data");
                addWebDataToDb(jsonArr);
            } catch (Exception e) {
            }
        }

        @Override
        public boolean onError(String status, String response, DialogFragment loader) {
            mSwipeLayout.setRefreshing(false);
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_ac_group_list);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        mContext = this;

        mQueue = Volley.newRequestQueue(mContext);
        // The space id is read once, when the activity is created, and fixed into this MTeam for
        // all later queries and writes.
        mTeam = new MTeam(DUserInfo.getInstance().getCurSpaceIdAsLong()) {

            @Override
            public void receSelectResult(ArrayList<Map<String, String>> rsList,
                                         int searchID) {
                super.receSelectResult(rsList, searchID);
                // Clearing first makes each result replace the list rather than append to it. A
                // null result leaves the list empty, and the count check below then shows the
                // empty view.
                adapter.clear();
                if (rsList != null) {
                    // ArrayAdapter.addAll exists only from API 11, so older devices add the rows
                    // one at a time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        // call this method on Honeycomb and later versions of
                        // the SDK
                        adapter.addAll(rsList);
                    else {
                        for (Map<String, String> item : rsList) {
                            adapter.add(item);
                        }
                    }
                    // The empty view is hidden for any non-null list, even an empty one. The count
                    // check just after shows it again, so a non-null list with zero rows still
                    // ends up showing it.
                    findViewById(R.id.emptyview).setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
                if (adapter.getCount() == 0) {
                    findViewById(R.id.emptyview).setVisibility(View.VISIBLE);
                }
            }
        };

        mTeamUserMap = new MTeamUserMap(0L);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.renretix.fdtodolist.down_sync_new_data");
        // Unregistering before registering keeps exactly one registration of this receiver across
        // repeated resumes, so one broadcast triggers one reload.
        mLocalBroadcastManager.unregisterReceiver(receiver);
        mLocalBroadcastManager.registerReceiver(receiver, filter);
        // Reloading from the database on every resume makes teams created or joined in other
        // screens appear when the user returns here.
        updateData();
        MobclickAgent.onPageStart("GroupsList"); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GroupsList");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue keeps pending Volley requests from delivering callbacks to this
        // destroyed activity.
        mQueue.stop();
        try {
            mLocalBroadcastManager.unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void finish() {
        super.finish();
        // aniFinish calls overridePendingTransition again after finish, so on the back-button path
        // its pair replaces this one.
        overridePendingTransition(R.anim.ac_f_l_ease_in, R.anim.ac_t_r_out);
    }

    private void initUI() {
        // header
        LinearLayout llHeader = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.ez_it_list_header_grouplist, null);
        LinearLayout lbtSearch = (LinearLayout) llHeader
                .findViewById(R.id.lbt_search);
        LinearLayout lbtAdd = (LinearLayout) llHeader.findViewById(R.id.lbt_add);
        lbtSearch.setOnClickListener(onHeaderBtClick);
        lbtAdd.setOnClickListener(onHeaderBtClick);

        list = (ListView) this.findViewById(R.id.grouplist);
        // Adding this header is what shifts every item position by one, as handled in
        // onListItemClick.
        list.addHeaderView(llHeader);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onSwipeRefresh);
        mSwipeLayout.setColorScheme(R.color.fd_r1_logo,
                R.color.fd_r2_logo, R.color.fd_r3_logo, R.color.fd_r4_logo);

        ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
        ibtBack.setOnClickListener(onHeaderBtClick);
        ImageButton ibtAdd = (ImageButton) findViewById(R.id.add);
        ibtAdd.setOnClickListener(onHeaderBtClick);
        ImageButton ibtSearch = (ImageButton) findViewById(R.id.search);
        ibtSearch.setOnClickListener(onHeaderBtClick);

        // The adapter starts empty and is filled only by receSelectResult.
        adapter = new AdapterGroupList(this, R.layout.ez_at_group_list,
                new ArrayList<Map<String, String>>());
        list.setAdapter(adapter);

        // The empty view shows until the first database result with rows arrives.
        findViewById(R.id.emptyview).setVisibility(View.VISIBLE);
        list.setOnItemClickListener(onListItemClick);
    }

    /**
     * Queries mTeam with the user id as a string; the rows come back through the overridden
     * receSelectResult.
     */
    private void updateData() {
        mTeam.getAllPublicSpace(DUserInfo.getInstance().getUserIdAsStr(),
                true);
    }

    private void startSearch() {
        Intent i = new Intent();
        i.setClass(mContext, AcGroupSearch.class);
        startActivity(i);
        overridePendingTransition(R.anim.right_in, R.anim.stay);
    }

    private void startCreate() {
        Intent i = new Intent();
        i.setClass(mContext, AcSpaceCreate.class);
        startActivity(i);
        overridePendingTransition(R.anim.right_in, R.anim.stay);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();

        }
    };

    private LocalBroadcastManager mLocalBroadcastManager;

    private void aniFinish() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

    private void getListFromWeb() {
        if (!WebUtil.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, R.string.net_not_find_please_set,
                    Toast.LENGTH_SHORT).show();
            // No request is sent, so no listener will stop the spinner; it is stopped here
            // instead.
            mSwipeLayout.setRefreshing(false);
        } else {
            Map<String, String> params = UserInfoUtil
                    .getUserBaseAuthorityData();
            // The POST body holds only the base authority parameters. The reply goes to
            // getListListener, which stops the spinner and hands the "data" array to
            // addWebDataToDb.
            new WebUtil(mContext, mQueue)
                    .setMethod(Request.Method.POST)
                    .setUrl("https://www.groupapp.example/api/v6/team/list")
                    .setWebCommListener(getListListener).setParams(params)
                    .startNetComm();
        }
    }

    private void addWebDataToDb(JSONArray jsonArr) {
        // A null or empty array writes nothing and does not trigger a reload, so the list shown
        // stays as it was.
        if (jsonArr == null || jsonArr.length() == 0) {
        } else {
            // Database writes run in doInBackground. onPostExecute runs on the main thread, where
            // it is safe to start the list reload once every row is written.
            AsyncTask<JSONArray, Integer, Boolean> asyncTask = new AsyncTask<JSONArray, Integer, Boolean>() {

                @Override
                protected Boolean doInBackground(JSONArray... params) {
                    JSONArray jsonArr = params[0];
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonTeamData = jsonArr.optJSONObject(i);
                        // if team已经存在 ，just update
                        BatchData.fromJsonToTargetModel(TTeam.Table_ID, mTeam, jsonTeamData,
                                new String[0]);
                        // The write is keyed on the team id: a team already stored is updated in
                        // place, and a new one is added. Repeated refreshes therefore do not
                        // duplicate teams.
                        Condition c = new Condition();
                        c.rawAdd("id",
                                jsonTeamData.optString("id"));
                        if (mTeam.find(c) != null) {
                            mTeam.update(c);
                        } else {
                            mTeam.add();
                        }

                        mTeamUserMap
                                .setData("role", jsonTeamData.optString("id"))
                                .setData("status", 0)
                                .setData("team_id",
                                        jsonTeamData.optString("id"))
                                .setData("role", jsonTeamData.optString("role"))
                                .setData("user_id",
                                        DUserInfo.getInstance().getUserIdAsStr());
                        // Membership is keyed on the pair of team_id and current user_id, so each
                        // user has one row per team that later syncs update.
                        Condition c1 = new Condition();
                        c1.rawAdd("team_id", jsonTeamData.optString("id"));
                        c1.rawAdd("user_id", DUserInfo.getInstance().getUserIdAsStr());
                        if (mTeamUserMap.find(c1) != null) {
                            mTeamUserMap.update(c1);
                        } else {
                            mTeamUserMap.add();
                        }

                    }
                    // The returned value is not used; onPostExecute only triggers the reload.
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Reloads the list from the database once every team in the array has been
                    // written.
                    updateData();
                }
            };
            asyncTask.execute(jsonArr);
        }
    }

}
