/*
 * Member list for one space: newInstance stores the space id and admin id as arguments, and initUI
 * reads them back, binds an initially empty AdapterMemberManager to the list, then asks an
 * MTeamUserMap to load the full user list for the team. The loaded rows arrive through the
 * overridden receSelectResult, which replaces the adapter's contents. The adapter's remove buttons
 * open a confirmation dialog.
 */
package net.renretix.fdtodolist.space;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTeamUserMap;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.adapter.AdapterMemberManager;
import net.renretix.fdtodolist.common.fg.FgDialogSimple;
import net.renretix.fdtodolist.fragment.FgLoaderDialog;

public class FgSpaceDetailMembers extends FgSpaceDetail {
	private final static int DialogId_RemoveMember = 1;
	
	private String teamId;
	private String adminId;
	
	private ListView listView;
	private AdapterMemberManager adapter;
	private MTeamUserMap mTeamUserMap;

	public static FgSpaceDetailMembers newInstance(String spaceId, String adminId) {
		FgSpaceDetailMembers fragment = new FgSpaceDetailMembers();

		Bundle args = new Bundle();
		args.putString("id", spaceId);
		args.putString("user_id", adminId);
		
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
								ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.ez_ac_members_manage, container, false);
	}

	@Override
	protected void initUI() {
		// super.initUI wires the back button before this subclass sets up its own views.
		super.initUI();
		
		Bundle b = getArguments();
		if (b != null) {
			teamId = b.getString("id");
			adminId = b.getString("user_id");
		}
		
		listView = (ListView)getView().findViewById(R.id.memberlist);
		
		adapter = new AdapterMemberManager(getActivity(),R.layout.ez_at_members_manage, new ArrayList<Map<String,String>>(), adminId, onbtRemoveClick);
		listView.setAdapter(adapter);
		
		// The map is built with the currently selected space id from DUserInfo, while the query
		// below uses teamId from the arguments.
		mTeamUserMap = new MTeamUserMap(DUserInfo.getInstance().getCurSpaceIdAsLong()) {
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList, searchID);
				
				// Clearing first makes each result replace the list instead of adding to it.
				adapter.clear();
				// ArrayAdapter.addAll exists only from API 11 (Honeycomb), so older devices add
				// the rows one at a time.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adapter.addAll(rsList);
				} else {
					for(Map<String, String> item : rsList) {
						adapter.add(item);
					}
				}
			}
		};
				
		mTeamUserMap.getFullUserList(teamId, true);
	}
	
	private View.OnClickListener onbtClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			loaderDialog = FgLoaderDialog.newInstance("正在修改...");
			loaderDialog.show(getChildFragmentManager(), "dialog");
		}
	};
	
	private View.OnClickListener onbtRemoveClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Integer position = (Integer)v.getTag();
			// The button's tag holds the row position; a missing or negative tag does nothing.
			if (position != null && position.intValue() >= 0) {

				FragmentManager fm = getChildFragmentManager();
				// The dialog carries DialogId_RemoveMember as its id and is shown through the
				// child fragment manager with an empty tag.
				FgDialogSimple.newInstance(DialogId_RemoveMember, getString(R.string.label_space_quit), getString(R.string.tip_space_quit_intro), getString(R.string.btlabel_space_quit), getString(R.string.cancel)).show(fm, "");
				
			}
		}
	};

	
}
