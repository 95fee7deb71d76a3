/*
 * Searches teams by keyword on the server and lets the user ask to join one. startSearch checks
 * the network and keyword, remembers the keyword, shows a loader dialog and posts to the team list
 * endpoint. It clears the list at once, and searchListener fills it with JSONObject results. Each
 * result row's join button runs onBtJoinClick, which reads the team JSON from the view tag.
 * startJoinGroup then posts a message to the team's user_id through the message endpoint. The
 * keyWord field blocks repeat searches for the same text until a request fails.
 */
package net.renretix.fdtodolist.space;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.adapter.AdapterGroupSearchResult;
import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.fdtodolist.widget.CWEmptyView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcGroupSearch extends SwipeBackActivity {
    protected RequestQueue mQueue;
    private Context mContext;
    private EditText etKeyword;
    private ListView list;
    private AdapterGroupSearchResult adapter;
    /**
     * Holds the last submitted keyword. startSearch compares against it to skip duplicates, and
     * onError resets it to null so the same text can be retried.
     */
    private String keyWord;
    /**
     * Replaced by each search or join. It is handed to WebUtil via setLoader, and the listeners
     * receive it back as their loader argument to dismiss.
     */
    protected FgLoaderDialog loaderDialog;
    private View.OnClickListener onBtClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back: {
                    aniFinish();
                }
                break;
                case R.id.ibt_search: {
                    startSearch();

                    // The keyboard is hidden only for the search button; searches started by Enter
                    // or the editor action leave it open.
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

                    }

                }
                break;

            }
        }
    };

    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // onKey fires for both key down and key up, so Enter may call startSearch twice. Once
            // a request has been sent, the keyWord check stops the second call from sending
            // another; a keyword that is too short or empty shows its toast on both calls.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                startSearch();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_ac_group_search);

        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        mContext = this;
        mQueue = Volley.newRequestQueue(mContext);

        initUI();

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("GroupSearch"); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GroupSearch");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initUI() {
        ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
        ibtBack.setOnClickListener(onBtClick);
        ImageButton ibtSearch = (ImageButton) findViewById(R.id.ibt_search);
        ibtSearch.setOnClickListener(onBtClick);

        etKeyword = (EditText) findViewById(R.id.search_et_keyword);
        etKeyword.setOnKeyListener(onKeyListener);

        etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 仅在 IME_ACTION_DONE 时触发搜索
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startSearch();
                }
                return false;
            }
        });

        list = (ListView) findViewById(R.id.lv_searchresult);
        // onBtJoinClick is passed in so the adapter can attach it to each row's join control.
        adapter = new AdapterGroupSearchResult(mContext,
                R.layout.ez_at_group_search_result,
                new ArrayList<JSONObject>(), onBtJoinClick);
        list.setAdapter(adapter);

        // This starting empty view shows a join tip. searchListener replaces it with a not-found
        // view when a search returns no teams.
        list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) findViewById(R.id.emptyview), R.string.tip_space_search_join, R.string.tip_space_search_join_sub));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen with the slide-out animation; repeats of
        // a held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            aniFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void aniFinish() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

    private void startSearch() {
        // The checks run in order: network, then an empty keyword, then fewer than 2 characters,
        // then equality with the last keyword. For example, "a" shows the input-more toast, "ab"
        // sends a request, and "ab" again does nothing unless that request failed.
        if (!WebUtil.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, R.string.net_not_find_please_set,
                    Toast.LENGTH_SHORT).show();
        } else {
            String tempKeyword = etKeyword.getText().toString().trim();
            if (tempKeyword.length() == 0) {
                Toast.makeText(mContext, R.string.tip_input_space_keyword,
                        Toast.LENGTH_SHORT).show();
            } else if (tempKeyword.length() < 2) {
                Toast.makeText(mContext, R.string.tip_input_space_keyword_inputmore,
                        Toast.LENGTH_SHORT).show();
            } else if (!tempKeyword.equals(keyWord)) { // 确保此次key不是上次已经提交的
                // The keyword is recorded before the request is sent, so the same text cannot be
                // resubmitted until it changes or the request fails.
                keyWord = tempKeyword;

                FragmentManager fm = getSupportFragmentManager();
                loaderDialog = FgLoaderDialog.newInstance(getString(R.string.search_ing));
                loaderDialog.show(fm, "dialog");
                Map<String, String> params = UserInfoUtil
                        .getUserBaseAuthorityData();
                params.put("keyword", keyWord);
                // One request is sent per keyword with page_size 500; no later pages are
                // requested.
                params.put("page_size", "500");

                new WebUtil(mContext, mQueue)
                        .setMethod(Request.Method.POST)
                        .setLoader(loaderDialog)
                        .setUrl("https://www.groupapp.example/api/v6/team/list")
                        .setWebCommListener(searchListener).setParams(params)
                        .startNetComm();

                // The old results are cleared as soon as the request is queued, and the new ones
                // are added in searchListener.
                adapter.clear();
                adapter.notifyDataSetChanged();

            }

        }
    }

    private WebUtil.WebCommListener searchListener = new WebUtil.WebCommListener() {
        @Override
        public void onSucess(String response, DialogFragment loader) {
            if (loader != null)
                loader.dismiss();

            try {
                JSONObject object = new JSONObject(response);
                JSONArray jsonArr = object.optJSONArray("data");
                // The not-found view is swapped in only when both the response and the list are
                // empty. Any rows are appended, and the list was already cleared when the search
                // started.
                if (jsonArr.length() == 0 && (adapter.getCount() == 0)) {

                    list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) findViewById(R.id.emptyview), R.string.tip_space_search_not_find, R.string.tip_space_search_not_find_intro));
                } else {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        adapter.add(jsonArr.optJSONObject(i));
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public boolean onError(String status, String response, DialogFragment loader) {
            keyWord = null;
            return false;
        }
    };

    private View.OnClickListener onBtJoinClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Expects the clicked view's tag to hold the team's JSONObject.
            JSONObject teamInfo = (JSONObject) v.getTag();
            startJoinGroup(teamInfo);
        }
    };


    private WebUtil.WebCommListener joinListener = new WebUtil.WebCommListener() {
        @Override
        public void onSucess(String response, DialogFragment loader) {
            if (loader != null)
                loader.dismiss();

            Toast.makeText(mContext, R.string.space_join_apply_success, Toast.LENGTH_LONG).show();
        }

        @Override
        public boolean onError(String status, String response, DialogFragment loader) {
            return false;
        }
    };

    /**
     * Builds a message addressed to the team's user_id, carrying the fixed type and event values.
     * Its "_data" is a JSON string holding the team id, the team name and operate "0".
     */
    private void startJoinGroup(JSONObject teamInfo) {
        FragmentManager fm = getSupportFragmentManager();
        loaderDialog = FgLoaderDialog.newInstance(getString(R.string.space_join_apply_ing));
        loaderDialog.show(fm, "dialog");

        Map<String, String> params = UserInfoUtil
                .getUserBaseAuthorityData();

        params.put("type", "1");
        params.put("event", "11");
        params.put("recipient", teamInfo.optString("user_id"));

        JSONObject jsonContent = new JSONObject();
        try {

            jsonContent.put("id", teamInfo.optString("id"));
            jsonContent.put("name", teamInfo.optString("name"));
            jsonContent.put("operate", "0");
            // "_data" is added only if building the JSON succeeds; if it throws, the message is
            // still sent without it.
            params.put("_data", jsonContent.toString());
        } catch (Exception e) {

        }

        // The reply goes to joinListener, which dismisses the loader and shows the apply-success
        // toast. Its onError does not touch the search state.
        new WebUtil(mContext, mQueue)
                .setMethod(Request.Method.POST)
                .setLoader(loaderDialog)
                .setUrl("https://www.groupapp.example/api/v6/message/base")
                .setWebCommListener(joinListener).setParams(params)
                .startNetComm();

    }
}
