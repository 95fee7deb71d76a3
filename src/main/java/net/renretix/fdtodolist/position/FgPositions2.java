package net.renretix.fdtodolist.position;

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
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MPosition;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.activity.AcPositionDetail;
import net.renretix.fdtodolist.activity.AcPositionEdit;
import net.renretix.fdtodolist.cates.CateBaseFg;
import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * 地点列表：空间里的地点，新的在前
 */
public class FgPositions2 extends CateBaseFg {

	private SimpleAdapter adapter;

	/** 数据存储类 **/
	private MPosition mPosition;

	private ListView list;
	/** The rows the list shows; each query result replaces them. **/
	private ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
	private ArrayList<Map<String, String>> data = null;

	private FgPositions2() {
	}

	public static FgPositions2 newInstance(Bundle data) {
		FgPositions2 f = new FgPositions2();
		if (data != null) {
			f.setArguments(data);
		}
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_positions, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PositionsList");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PositionsList");
	}

	@Override
	protected void init() {
		super.init();

		list = (ListView) getView().findViewById(R.id.list);
		adapter = new SimpleAdapter(getActivity(), listData, R.layout.ez_at_positions, new String[] { "name" }, new int[] { R.id.name }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// City and district as AcPositionEdit's reverse geocode stored them.
				Map<String, String> item = listData.get(position);
				StringBuilder sb = new StringBuilder();
				if (item.get("city") != null) {
					sb.append(item.get("city"));
				}
				if (item.get("district") != null) {
					sb.append(item.get("district"));
				}
				((TextView) v.findViewById(R.id.tv_content)).setText(sb.toString());
				return v;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(onListItemClick);
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) (getView().findViewById(R.id.emptyview)), null, getString(R.string.loading)));

		ImageButton ibtAdd = (ImageButton) getView().findViewById(R.id.add);
		ibtAdd.setOnClickListener(onibtAddClick);

		mPosition = new MPosition(spaceId) {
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
		mPosition.order("created_at desc").select(new Condition().rawAdd("team_id", spaceId), true);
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
			list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) (getView().findViewById(R.id.emptyview)), R.string.tip_position_list_empty_main, R.string.tip_position_list_empty_sub));
		}
	}

	/**
	 * 点击添加按钮：在这个空间添加地点
	 */
	private View.OnClickListener onibtAddClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(getActivity(), AcPositionEdit.class);
			i.putExtra("team_id", spaceId);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	/**
	 * 点击某个地点：地点详情
	 */
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent();
			i.setClass(getActivity(), AcPositionDetail.class);
			i.putExtra("uid", listData.get(position).get("uid"));
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	@Override
	public int getDisplayContentType() {
		return R.id.lbt_position;
	}
}
