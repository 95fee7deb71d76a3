/*
 * Shows the members of the current team in a pull-to-refresh list that is always filled from the
 * local database. init wires the list, the adapter and an anonymous MTeamUserMap whose
 * receSelectResult callback stores the rows in data and calls updateUI. updateData asks that model
 * for the current space's users, and updateUI moves the rows into the adapter. Pulling the list
 * runs getSpaceUserList, which fetches the team's users over the network. On success
 * writeTeamUserData upserts them into the local tables in a background transaction and then calls
 * updateData, so the list is redrawn from the database rather than straight from the response.
 */
package net.renretix.fdtodolist.member;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTeamUserMap;
import cn.fenvefen.xsqlite.model.MUser;
import cn.fenvefen.xsqlite.table.TTeamUserMap;
import cn.fenvefen.xsqlite.table.TUser;
import cn.fenvefen.xsqlite.util.BatchData;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.renretix.fdtodolist.adapter.AdapterMembers;
import net.renretix.fdtodolist.cates.CateBaseFg;
import net.renretix.fdtodolist.space.AcMemberDetail;
import net.renretix.fdtodolist.space.AcMembersInvite;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.fdtodolist.widget.CWEmptyView;

import org.json.JSONObject;

//-----------------------------------------------------------------------
// 团队成员列表
//-----------------------------------------------------------------------
public class FgMembers2 extends CateBaseFg {
	/**
	 * Built in init; its overridden result callback is the only place that assigns data, so every
	 * local query result reaches the list through it.
	 */
	private MTeamUserMap mTeamUserMap;

	private PullToRefreshListView list;
	private AdapterMembers adapter;
	private RequestQueue mQueue;
	/**
	 * Holds the rows from the last local query until updateUI has copied them into the adapter,
	 * which then empties this list.
	 */
	private ArrayList<Map<String, String>> data = null;

	public FgMembers2() {

	}

	public static FgMembers2 newInstance(Bundle args) {
		FgMembers2 fragment = new FgMembers2();
		if (args != null) {
			fragment.setArguments(args);
		}
		return fragment;
	}

