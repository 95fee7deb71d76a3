/*
 * Lets the user pick task members from the team's user list, with several allowed at once, and
 * returns the picks to the caller. onCreate seeds selectedData from the parcelable extras and
 * takes the owner id and team id from the extras, defaulting to the current user and the current
 * space. init builds a tag strip and a checkable list, both from selectedData, then loads the team
 * users asynchronously. List taps change the selection through the adapter and refresh the strip;
 * tag deletions redraw the list. finishAndPassSetting wraps the selection and sets it as the
 * result.
 */
package net.renretix.fdtodolist.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTeamUserMap;

import com.norvitia.lib.tagview.widget.TagListView;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.renretix.fdtodolist.adapter.AdapterMemberChooser;
import net.renretix.fdtodolist.task.data.ParcelableMember;
import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * 设置任务负责人，可进行多选
 */
public class EzAcTaskMemberset extends EzAcTaskPropertyBase {
	/**
	 * Keys for the members list passed in and handed back, and for the owner id that is left out
	 * of the choices.
	 */
	public static final String Key_Members = "members";
	public static final String Key_OwnerId = "owner";

	private AdapterMemberChooser adapter;
	private ArrayList<Map<String, String>> dataLoaded;
	private ListView list;
	private Context mContext;
	private String ownerId, spaceId;
	/**
	 * Selected members, seeded from the extras and returned by finishAndPassSetting; both the tag
	 * strip and the adapter are built from this list.
	 */
	private final ArrayList<Map<String, String>> selectedData = new ArrayList<Map<String, String>>();
	private MTeamUserMap mTeamUserMap;

	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LinearLayout lcChecker = (LinearLayout) view.findViewById(R.id.checker);
			// In multi-choice mode a tap flips the row's checker, and the member is added or
			// removed to match.
			if (adapter.isMultiChoice()) {
				lcChecker.setSelected(lcChecker.isSelected() ? false : true);

				if (lcChecker.isSelected()) {
					adapter.addSelectedItem((Map) parent.getItemAtPosition(position));
				} else {
					adapter.removeSelectedItem((Map) parent.getItemAtPosition(position));
				}
			} else {
				// 非多选模式下不可取消选择
				if (!lcChecker.isSelected()) {
					lcChecker.setSelected(true);
				}
				adapter.addSelectedItem((Map) parent.getItemAtPosition(position));
			}
			// The tag strip is redrawn after each tap so that it matches the selection.
			mTagListView.updateDisplay();
		}

	};
	private TagListView mTagListView;
	private TagListView.OnTagsChanged onTagsChangeListener = new TagListView.OnTagsChanged() {

		@Override
		public void onTagsChanged(ArrayList<Map<String, String>> data) {
			// A deletion in the tag strip is shown in the row checkers by redrawing the list.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_taskmemberset);

		mContext = this;
		// Defaults to the current space and the current user as owner; extras can override both
		// below.
		spaceId = DUserInfo.getInstance().getCurSpaceId();
		ownerId = DUserInfo.getInstance().getUserIdAsStr();

		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey(Key_Members)) {
				ArrayList<ParcelableMember> pmembers = b
						.getParcelableArrayList(Key_Members);
				if (pmembers != null) {
					for (int i = 0; i < pmembers.size(); i++) {
						selectedData.add(pmembers.get(i).getData());
					}
				}
			}

			if (b.containsKey(Key_OwnerId)) {
				ownerId = b.getString(Key_OwnerId);
			}

			if (b.containsKey("team_id")) {
				spaceId = b.getString("team_id");
			}
		}

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TaskAttrMemberSet"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskAttrMemberSet");
		MobclickAgent.onPause(this);
	}

	private void init() {
		setWinTitle(R.string.ez_task_setmemeber_wintitle);
		setFootBarLabel(R.string.cancel, R.string.ok);

		mTagListView = (TagListView) findViewById(R.id.members);
		mTagListView.setKeys("nickname", "user_id");
		mTagListView.setDeleteMode(true);// for delete item
		mTagListView.setIsInputMode(false);// only list mode
		mTagListView.setHint(getString(R.string.hint_member_select));
		mTagListView.initTags(selectedData, false);
		mTagListView.setOnTagChangeListener(onTagsChangeListener);

		list = (ListView) findViewById(R.id.list);
		// The adapter starts with an empty list; rows arrive later in receSelectResult.
		adapter = new AdapterMemberChooser(mContext, R.layout.ez_at_chooser_multi_member, new ArrayList<Map<String, String>>(), true, selectedData);
		list.setAdapter(adapter);
		list.setOnItemClickListener(onListItemClick);
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) findViewById(R.id.emptyview), null,
				getString(R.string.loading)));

		mTeamUserMap = new MTeamUserMap(spaceId) {
			// Runs when the team user query returns: it removes the owner, then refills the
			// adapter or shows the empty-list message.
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList, searchID);
				dataLoaded = rsList;

				// dataLoaded is the same list as rsList, so the owner is already gone from rsList
				// before the rows are added.
				removeOwner(dataLoaded, ownerId);

				adapter.clear();

				if (rsList != null && rsList.size() > 0) {
					Iterator<Map<String, String>> i = rsList.iterator();
					while (i.hasNext()) {
						adapter.add(i.next());
					}
				} else {
					list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) findViewById(R.id.emptyview),
							R.string.tip_select_member_list_empty_main, R.string.tip_select_member_list_empty_sub));
				}
			};
		};
		// Starts the user query for the space; its result comes back through receSelectResult
		// above.
		mTeamUserMap.getFullUserList(spaceId, true);
	}

	@Override
	protected void finishAndPassSetting() {
		// 回传选中的负责人
		ArrayList<ParcelableMember> tempMembers = new ArrayList<ParcelableMember>();
		// Each selected map is wrapped in a ParcelableMember so that the list can travel in the
		// result Intent.
		for (int i = 0; i < selectedData.size(); i++) {
			ParcelableMember tempMember = new ParcelableMember();
			tempMember.setData(selectedData.get(i));
			tempMembers.add(tempMember);
		}

		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putParcelableArrayList(Key_Members, tempMembers);
		i.putExtras(b);

		setResult(RESULT_OK, i);
		super.finishAndPassSetting();
	}

	/**
	 * Removes only the first entry whose user_id equals id; for example, [u1,u2,u3] with u2 gives
	 * [u1,u3]. Breaking right after the removal keeps the loop from reading the shifted elements.
	 */
	private void removeOwner(ArrayList<Map<String, String>> data, String id) {
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).get("user_id").equals(id)) {
					data.remove(i);
					break;
				}
			}
		}
	}

}
