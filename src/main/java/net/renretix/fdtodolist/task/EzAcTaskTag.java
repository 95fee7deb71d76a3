/*
 * Lets the user pick up to five tags for a task, either from the team's stored tags or by typing
 * new ones. Tags passed in as parcelable extras are collected into selectedTags, which is handed
 * both to the TagListView at the top and to the checkable list adapter below. Each widget
 * refreshes the other when the selection changes. On init, an MTag query filtered by team_id fills
 * the list through receSelectResult. On confirm, new tags are matched to stored names or inserted
 * in one transaction, and the whole selection is returned with RESULT_OK.
 */
package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTag;

import com.norvitia.lib.tagview.widget.TagListView;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import net.renretix.fdtodolist.adapter.AdapterListChooserTag;
import net.renretix.fdtodolist.task.data.ParcelableTag;
import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * 添加 Tag 属性
 */
public class EzAcTaskTag extends EzAcTaskPropertyBase {
	public static final String Key_Tags = "tags";
	public static final int MaxTag_Num = 5;
	/**
	 * Holds every selected tag as a map with "name" and "uid" keys; a uid of "-1" marks a tag that
	 * is not yet stored.
	 */
	private final ArrayList<Map<String, String>> selectedTags = new ArrayList<Map<String, String>>();
	private AdapterListChooserTag adapter;
	private ListView list;
	private MTag mTag;
	private TagListView mTagListView;
	private String teamId;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_tasktag);
		// left edge
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mContext = this;
		// Defaults to the current space; a "team_id" extra in the Intent replaces it below.
		teamId= DUserInfo.getInstance().getCurSpaceId() ;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(Key_Tags)) {
				ArrayList<ParcelableTag> ptags = extras
						.getParcelableArrayList(Key_Tags);
				if (ptags != null) {
					for (int i = 0; i < ptags.size(); i++) {
						selectedTags.add(ptags.get(i).getData());
					}
				}
			}
			if(extras.containsKey("team_id"))
			{
				teamId=extras.getString("team_id");
			}
		}

		init();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TaskAttrTag");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskAttrTag");
		MobclickAgent.onPause(this);
	}

	private void init() {
		setWinTitle(R.string.ez_task_tag_wintitle);
		setFootBarLabel(R.string.cancel, R.string.ok);
		mTagListView = (TagListView) findViewById(R.id.tags);
		mTagListView.setDeleteMode(true);
		mTagListView.setIsInputMode(true);
		mTagListView.setHint(getString(R.string.tip_select_tag));

		mTagListView.initTags(selectedTags, false);
		mTagListView.setOnTagChangeListener(onTagsChangeListener);
		mTagListView.setMaxTagNum(MaxTag_Num);
		mTagListView.setExceedTip(getString(R.string.tip_tag_maxnum_reached,
				MaxTag_Num));

		list = (ListView) findViewById(R.id.list);
		adapter = new AdapterListChooserTag(mContext,
				R.layout.ez_at_chooser_multi, new ArrayList<Map<String, String>>(),
				true, selectedTags);
		list.setAdapter(adapter);
		list.setOnItemClickListener(onListItemClick);
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout)findViewById(R.id.emptyview), null,
				getString(R.string.loading)));
		// Overrides receSelectResult to refill the adapter from the query result; on a null or
		// empty result the empty view switches from the loading text to the empty-list tip.
		mTag = new MTag(teamId) {
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList,searchID);
				adapter.clear();
				if (rsList != null && rsList.size() > 0) {
					for (Map<String, String> item : rsList) {
						adapter.add(item);
					}
				}
				else
				{
					list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout)findViewById(R.id.emptyview),
							R.string.tip_select_tag_list_empty_main, R.string.tip_select_tag_list_empty_sub));
				}
				adapter.notifyDataSetChanged();
			}
		};
		Condition condition=new Condition();
		condition.rawAdd("team_id", teamId);
		mTag.select(condition, true);
	}

	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LinearLayout lcChecker = (LinearLayout) view
					.findViewById(R.id.ez_at_chooser_lc_checker);
			// A click is allowed while under the limit, or on a row that is already checked, so
			// unchecking still works at the limit. For example, with 5 tags selected, clicking an
			// unchecked row only shows the toast.
			if (selectedTags.size() < MaxTag_Num || lcChecker.isSelected()) {
				lcChecker.setSelected(!lcChecker.isSelected());
				if (lcChecker.isSelected()) {
					adapter.addSelectedItem((Map<String, String>) parent
							.getItemAtPosition(position));
				} else {
					adapter.removeSelectedItem((Map<String, String>) parent
							.getItemAtPosition(position));
				}
				mTagListView.updateDisplay();
			} else {
				Toast.makeText(
						mContext,
						getString(R.string.tip_tag_maxnum_reached, MaxTag_Num),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private TagListView.OnTagsChanged onTagsChangeListener = new TagListView.OnTagsChanged() {

		@Override
		public void onTagsChanged(ArrayList<Map<String, String>> tags) {
			// Tags edited in the tag view (for example, deleted) must be reflected in the list's
			// checkboxes, so the list is redrawn.
			adapter.notifyDataSetChanged();

		}
	};

	@Override
	protected void finishAndPassSetting() {
		// Text typed but not yet committed as a tag is kept as a new tag with uid "-1"; this path
		// does not check MaxTag_Num.
		String unAddedTag = mTagListView.getUnAddedTag();
		if (!TextUtils.isEmpty(unAddedTag)) {
			Map<String, String> unAddedItem = new HashMap<String, String>();
			unAddedItem.put("name", unAddedTag);
			unAddedItem.put("uid", "-1");
			selectedTags.add(unAddedItem);

		}

		// Must run before the insert loop, so that a typed name matching a stored tag takes that
		// tag's uid and is not inserted again.
		checkTagExist();
		// Long.parseLong throws NumberFormatException if teamId is not numeric.
		MTag mTag = new MTag(Long.parseLong(teamId));
		mTag.setSync(true);

		try {
			// All inserts share one transaction; if setTransactionSuccessful is not reached,
			// endTransaction in the finally block discards them.
			GroupDB.getInstance().getRawDb().beginTransaction(); 
			for (int i = 0; i < selectedTags.size(); i++) {
				if (selectedTags.get(i).get("uid").equals("-1")) {
					mTag.setData("name",
							selectedTags.get(i).get("name"))
							.setData("team_id", teamId).add();
					// The uid becomes "1" so the tag no longer counts as new; the inserted row's
					// own id is not read back here.
					selectedTags.get(i).put("uid", "1");
				}
			}    
			GroupDB.getInstance().getRawDb().setTransactionSuccessful(); 
		} finally {
			GroupDB.getInstance().getRawDb().endTransaction(); 
		}
		// Each map is wrapped in a ParcelableTag and returned under Key_Tags, the same key that
		// was read in onCreate.
		ArrayList<ParcelableTag> tempTags = new ArrayList<ParcelableTag>();
		for (int i = 0; i < selectedTags.size(); i++) {
			ParcelableTag tempTag = new ParcelableTag();
			tempTag.setData(selectedTags.get(i));
			tempTags.add(tempTag);
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(Key_Tags, tempTags);
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		super.finishAndPassSetting();
	}

	private void checkTagExist() {
		// There is nothing to match when no tags are selected or the list holds no stored tags.
		if (selectedTags.size() == 0 || adapter.getCount() == 0) {
			return;
		}
		for (int i = 0; i < selectedTags.size(); i++) {
			Map<String, String> sItem = selectedTags.get(i);
			if (sItem.get("uid").equals("-1")) {
				for (int j = 0; j < adapter.getCount(); j++) {
					Map<String, String> rItem = adapter.getItem(j);
					// Names are compared exactly. Typed "work" against a stored {name: work, uid:
					// 12} takes uid 12; if several stored tags share a name, the last one wins.
					if (rItem.get("name").equals(
							sItem.get("name"))) {
						sItem.put("uid",
								rItem.get("uid"));
					}

				}
			}

		}

	}

}
