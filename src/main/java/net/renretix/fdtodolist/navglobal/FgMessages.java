/*
 * Fetches the message list from the service each time the fragment resumes, replaces the shared
 * messages list with the JSON objects under the response's data array, and redraws MsgAdapter,
 * which reads that same list. onActivityCreated must run first, because it creates the Volley
 * queue, the adapter and the click listener that loadMessages and the callbacks rely on. showEmpty
 * puts a tip in the empty view for the offline, loading, failed and empty states, but shows it
 * only while the list holds nothing. A tapped row's JSON goes as a string to AcMsgContent, and
 * coming back from there resumes this fragment and reloads.
 */
package net.renretix.fdtodolist.navglobal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageViewRound;
import com.android.volley.toolbox.Volley;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.activity.AcMsgContent;
import net.renretix.fdtodolist.util.MyMessage;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.fdtodolist.widget.CWEmptyView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息列表：每次回到前台从服务器（message/base GET）取一次，点一条打开AcMsgContent。
 */
public class FgMessages extends Fragment {
	/**
	 * Created in onActivityCreated and stopped and cleared in onDestroyView, so the queue lives
	 * only as long as the view.
	 */
	private RequestQueue mQueue;
	private ListView lvMessages;
	private LinearLayout emptyView;
	/**
	 * Shared with MsgAdapter as its backing list; it is changed in place and never replaced, so
	 * notifyDataSetChanged is enough to redraw.
	 */
	private ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
	private MsgAdapter adapter;

	public static FgMessages newInstance() {
		return new FgMessages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ez_fg_messages, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mQueue = Volley.newRequestQueue(getActivity());

		ImageButton ibtBack = (ImageButton) getView().findViewById(R.id.back);
		ibtBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.stay, R.anim.right_out);
			}
		});
		emptyView = (LinearLayout) getView().findViewById(R.id.emptyview);
		lvMessages = (ListView) getView().findViewById(R.id.msglist);
		adapter = new MsgAdapter(getActivity(), messages);
		lvMessages.setAdapter(adapter);
		lvMessages.setOnItemClickListener(onItemClick);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 从消息详情回来时已读状态和同意与否可能已经改变
		loadMessages();
		MobclickAgent.onPageStart("Messages");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Messages");
	}

	@Override
	public void onDestroyView() {
		if (mQueue != null) {
			mQueue.stop();
			mQueue = null;
		}
		super.onDestroyView();
	}

	/**
	 * The tip text is always replaced, but the view shows only when there are no rows; with rows
	 * already listed, a network or error tip stays hidden and the old rows remain.
	 */
	private void showEmpty(String tip) {
		CWEmptyView.buildSimpleEmptyView(emptyView, tip, null);
		emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void loadMessages() {
		if (!WebUtil.isNetworkConnected(getActivity())) {
			showEmpty(getString(R.string.net_not_find_please_set));
			return;
		}
		// Only a load over an empty list shows the loading tip; a reload over existing rows keeps
		// them visible until the answer arrives.
		if (messages.isEmpty())
			showEmpty(getString(R.string.loading));
		Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
		new WebUtil(getActivity(), mQueue).setMethod(Request.Method.GET)
				.setUrl("https://www.service.example/api/v6/message/base").setParams(params)
				.setWebCommListener(onMessagesLoaded).startNetComm();
	}

	private WebUtil.WebCommListener onMessagesLoaded = new WebUtil.WebCommListener() {
		@Override
		public void onSucess(String response, DialogFragment loader) {
			// The answer can arrive after the fragment has left its activity, when getString and
			// the views are no longer usable, so it is dropped.
			if (getActivity() == null)
				return;
			// Cleared before parsing, so a response without a data array gives an empty list, and
			// a parse error part way keeps only the objects read before it.
			messages.clear();
			try {
				JSONArray data = new JSONObject(response).optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++) {
					messages.add(data.getJSONObject(i));
				}
			} catch (Exception e) {
			}
			adapter.notifyDataSetChanged();
			// Here the tip is the empty-list one, and it shows only when data had no entries.
			showEmpty(getString(R.string.tip_message_list_empty));
		}

		@Override
		public boolean onError(String status, String response, DialogFragment loader) {
			// Same detached-fragment guard as the success path.
			if (getActivity() == null)
				return true;
			showEmpty(getString(R.string.net_exception_try_again));
			return false;
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent();
			// The whole message JSON goes as a string; position indexes messages directly because
			// the adapter shows that list unfiltered.
			i.putExtra(AcMsgContent.Key_Mesg, messages.get(position).toString());
			i.setClass(getActivity(), AcMsgContent.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.stay);
		}
	};

	private static class MsgAdapter extends ArrayAdapter<JSONObject> {
		private Context mContext;

		MsgAdapter(Context context, ArrayList<JSONObject> objects) {
			super(context, R.layout.ez_at_message, objects);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; every view in the row is set below on each call, so a reused row
			// keeps nothing from its previous message.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.ez_at_message, parent, false);
			}
			JSONObject msg = getItem(position);
			// MyMessage turns the raw message into the title and content strings shown in this
			// row.
			Map<String, String> text = MyMessage.readMessage(msg, mContext);

			NetworkImageViewRound avatar = (NetworkImageViewRound) convertView.findViewById(R.id.avatar);
			avatar.setDefaultImageResId(R.drawable.icon_avatar_default);
			avatar.setErrorImageResId(R.drawable.icon_avatar_default);
			avatar.setImageUrl(msg.optString("from_user_avatar"), ImageCacheManager.getInstance().getImageLoader());

			TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_msgtitle);
			String title = text.get(MyMessage.Key_Title);
			// The title may hold HTML markup and is rendered by Html.fromHtml; an empty or missing
			// title gives blank text instead of being passed in.
			tvTitle.setText(TextUtils.isEmpty(title) ? "" : Html.fromHtml(title));
			TextView tvContent = (TextView) convertView.findViewById(R.id.tv_msgcontent);
			String content = text.get(MyMessage.Key_Content);
			tvContent.setText(content);
			// Rows without content hide that line, leaving the avatar, title and time.
			tvContent.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
			TextView tvTime = (TextView) convertView.findViewById(R.id.message_time);
			// created_at is shown as the server sent it, with no formatting.
			tvTime.setText(msg.optString("created_at"));
			// 未读的消息前面显示一个圆点
			convertView.findViewById(R.id.iv_unread).setVisibility(
					msg.optInt("is_read") == 0 ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
