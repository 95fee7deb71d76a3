/*
 * Shows the tag list for the current spaceId and opens the tag edit or tag detail screens. init
 * builds an empty adapter and an MTag whose receSelectResult override stores each query result in
 * data and calls updateUI. updateData starts that query through selectTagList, so rows appear only
 * when MTag delivers the result. updateUI then moves data into the adapter.
 */
package net.renretix.fdtodolist.tag;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.fenvefen.xsqlite.model.MTag;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.activity.AcTagDetail;
import net.renretix.fdtodolist.activity.AcTagEdit;
import net.renretix.fdtodolist.adapter.AdapterTags;
import net.renretix.fdtodolist.cates.CateBaseFg;
import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * 标签列表
 */

public class FgTags extends CateBaseFg {
	
	private AdapterTags adapter;
	
	/** 数据存储类 **/
	private MTag mTag;
	
	private ListView list;
	/**
	 * Holds the latest query result until updateUI copies it into the adapter and empties it.
	 */
	private ArrayList<Map<String, String>> data = null;

	/**
	 * Callers should use newInstance; the framework uses this constructor when it recreates the fragment.
	 */
	public FgTags() {
	}
	
	public static FgTags newInstance(Bundle data) {
		
		FgTags f = new FgTags();

		// A null bundle leaves the fragment without arguments.
		if (data != null) {
			f.setArguments(data);
		}

		return f;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_tags, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// 统计页面
		MobclickAgent.onPageStart("TagsList");
	}

	@Override
	public void onPause() {
		super.onPause();

		// 统计页面
		MobclickAgent.onPageEnd("TagsList");
	}

	/**
	 * 初始化界面
	 */
	@Override
	protected void init() {
		super.init();

		list = (ListView) getView().findViewById(R.id.fg_tags_list);
		adapter = new AdapterTags(getActivity(), R.layout.ez_at_tags, new ArrayList<Map<String, String>>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(onListItemClick);
		// Until a result arrives, the empty view shows the loading text.
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) (getView().findViewById(R.id.emptyview)), null, getString(R.string.loading)));

		ImageButton ibtAdd = (ImageButton) getView().findViewById(R.id.add);
		ibtAdd.setOnClickListener(onibtAddClick);
		// spaceId comes from CateBaseFg; this override is the path by which query results reach
		// the fragment.
		mTag = new MTag(spaceId){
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
		
		// The result comes back through the receSelectResult override set up in init, not as a
		// return value.
		mTag.selectTagList(spaceId, true);
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		
		// The adapter is rebuilt from scratch on each call, so no stale rows remain.
		adapter.clear();
		if (data != null) {
			// ArrayAdapter.addAll exists only from API 11, so older devices add the rows one by
			// one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				adapter.addAll(data);
			} else {
				for (Map<String, String> tag : data) {
					adapter.add(tag);
				}
			}
			// data is emptied after the copy, so a second updateUI with no new result clears the
			// adapter and shows the empty message.
			data.clear();
		}
		// When the adapter ends up empty, the empty view switches from the loading text to the
		// no-tags messages.
		if (adapter.getCount() == 0) {
			list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) (getView().findViewById(R.id.emptyview)), R.string.tip_tag_list_empty_main, R.string.tip_tag_list_empty_sub));
		}
	}

	/**
	 * 点击添加按钮
	 */
	private View.OnClickListener onibtAddClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(getActivity(), AcTagEdit.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	/**
	 * 点击某条标签
	 * */
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent();
			i.setClass(getActivity(), AcTagDetail.class);
			Bundle b = new Bundle();
			// The detail screen receives the row's tag_name value under the key "name".
			b.putString("name", adapter.getItem(position).get("tag_name"));
			i.putExtras(b);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	/* (non-Javadoc)
	 * @see net.renretix.fdtodolist.cates.CateBaseFg#getDisplayContentType()
	 */
	@Override
	public int getDisplayContentType() {
		return R.id.lbt_tag;
	}
}
