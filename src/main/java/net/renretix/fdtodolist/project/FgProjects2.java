/*
 * Lists a space's projects through the CateListFg base, active ones ahead of archived, with a
 * per-row icon that marks archived projects. The base class provides spaceId and listData and
 * takes query results through showRows. This class adds the model, the sort order, the
 * icon-setting adapter, and the intents for creating a project and for opening its detail.
 */
package net.renretix.fdtodolist.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.model.MProject;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.activity.AcProjectDetail;
import net.renretix.fdtodolist.activity.AcProjectEdit;
import net.renretix.fdtodolist.cates.CateListFg;

/**
 * 项目列表：空间里的项目，进行中的在前，归档的在后
 */
public class FgProjects2 extends CateListFg {

	public FgProjects2() {
		super(R.layout.ez_fg_projects, "ProjectsList", R.string.tip_project_list_empty_main, R.string.tip_project_list_empty_sub);
	}

	public static FgProjects2 newInstance(Bundle data) {
		FgProjects2 f = new FgProjects2();
		if (data != null) {
			f.setArguments(data);
		}
		return f;
	}

	@Override
	protected BaseModel newModel() {
		return new MProject(spaceId) {
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList, searchID);
				// Rows go to the base class, which fills listData for the adapter.
				showRows(rsList);
			}
		};
	}

	@Override
	protected String order() {
		// Active projects first, then archived ones; the newest first within each.
		return "status asc, created_at desc";
	}

	@Override
	protected SimpleAdapter newAdapter() {
		return new SimpleAdapter(getActivity(), listData, R.layout.ez_at_projects, new String[] { "name" }, new int[] { R.id.name }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter binds the name; the icon is set afterwards from the same row in
				// listData.
				View v = super.getView(position, convertView, parent);
				// Status 1 is an archived project (AcProjectEdit), shown with the archive mark.
				ImageView ivIcon = (ImageView) v.findViewById(R.id.icon);
				// Both branches set an image, so a recycled row never keeps the icon of its
				// previous project; a missing status counts as active.
				if ("1".equals(listData.get(position).get("status"))) {
					ivIcon.setImageResource(R.drawable.icon_project_archive);
				} else {
					ivIcon.setImageResource(R.drawable.icon_project_active);
				}
				return v;
			}
		};
	}

	/**
	 * 点击添加按钮：在这个空间新建项目
	 */
	@Override
	protected Intent addIntent() {
		Intent i = new Intent(getActivity(), AcProjectEdit.class);
		// The space id goes as a string.
		i.putExtra("team_id", spaceId);
		return i;
	}

	/**
	 * 点击某个项目：项目详情
	 */
	@Override
	protected Intent rowIntent(Map<String, String> row) {
		Intent i = new Intent(getActivity(), AcProjectDetail.class);
		i.putExtra("uid", row.get("uid"));
		// Besides the uid, the project name is passed along to the detail screen.
		i.putExtra("name", row.get("name"));
		return i;
	}

	@Override
	public int getDisplayContentType() {
		return R.id.lbt_project;
	}
}
