package net.renretix.fdtodolist.cates;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.fenvefen.xsqlite.BaseModel;
import cn.fenvefen.xsqlite.Condition;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * 空间记录列表（笔记、项目、地点）的共用部分：列表、查询结果、添加按钮和点击某行。
 * Subclasses give the model, the order, the row adapter and the screens the add button and a row open.
 */
public abstract class CateListFg extends CateBaseFg {

	private final int layoutId;
	private final String pageName;
	private final int emptyMainId;
	private final int emptySubId;

	private SimpleAdapter adapter;

	/** 数据存储类 **/
	private BaseModel model;

	private ListView list;
	/** The rows the list shows; each query result replaces them. **/
	protected ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
	private ArrayList<Map<String, String>> data = null;

	/**
	 * The fragment's layout (with list, emptyview and add), the page name for the statistics and
	 * the two lines shown when the space has no rows.
	 */
	protected CateListFg(int layoutId, String pageName, int emptyMainId, int emptySubId) {
		this.layoutId = layoutId;
		this.pageName = pageName;
		this.emptyMainId = emptyMainId;
		this.emptySubId = emptySubId;
	}

	/** The model of the space's rows; its receSelectResult hands them to showRows. **/
	protected abstract BaseModel newModel();

	/** The order of the select. **/
	protected abstract String order();

	/** The adapter over listData with the row layout. **/
	protected abstract SimpleAdapter newAdapter();

	/** The screen the add button opens. **/
	protected abstract Intent addIntent();

	/** The screen a tapped row opens. **/
	protected abstract Intent rowIntent(Map<String, String> row);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(layoutId, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(pageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(pageName);
	}

	@Override
	protected void init() {
		super.init();

		list = (ListView) getView().findViewById(R.id.list);
		adapter = newAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(onListItemClick);
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) (getView().findViewById(R.id.emptyview)), null, getString(R.string.loading)));

		ImageButton ibtAdd = (ImageButton) getView().findViewById(R.id.add);
		ibtAdd.setOnClickListener(onibtAddClick);

		model = newModel();
	}

	/** A query result: the list shows it. **/
	protected void showRows(ArrayList<Map<String, String>> rsList) {
		data = rsList;
		updateUI();
	}

	@Override
	public void updateData() {
		super.updateData();
		model.order(order()).select(new Condition().rawAdd("team_id", spaceId), true);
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
			list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) (getView().findViewById(R.id.emptyview)), emptyMainId, emptySubId));
		}
	}

	/**
	 * 点击添加按钮
	 */
	private View.OnClickListener onibtAddClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(addIntent());
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	/**
	 * 点击某行
	 */
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			startActivity(rowIntent(listData.get(position)));
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};
}
