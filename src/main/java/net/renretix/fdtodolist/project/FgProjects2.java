package net.renretix.fdtodolist.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MProject;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.activity.AcProjectDetail;
import net.renretix.fdtodolist.activity.AcProjectEdit;
import net.renretix.fdtodolist.cates.CateBaseFg;
import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * 项目列表：空间里的项目，进行中的在前，归档的在后
 */
public class FgProjects2 extends CateBaseFg {

	private SimpleAdapter adapter;

	/** 数据存储类 **/
	private MProject mProject;

	private ListView list;
	/** The rows the list shows; each query result replaces them. **/
	private ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
	private ArrayList<Map<String, String>> data = null;

	private FgProjects2() {
	}

	public static FgProjects2 newInstance(Bundle data) {
		FgProjects2 f = new FgProjects2();
		if (data != null) {
			f.setArguments(data);
		}
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_projects, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ProjectsList");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ProjectsList");
	}

	@Override
	protected void init() {
		super.init();

		list = (ListView) getView().findViewById(R.id.list);
		adapter = new SimpleAdapter(getActivity(), listData, R.layout.ez_at_projects, new String[] { "name" }, new int[] { R.id.name }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Status 1 is an archived project (AcProjectEdit), shown with the archive mark.
				ImageView ivIcon = (ImageView) v.findViewById(R.id.icon);
				if ("1".equals(listData.get(position).get("status"))) {
					ivIcon.setImageResource(R.drawable.icon_project_archive);
				} else {
					ivIcon.setImageResource(R.drawable.icon_project_active);
				}
				return v;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(onListItemClick);
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) (getView().findViewById(R.id.emptyview)), null, getString(R.string.loading)));

		ImageButton ibtAdd = (ImageButton) getView().findViewById(R.id.add);
		ibtAdd.setOnClickListener(onibtAddClick);

		mProject = new MProject(spaceId) {
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList, searchID);
				data = rsList;
				updateUI();
			}
		};
	}

	@Override
	public void updateData() {
		super.updateData();
		// Active projects first, then archived ones; the newest first within each.
		mProject.order("status asc, created_at desc").select(new Condition().rawAdd("team_id", spaceId), true);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		if (data != null) {
			listData.clear();
			listData.addAll(data);
			data = null;
			adapter.notifyDataSetChanged();
		}
		if (adapter.getCount() == 0) {
			list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) (getView().findViewById(R.id.emptyview)), R.string.tip_project_list_empty_main, R.string.tip_project_list_empty_sub));
		}
	}

	/**
	 * 点击添加按钮：在这个空间新建项目
	 */
	private View.OnClickListener onibtAddClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(getActivity(), AcProjectEdit.class);
			i.putExtra("team_id", spaceId);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	/**
	 * 点击某个项目：项目详情
	 */
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent();
			i.setClass(getActivity(), AcProjectDetail.class);
			i.putExtra("uid", listData.get(position).get("uid"));
			i.putExtra("name", listData.get(position).get("name"));
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	@Override
	public int getDisplayContentType() {
		return R.id.lbt_project;
	}
}