	//---------------------------------------------------------------------------------------------------
	// UI related BEGIN
	//---------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_members, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MembersList"); //统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MembersList");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The queue is created lazily by the first refresh, so it may still be null here.
		if (mQueue != null)
			mQueue.stop();
	}

	@Override
	protected void init() {
		super.init();

		// Calls super first, then keeps the rows and redraws, so updateUI sees the new data.
		mTeamUserMap = new MTeamUserMap(spaceId) { //使用匿名内部类
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList,
					int searchID) {
				super.receSelectResult(rsList, searchID);
				FgMembers2.this.data = rsList; //store data
				FgMembers2.this.updateUI();
			}
		};

		list = (PullToRefreshListView) getView()
				.findViewById(R.id.memberlist);
		list.setScrollingWhileRefreshingEnabled(true);
		// Only a pull from the top of the list triggers a refresh.
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				getSpaceUserList();
			}
		});

		// The adapter starts empty, and the empty view shows the loading text until a query
		// returns.
		adapter = new AdapterMembers(getActivity(), R.layout.ez_at_members,
				new ArrayList<Map<String, String>>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(onListItemClick);
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout)getView().findViewById(R.id.emptyview), null,
		                getString(R.string.loading)));

		ImageButton ibtAdd = (ImageButton) getView()
				.findViewById(R.id.add);
		ibtAdd.setOnClickListener(onibtAddClick);
		// The invite handler is attached, but the button starts hidden.
		ibtAdd.setVisibility(View.GONE);

	}

	/**
	 * The rows come back through receSelectResult, which calls updateUI.
	 */
	@Override
	public void updateData() {
		super.updateData();

		// 从本地获取数据
		mTeamUserMap.getFullUserList(
				DUserInfo.getInstance().getCurSpaceId(), true);
	}

	@Override
	public void updateUI() {
		super.updateUI();

		// update adapter
		adapter.clear();
		if (data != null) {

			// Older platforms fall back to adding the rows one at a time.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				adapter.addAll(data);
			else

				for (Map<String, String> item : data) {
					adapter.add(item);
				}

			// Once cleared, a later updateUI without a new query clears the adapter and shows the
			// empty tip.
			data.clear();
		}

		// When a result leaves no rows, the loading text is replaced by the empty-list tip, and
		// that tip stays as the empty view afterwards.
		if (adapter.getCount() == 0) {
			 list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout)getView().findViewById(R.id.emptyview),
	                     R.string.tip_member_list_empty_main,
	                     R.string.tip_member_list_empty_sub));
		}

	}

	private View.OnClickListener onibtAddClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(getActivity(), AcMembersInvite.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in,
					R.anim.stay);
		}
	};

	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The refreshable list counts its header row in position, so position 1 maps to
			// adapter row 0.
			Map<String, String> item = (Map<String, String>) adapter
					.getItem(position - 1);
			Intent i = new Intent();
			i.setClass(getActivity(), AcMemberDetail.class);
			Bundle b = new Bundle();
			b.putString("user_id", item.get("user_id"));
			i.putExtras(b);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in,
					R.anim.stay);
		}

	};

	//---------------------------------------------------------------------------------------------------
	// UI related END
	//---------------------------------------------------------------------------------------------------

	@Override
	public int getDisplayContentType() {
		// Matches the member menu id that FgNav checks when it hides the member list for spaces of
		// type 1.
		return R.id.lbt_member;
	}

	/**
	 * Without a network, the refresh spinner is stopped and a toast is shown. Otherwise a GET is
	 * sent with the user's base parameters plus team_id, and the reply is handled by
	 * spaceUserListListener.
	 */
	private void getSpaceUserList() {
		if (!WebUtil.isNetworkConnected(getActivity())) {
			list.onRefreshComplete();
			Toast.makeText(getActivity(), R.string.net_not_find_please_set,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (mQueue == null)
			mQueue = Volley.newRequestQueue(getActivity());
		Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
		params.put("team_id", DUserInfo.getInstance().getCurSpaceId());

		WebUtil webUtil = new WebUtil(getActivity(), mQueue);
		webUtil.setMethod(Request.Method.GET).setLoader(null)
				.setUrl("https://www.app.example/api/v6/team/user")
				.setWebCommListener(spaceUserListListener).setParams(params)
				.startNetComm();
	}

	/**
	 * Both callbacks end the pull-to-refresh indicator, whether the request succeeds or fails.
	 */
	private WebUtil.WebCommListener spaceUserListListener = new WebUtil.WebCommListener() {

		@Override
		public boolean onError(String errCode, String errorMsg,
				DialogFragment loader) {
			list.onRefreshComplete();
			return false;
		}

		@Override
		public void onSucess(String response, DialogFragment loader) {
			list.onRefreshComplete();
			// A malformed response throws here and is ignored, so the list keeps its current rows.
			try {
				JSONObject jsonContent = new JSONObject(response);
				writeTeamUserData(jsonContent);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Runs on an AsyncTask. The reply is expected to carry a "data" object keyed by uid, with one
	 * user object per key.
	 */
	private void writeTeamUserData(JSONObject users) {
		AsyncTask<JSONObject, Integer, Integer> asyncWrite = new AsyncTask<JSONObject, Integer, Integer>() {

			@Override
			protected Integer doInBackground(JSONObject... params) {
				// Fresh model instances are used here, so the field mTeamUserMap that serves the
				// UI is not touched from the background thread.
				MTeamUserMap mTeamUserMap = new MTeamUserMap(spaceId);
				MUser mUser = new MUser();

				JSONObject userData = params[0].optJSONObject("data");

				// All rows commit together. Any exception, including a missing "data" object (null
				// userData fails at keys()), skips setTransactionSuccessful, so endTransaction
				// rolls back the whole batch.
				GroupDB.getInstance().getRawDb().beginTransaction();
				try {
					Iterator<String> iter = userData.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						JSONObject jsonItem = userData.optJSONObject(key);

						// MTeamUserMap
						BatchData.fromJsonToTargetModel(
								TTeamUserMap.Table_ID, mTeamUserMap,
								jsonItem);
						mTeamUserMap.setData("uid", key);
						// Matching on user_id plus team_id updates an existing mapping instead of
						// adding a duplicate when the same team is synced again.
						Condition c = new Condition();
						c.rawAdd("user_id", jsonItem.opt("user_id")).rawAdd(
								"team_id", spaceId);
						if (mTeamUserMap.find(c) != null)
							mTeamUserMap.update(c);
						else
							mTeamUserMap.add();

						// create or replace the user
						BatchData.fromJsonToTargetModel(TUser.Table_ID,
								mUser, jsonItem);
						mUser.addOrReplace();
					}
					GroupDB.getInstance().getRawDb().setTransactionSuccessful();
				} catch (Exception e) {

				} finally {
					GroupDB.getInstance().getRawDb().endTransaction();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// Reloads from the database whether or not the write succeeded, so the list shows
				// what was actually stored.
				FgMembers2.this.updateData();
			}

		};

		asyncWrite.execute(users);

	}
}
