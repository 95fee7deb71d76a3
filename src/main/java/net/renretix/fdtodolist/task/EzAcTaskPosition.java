/*
 * Lets the user pick one position for a task from a list queried by team id, and hands the choice
 * back to the caller as an activity result. onCreate seeds the selection from the incoming extras
 * and an optional "team_id" override, then init builds the list with an add/clear header and an
 * MPosition model whose overridden receSelectResult refills the adapter. onResume reruns the query
 * each time, so positions created on the edit screen appear on return. Tapping a row or the clear
 * header ends the screen through finishAndPassSetting, which copies the first selected entry, if
 * any, into the result extras.
 */
package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MPosition;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.activity.AcPositionEdit;
import net.renretix.fdtodolist.adapter.AdapterListChooser;
import net.renretix.fdtodolist.widget.CWEmptyView;

public class EzAcTaskPosition extends EzAcTaskPropertyBase {

	//返回数据key 参数key值
	public static final String Key_SelPositionId = "positionid";
	/**
	 * These keys are read from the incoming extras and written back into the result bundle, so
	 * caller and result use the same names.
	 */
	public static final String Key_SelPositionName = "positionname";

	private Context mContext;
	/**
	 * Defaults to the current space id and is replaced by a "team_id" extra when one is given. It
	 * scopes the query and is forwarded to the add screen.
	 */
	private String teamId;
	/**
	 * Shared with the adapter through its constructor. finishAndPassSetting reads only index 0.
	 */
	private final ArrayList<Map<String, String>> selectedItem = new ArrayList<Map<String, String>>();
	private AdapterListChooser adapter;
	/**
	 * Created in init, which onCreate calls before any onResume, so the query there always has a
	 * model.
	 */
	private MPosition mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_taskposition);
		mContext = this;
		teamId = DUserInfo.getInstance().getCurSpaceId();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey(Key_SelPositionId)) {
				final String id = b.getString(Key_SelPositionId);
				final Map<String, String> item = new HashMap<String, String>();
				// Uses the same "uid"/"name" keys that finishAndPassSetting reads. If no name
				// extra is passed, "name" is absent and a finish without tapping a row returns a
				// null name.
				item.put("uid", id);
				if (b.containsKey(Key_SelPositionName)) {
					item.put("name", b.getString(Key_SelPositionName));
				}
				selectedItem.add(item);
			}
			if (b.containsKey("team_id")) {
				teamId = b.getString("team_id");
			}
		}
		// Must run after teamId is settled, because the MPosition model and the header's add
		// action both use it.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Condition c = new Condition();
		c.rawAdd("team_id", teamId);
		// Runs on every resume, not just the first, so the list is refreshed after returning from
		// the add screen.
		mPosition.select(c, true);
		MobclickAgent.onPageStart("TaskAttrPosition");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskAttrPosition");
		MobclickAgent.onPause(this);
	}

	private void init() {
		final ListView lv = (ListView) findViewById(R.id.list);

		final LinearLayout lvHeader = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.ez_it_list_header_add_clear, null);
		 ((TextView) lvHeader.findViewById(R.id.tv_addtip)).setText(R.string.label_select_position_add);
		 ((TextView) lvHeader.findViewById(R.id.tv_cleartip)).setText(R.string.label_select_position_clear);
		LinearLayout lbtAdd = (LinearLayout) lvHeader
				.findViewById(R.id.add);
		LinearLayout lbtClear = (LinearLayout) lvHeader
				.findViewById(R.id.clear);
		lbtAdd.setOnClickListener(onHeadItemClick);
		lbtClear.setOnClickListener(onHeadItemClick);
		// The header is added before setAdapter because older platform versions reject
		// addHeaderView after an adapter is set.
		lv.addHeaderView(lvHeader);

		// The adapter starts empty; rows arrive only through receSelectResult.
		adapter = new AdapterListChooser(this, R.layout.ez_at_chooser_single,
				new ArrayList<Map<String, String>>(), false, selectedItem);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(onListItemClick);

		setWinTitle(R.string.ez_task_position_wintitle);

		// A loading placeholder stays visible until the first query result replaces or hides it.
		CWEmptyView.buildSimpleEmptyView((LinearLayout) findViewById(R.id.emptyview), null, getString(R.string.loading))
				.setVisibility(View.VISIBLE);

		mPosition = new MPosition(teamId) {
			@Override
			public void receSelectResult(
					final ArrayList<Map<String, String>> rsList,
					final int searchID) {
				super.receSelectResult(rsList, searchID);
				// Clearing first keeps repeated resumes from stacking duplicate rows.
				adapter.clear();
				if (rsList != null && rsList.size() > 0) {
					for (Map<String, String> rs : rsList) {
						adapter.add(rs);
					}
					findViewById(R.id.emptyview).setVisibility(View.GONE);
				} else {
					// A null or empty result swaps the loading text for the empty-list tips.
					CWEmptyView.buildSimpleEmptyView(
							(LinearLayout) findViewById(R.id.emptyview),
							R.string.tip_select_position_list_empty_main,
							R.string.tip_select_position_list_empty_sub)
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
			// getItemAtPosition goes through the list, so the header row is counted in position.
			// The tapped row's map is handed to the adapter's selection before finishing.
			adapter.addSelectedItem((Map<String, String>) parent
					.getItemAtPosition(position));
			finishAndPassSetting();
		}
	};

	private View.OnClickListener onHeadItemClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The add screen is started without asking for a result. A newly created position is
			// picked up by the onResume query instead.
			if (v.getId() == R.id.add) {
				final Intent i = new Intent();
				i.setClass(mContext, AcPositionEdit.class);
				Bundle b = new Bundle();
				b.putString("team_id", teamId);
				i.putExtras(b);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.stay);
			} else if (v.getId() == R.id.clear) {
				// An emptied selection makes the result carry no keys, meaning "no position".
				selectedItem.clear();
				finishAndPassSetting();
			}
		}
	};

	@Override
	protected void finishAndPassSetting() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		// With nothing selected, the result is still RESULT_OK but has an empty bundle.
		if (selectedItem.size() > 0) {
			b.putString(Key_SelPositionId, selectedItem.get(0).get("uid"));
			b.putString(Key_SelPositionName, selectedItem.get(0).get("name"));
		}
		Log.d("ICY", "the position selected data is:" + b.toString());
		i.putExtras(b);
		setResult(Activity.RESULT_OK, i);
		// The base class then finishes with the slide-out animation.
		super.finishAndPassSetting();
	}
}
