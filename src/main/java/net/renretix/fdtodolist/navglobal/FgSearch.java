/*
 * Searches tasks by name as the user types and lists the matches, opening a tapped one in EzAcTask
 * with its ids and times. Each keyword change either clears the list, for a blank keyword, or
 * starts an MTask search whose results come back through receSelectResult, which refills the
 * shared tasks list and calls updateList. The keyword field ties the two together: a result that
 * arrives after the box was emptied is dropped, so the cleared list stays clear. updateList
 * redraws the adapter and picks the empty tip, a search prompt when there is no keyword and a
 * not-found tip when a keyword has no matches.
 */
package net.renretix.fdtodolist.navglobal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTask;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.task.EzAcTask;
import net.renretix.fdtodolist.widget.CWEmptyView;

/**
 * 任务搜索：按名称搜索所有空间的任务（MTask.searchTask），输入改变即重新搜索，点一条以查看模式打开EzAcTask。
 */
public class FgSearch extends Fragment {
	private EditText etKeyword;
	private LinearLayout emptyView;
	/**
	 * Shared with TaskAdapter as its backing list and changed in place.
	 */
	private ArrayList<Map<String, String>> tasks = new ArrayList<Map<String, String>>();
	private TaskAdapter adapter;
	private MTask mTask;
	/** 当前的关键字；清空以后才到的搜索结果丢弃（搜索按发出的顺序返回） */
	private String keyword = "";

	public static FgSearch newInstance() {
		return new FgSearch();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ImageButton ibtBack = (ImageButton) getView().findViewById(R.id.back);
		ibtBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.stay, R.anim.right_out);
			}
		});
		emptyView = (LinearLayout) getView().findViewById(R.id.emptyview);
		ListView lvTasks = (ListView) getView().findViewById(R.id.tasklist);
		adapter = new TaskAdapter(getActivity(), tasks);
		lvTasks.setAdapter(adapter);
		lvTasks.setOnItemClickListener(onItemClick);

		// The model is built with the current space id when the view is created; its result
		// override is the only place search results enter the list.
		mTask = new MTask(DUserInfo.getInstance().getCurSpaceId()) {
			@Override
			public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
				super.receSelectResult(rsList, searchID);
				// Drops results when the fragment is detached or when the keyword was cleared
				// after the search went out.
				if (getActivity() == null || keyword.length() == 0)
					return;
				tasks.clear();
				// A null result counts as no matches, which leaves the list empty under the
				// not-found tip.
				if (rsList != null)
					tasks.addAll(rsList);
				updateList();
			}
		};

		etKeyword = (EditText) getView().findViewById(R.id.et_keyword);
		etKeyword.addTextChangedListener(onKeywordChanged);
		// With the keyword still empty this shows the search prompt before any typing.
		updateList();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TaskSearch");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskSearch");
	}

	private TextWatcher onKeywordChanged = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Trimmed, so a keyword of only spaces counts as empty and clears the list instead of
			// searching.
			keyword = s.toString().trim();
			if (keyword.length() == 0) {
				tasks.clear();
				updateList();
			} else {
				mTask.searchTask(keyword, true);
			}
		}
	};

	private void updateList() {
		adapter.notifyDataSetChanged();
		if (tasks.isEmpty()) {
			if (keyword.length() == 0)
				CWEmptyView.buildSimpleEmptyView(emptyView, getString(R.string.tip_search_task), null);
			else
				CWEmptyView.buildSimpleEmptyView(emptyView, getString(R.string.tip_search_task_not_find), null);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The five values are copied as strings; a key the row lacks is stored as null.
			Map<String, String> task = tasks.get(position);
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putString("team_id", task.get("team_id"));
			b.putString("uid", task.get("uid"));
			b.putString("schedule_id", task.get("schedule_id"));
			b.putString("start_at", task.get("start_at"));
			b.putString("end_at", task.get("end_at"));
			i.putExtras(b);
			i.setClass(getActivity(), EzAcTask.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	private static class TaskAdapter extends ArrayAdapter<Map<String, String>> {
		private Context mContext;

		TaskAdapter(Context context, ArrayList<Map<String, String>> objects) {
			super(context, R.layout.ez_at_search_task, objects);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.ez_at_search_task, parent, false);
			}
			Map<String, String> task = getItem(position);
			((TextView) convertView.findViewById(R.id.name)).setText(task.get("name"));

			// 没有时间的任务不显示时间
			String time = "";
			// Tasks without a start time skip formatting and keep the empty time, which hides the
			// line.
			if (!TextUtils.isEmpty(task.get("start_at"))) {
				try {
					int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
					// An is_all_day of "1" shows the date only; any other value, or none, adds the
					// time of day.
					if (!"1".equals(task.get("is_all_day")))
						flags |= DateUtils.FORMAT_SHOW_TIME;
					// start_at holds seconds and is multiplied by 1000 for milliseconds, so 90
					// becomes 90000; a value that is not a number leaves time empty.
					time = DateUtils.formatDateTime(mContext, Long.parseLong(task.get("start_at")) * 1000, flags);
				} catch (Exception e) {
				}
			}
			TextView tvTime = (TextView) convertView.findViewById(R.id.tv_content);
			tvTime.setText(time);
			tvTime.setVisibility(time.length() == 0 ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}
