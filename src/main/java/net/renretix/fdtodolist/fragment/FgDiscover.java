/*
 * Shows a pull-to-refresh list of event cards built from an in-memory list of string maps given to
 * AdapterDiscover. initUI runs from onViewCreated, enables pulls from both ends, and sets the
 * adapter and the item click handler. Each pull stamps the current date and time as the
 * last-updated label and starts GetDataTask. That task waits about two seconds off the main
 * thread, then notifies the adapter and ends the pull indicator. The list content is fixed when
 * initUI builds it.
 */
package net.renretix.fdtodolist.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.adapter.AdapterDiscover;

public class FgDiscover extends Fragment {
    private PullToRefreshListView taskList;
    private AdapterDiscover adatper;

    /**
     * No arguments are set, so the fragment needs nothing from its caller.
     */
    public static FgDiscover newInstance() {
        FgDiscover fg = new FgDiscover();
        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ez_fg_discover, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because initUI looks up views through getView(), which is non-null only once
        // onCreateView has returned.
        initUI();
    }

    private View.OnClickListener onibtAddClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    protected void initUI() {
        taskList = (PullToRefreshListView) getView().findViewById(R.id.task_list);
        // Scrolling stays enabled during a refresh. Mode.BOTH accepts pulls from the top and from
        // the bottom, and the same listener handles both.
        taskList.setScrollingWhileRefreshingEnabled(true);
        taskList.setMode(PullToRefreshBase.Mode.BOTH);

        taskList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The label combines date and time with abbreviated names, so the user can see
                // when the last pull happened.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A new task is created for each pull, since an AsyncTask instance can be executed
                // only once.
                new GetDataTask().execute();
            }
        });

        // getData runs once here, so the adapter keeps this one list for the lifetime of the view.
        adatper = new AdapterDiscover(getActivity(), R.layout.ez_at_discover, getData());
        taskList.setAdapter(adatper);
        taskList.setOnItemClickListener(onListItemClick);
    }

    private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d("ICY", "the item position is:" + position);
        }

    };

    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                // The two-second wait runs on a background thread, so the refresh indicator keeps
                // animating; an interrupt only ends the wait early.
                Thread.sleep(2000);
            } catch (InterruptedException e) {

            }
            // The returned null reaches onPostExecute, which does not read it apart from passing
            // it to super.
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // onPostExecute runs on the main thread, so the adapter and list may be touched here;
            // onRefreshComplete hides the indicator started by the pull.
            adatper.notifyDataSetChanged();
            taskList.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

    /**
     * Builds ten maps that share eight string keys: avatar, name, title, time, position, notice,
     * comment and participant. The comment and participant counts are stored as decimal strings,
     * not numbers.
     */
    private ArrayList<Map<String, String>> getData() {
        ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();

        Map<String, String> item = new HashMap<String, String>();
        item.put("avatar", "http://t10.baidu.com/it/u=3129339207,2510452281&fm=56");
        item.put("name", "小明");
        item.put("title", "美国后金属乐队ROSETTA2014中国巡演");
        item.put("time", "07月14日 周一 21:00-23:00");
        item.put("position", "北京 东城区 南锣鼓巷109号陆玖咖啡馆");
        item.put("notice", "参与就有礼品赠送哦~");
        item.put("comment", "30");
        item.put("participant", "12");
        items.add(item);

        // Entries alternate between two contents, and each add uses a new HashMap, so no two list
        // positions share a map instance.
        item = new HashMap<String, String>();
        item.put("avatar", "http://t12.baidu.com/it/u=2747396198,1855701504&fm=56");
        item.put("name", "李四");
        item.put("title", "留学英国，英国罗汉普顿大学北京说明会");
        item.put("time", "07月14日 周一 10:00-12:00");
        item.put("position", "北京市朝阳区东三环建外SOHO A座1603室");
        item.put("notice", "参与就有礼品赠送哦~");
        item.put("comment", "50");
        item.put("participant", "8");
        items.add(item);

        item = new HashMap<String, String>();
        item.put("avatar", "http://t10.baidu.com/it/u=3129339207,2510452281&fm=56");
        item.put("name", "小明");
        item.put("title", "美国后金属乐队ROSETTA2014中国巡演");
        item.put("time", "07月14日 周一 21:00-23:00");
        item.put("position", "北京 东城区 南锣鼓巷109号陆玖咖啡馆");
        item.put("notice", "参与就有礼品赠送哦~");
        item.put("comment", "30");
        item.put("participant", "12");
        items.add(item);

        item = new HashMap<String, String>();
        item.put("avatar", "http://t12.baidu.com/it/u=2747396198,1855701504&fm=56");
        item.put("name", "李四");
        item.put("title", "留学英国，英国罗汉普顿大学北京说明会");
        item.put("time", "07月14日 周一 10:00-12:00");
        item.put("position", "北京市朝阳区东三环建外SOHO A座1603室");
        item.put("notice", "参与就有礼品赠送哦~");
        item.put("comment", "50");
        item.put("participant", "8");
        items.add(item);

        item = new HashMap<String, String>();
        item.put("avatar", "http://t10.baidu.com/it/u=3129339207,2510452281&fm=56");
        item.put("name", "小明");
        item.put("title", "美国后金属乐队ROSETTA2014中国巡演");
        item.put("time", "07月14日 周一 21:00-23:00");
        item.put("position", "北京 东城区 南锣鼓巷109号陆玖咖啡馆");
        item.put("notice", "参与就有礼品赠送哦~");
        item.put("comment", "30");
        item.put("participant", "12");
        items.add(item);

        item = new HashMap<String, String>();
        item.put("avatar", "http://t12.baidu.com/it/u=2747396198,1855701504&fm=56");
        item.put("name", "李四");
        item.put("title", "留学英国，英国罗汉普顿大学北京说明会");
        item.put("time", "07月14日 周一 10:00-12:00");
        item.put("position", "北京市朝阳区东三环建外SOHO A座1603室");
        item.put("notice", "参与就有礼品赠送哦~");
        item.put("comment", "50");
        item.put("participant", "8");
        items.add(item);

        item = new HashMap<String, String>();
        item.put("avatar", "http://t10.baidu.com/it/u=3129339207,2510452281&fm=56");
        item.put("name", "小明");
        item.put("title", "美国后金属乐队ROSETTA2014中国巡演");
        item.put("time", "07月14日 周一 21:00-23:00");
        item.put("position", "北京 东城区 南锣鼓巷109号陆玖咖啡馆");
        item.put("notice", "参与就有礼品赠送哦~");
        item.put("comment", "30");
        item.put("participant", "12");
        items.add(item);

        item = new HashMap<String, String>();
        item.put("avatar", "http://t12.baidu.com/it/u=2747396198,1855701504&fm=56");
        item.put("name", "李四");
        item.put("title", "留学英国，英国罗汉普顿大学北京说明会");
        item.put("time", "07月14日 周一 10:00-12:00");
        item.put("position", "北京市朝阳区东三环建外SOHO A座1603室");
        item.put("notice", "参与就有礼品赠送哦~");
        item.put("comment", "50");
        item.put("participant", "8");
        items.add(item);

        item = new HashMap<String, String>();
        item.put("avatar", "http://t10.baidu.com/it/u=3129339207,2510452281&fm=56");
        item.put("name", "小明");
        item.put("title", "美国后金属乐队ROSETTA2014中国巡演");
        item.put("time", "07月14日 周一 21:00-23:00");
        item.put("position", "北京 东城区 南锣鼓巷109号陆玖咖啡馆");
        item.put("notice", "参与就有礼品赠送哦~");
        item.put("comment", "30");
        item.put("participant", "12");
        items.add(item);

        item = new HashMap<String, String>();
        item.put("avatar", "http://t12.baidu.com/it/u=2747396198,1855701504&fm=56");
        item.put("name", "李四");
        item.put("title", "留学英国，英国罗汉普顿大学北京说明会");
        item.put("time", "07月14日 周一 10:00-12:00");
        item.put("position", "北京市朝阳区东三环建外SOHO A座1603室");
        item.put("notice", "参与就有礼品赠送哦~");
        item.put("comment", "50");
        item.put("participant", "8");
        items.add(item);

        // Each call returns a new ArrayList, so calling getData again would not change the list
        // already given to the adapter.
        return items;
    }
}
