/*
 * Lets the user pick one project for a task and returns it as an activity result, in the same way
 * as the position picker but querying projects by team and current user id. onCreate turns the
 * left-edge swipe-back on, seeds the selection from the incoming id/name extras and an optional
 * "team_id" override, then init builds the header, adapter and an MProject model whose
 * receSelectResult callback fills the list. onResume requeries each time. Tapping a row or the
 * clear header calls finishAndPassSetting, which puts the first selected entry, or nothing, into
 * the result.
 */
package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MProject;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

import net.renretix.fdtodolist.activity.AcProjectEdit;
import net.renretix.fdtodolist.adapter.AdapterListChooser;
import net.renretix.fdtodolist.widget.CWEmptyView;

public class EzAcTaskProject extends EzAcTaskPropertyBase {

	/**
	 * Used both to read the preselected project from the incoming extras and to write the choice
	 * into the result.
	 */
	public static final String Key_SelProjectId = "selprojectid";
	public static final String Key_SelProjectName = "selprojectname";

	private Context mContext;
	/**
	 * Starts as the current space id; a "team_id" extra overrides it. It is passed to the query
	 * and to the project edit screen.
	 */
	private String teamId;
	/**
	 * Passed into the adapter so the adapter and this activity share one selection list. Only its
	 * first entry is returned.
	 */
	private final ArrayList<Map<String, String>> selectedItem = new ArrayList<Map<String, String>>();
	private AdapterListChooser adapter;
	private MProject mProjcet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ez_ac_taskproject);
		// Only a swipe from the left edge closes the screen.
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mContext = this;
		teamId = DUserInfo.getInstance().getCurSpaceId();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey(Key_SelProjectId)) {
				String id = b.getString(Key_SelProjectId);
				Map<String, String> item = new HashMap<String, String>();
				// The map uses the "uid"/"name" keys the result is built from. Without a name
				// extra, the returned name would be null.
				item.put("uid", id);
				if (b.containsKey(Key_SelProjectName)) {
					item.put("name",b.getString(Key_SelProjectName));
				}
				selectedItem.add(item);
			}
			if (b.containsKey("team_id")) {
				teamId = b.getString("team_id");
			}
		}
		// Called after teamId is final, since the MProject model is constructed with it.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The query is scoped by team and current user. It reruns on each resume so projects added
		// elsewhere show up.
		mProjcet.selectProjectListWithSequence(teamId, DUserInfo.getInstance()
				.getUserIdAsStr(), 0, true);
		MobclickAgent.onPageStart("TaskAttrProject");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskAttrProject");
		MobclickAgent.onPause(this);
	}

	private void init(){
		setWinTitle(R.string.ez_task_project_wintitle);
		final ListView lv = (ListView) findViewById(R.id.list);

		final LinearLayout lvHeader = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.ez_it_list_header_add_clear, null);
		((TextView) lvHeader.findViewById(R.id.tv_addtip)).setText(R.string.label_select_project_add);
		((TextView) lvHeader.findViewById(R.id.tv_cleartip)).setText(R.string.label_select_project_clear);
		LinearLayout lbtAdd = (LinearLayout) lvHeader
				.findViewById(R.id.add);
		LinearLayout lbtClear = (LinearLayout) lvHeader
				.findViewById(R.id.clear);
		lbtAdd.setOnClickListener(onHeadItemClick);
		lbtClear.setOnClickListener(onHeadItemClick);
		// Must come before setAdapter; older platform versions refuse a header added afterwards.
		lv.addHeaderView(lvHeader);

		adapter = new AdapterListChooser(this, R.layout.ez_at_chooser_single,
				new ArrayList<Map<String, String>>(), false,selectedItem);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(onListItemClick);

		// The loading text shows until receSelectResult replaces it with rows or with the
		// empty-list tips.
		CWEmptyView.buildSimpleEmptyView((LinearLayout) findViewById(R.id.emptyview), null, getString(R.string.loading))
				.setVisibility(View.VISIBLE);

		mProjcet = new MProject(teamId) {
			@Override
			public void receSelectResult(
					final ArrayList<Map<String, String>> rsList,
					final int searchID) {
				super.receSelectResult(rsList, searchID);
				// The adapter is emptied before refilling so successive queries replace rows
				// rather than append them.
				adapter.clear();
				if (rsList != null && rsList.size() > 0) {
					for (Map<String, String> rs : rsList) {
						adapter.add(rs);
					}
					findViewById(R.id.emptyview).setVisibility(View.GONE);
				} else {
					CWEmptyView.buildSimpleEmptyView(
							(LinearLayout) findViewById(R.id.emptyview),
							R.string.tip_select_project_list_empty_main,
							R.string.tip_select_project_list_empty_sub)
							.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
		};
	}
	
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			final LinearLayout lcChecker = (LinearLayout) view
					.findViewById(R.id.ez_at_chooser_lc_checker);
			if (!lcChecker.isSelected())
				lcChecker.setSelected(true);
			// The position includes the header row because the item is fetched through the list
			// rather than the adapter.
			adapter.addSelectedItem((Map<String, String>) parent
					.getItemAtPosition(position));
			finishAndPassSetting();
		}
	};


	private View.OnClickListener onHeadItemClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.add) {
				final Intent i = new Intent();
				// The edit screen receives the team id. No result is requested; the next onResume
				// query shows what was added.
				i.setClass(mContext, AcProjectEdit.class);
				Bundle b = new Bundle();
				b.putString("team_id", teamId);
				i.putExtras(b);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.stay);
			} else if (v.getId() == R.id.clear) {
				// Clearing sends back an empty bundle, so the caller sees no project selected.
				selectedItem.clear();
				finishAndPassSetting();
			}
		}
	};
	
	@Override
	protected void finishAndPassSetting() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		// Only the first selection is used; an empty list yields RESULT_OK with no extras.
		if (selectedItem.size() > 0) {
			b.putString(Key_SelProjectId, selectedItem.get(0).get("uid"));
			b.putString(Key_SelProjectName, selectedItem.get(0).get("name"));
		}
		i.putExtras(b);
		setResult(Activity.RESULT_OK, i);
		super.finishAndPassSetting();
	}
}
