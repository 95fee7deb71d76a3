package net.renretix.fdtodolist.note;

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

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MNote;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.activity.AcNoteEdit;
import net.renretix.fdtodolist.cates.CateBaseFg;
import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * 笔记列表：空间里的笔记，新的在前
 */
public class FgNotes2 extends CateBaseFg {

	private SimpleAdapter adapter;

	/** 数据存储类 **/
	private MNote mNote;

	private ListView list;
	/** The rows the list shows; each query result replaces them. **/
	private ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();
	private ArrayList<Map<String, String>> data = null;

	private FgNotes2() {
	}

	public static FgNotes2 newInstance(Bundle data) {
		FgNotes2 f = new FgNotes2();
		if (data != null) {
			f.setArguments(data);
		}
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_notes, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("NotesList");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NotesList");
	}

	@Override
	protected void init() {
		super.init();

		list = (ListView) getView().findViewById(R.id.list);
		adapter = new SimpleAdapter(getActivity(), listData, R.layout.ez_at_notes, new String[] { "name" }, new int[] { R.id.name });
		list.setAdapter(adapter);
		list.setOnItemClickListener(onListItemClick);
		list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) (getView().findViewById(R.id.emptyview)), null, getString(R.string.loading)));

		ImageButton ibtAdd = (ImageButton) getView().findViewById(R.id.add);
		ibtAdd.setOnClickListener(onibtAddClick);

		mNote = new MNote(spaceId) {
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
		// AcNoteEdit gives each new note the current sequence, so the newest comes first.
		mNote.order("sequence desc").select(new Condition().rawAdd("team_id", spaceId), true);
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
			list.setEmptyView(CWEmptyView.buildSimpleEmptyView((LinearLayout) (getView().findViewById(R.id.emptyview)), R.string.tip_note_list_empty_main, R.string.tip_note_list_empty_sub));
		}
	}

	/**
	 * 点击添加按钮：新笔记记在这个空间
	 */
	private View.OnClickListener onibtAddClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(getActivity(), AcNoteEdit.class);
			// AcNoteEdit reads team_id as an int; without it the note goes to the current space.
			try {
				i.putExtra("team_id", Integer.parseInt(spaceId));
			} catch (Exception e) {
			}
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	/**
	 * 点击某条笔记：编辑
	 */
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent();
			i.setClass(getActivity(), AcNoteEdit.class);
			i.putExtra("uid", listData.get(position).get("uid"));
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	@Override
	public int getDisplayContentType() {
		return R.id.lbt_memo;
	}
}
