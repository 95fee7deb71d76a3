/*
 * Lists the members of one team and lets the admin remove a member after a confirmation dialog.
 * The list comes from the local database through MTeamUserMap, whose query result refills the
 * adapter. Each row's remove button carries its position as a tag, and tapping it stores that row
 * in removeItem and shows FgDialogSimple. A positive answer posts a message request to the server,
 * and on success the local team_user_map row and the adapter row are deleted. removeItem is shared
 * by all these steps and is cleared on cancel, on no network, on success and on error.
 */
package net.renretix.fdtodolist.space;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MTeamUserMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.adapter.AdapterMemberManager;
import net.renretix.fdtodolist.common.fg.FgDialogSimple;
import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;

import org.json.JSONObject;

/**
 * 群组成员管理窗体
 * 
 */
public class AcMembersManage extends SwipeBackActivity implements FgDialogSimple.FgDialogSimpleListener {

	private ListView listView;
	private Context mContext;
	/**
	 * Row map of the member waiting to be removed. While it is non-null, further remove taps are
	 * ignored, so only one confirmation or request can be pending at a time.
	 */
	private Map<String, String> removeItem = null;
	private RequestQueue mQueue;
	private FgLoaderDialog loaderDialog;
	private MTeamUserMap mTeamUserMap;
	private AdapterMemberManager adapter;
	/**
	 * Read from the launching intent's extras; adminId is handed to the adapter and teamId scopes
	 * both the member query and the local delete.
	 */
	private String teamId, adminId, teamName;
	
	//对话框Id
	private static final int DialogId_RemoveMember = 1;
	/** 窗体标题栏按钮单击监听事件 */
	private View.OnClickListener onHeadBtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				aniFinish();
				break;
			default:
				break;
			}
		}
	};
	/** 单击踢出成员 */
	private View.OnClickListener onbtRemoveClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Ignores the tap while an earlier removal is still waiting for the dialog or the
			// server.
			if (removeItem == null) {
				//要踢人的信息
				int removePosition = (Integer)v.getTag();
				// The row tag is checked against the adapter size, so a tag of 3 with 3 rows does
				// nothing and leaves removeItem null.
				if (removePosition >= 0 && removePosition < adapter.getCount()) {
					removeItem = adapter.getItem(removePosition);		
					//弹出确认对话框确认
					FragmentManager fm = getSupportFragmentManager();
					// The member's nickname is placed in the dialog title; the answer comes back
					// through onPositiveClick or onNegtiveClick.
					FgDialogSimple.newInstance(DialogId_RemoveMember, getString(R.string.tip_remove_member_dialog_title, removeItem.get("nickname")), 
							getString(R.string.tip_remove_member_dialog_content), getString(R.string.label_remove_member), getString(R.string.cancel)).show(
							fm, "");
				}
			}
		}
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_members_manage);
		//启用滑动返回
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mContext = this;
		// The activity owns this queue and stops it in onDestroy.
		mQueue = Volley.newRequestQueue(mContext);
		//获取父窗体传入的参数IdS
		Bundle b = this.getIntent().getExtras();
		// Without extras only a toast is shown; initUI still runs, with teamId, adminId and
		// teamName left null.
		if (b != null) {
			teamId = b.getString("id");
			adminId = b.getString("user_id");
			teamName= b.getString("name");
		} else {
			//没有输入参数，无法进行后续操作
			Toast.makeText(mContext, R.string.error_data_missing, Toast.LENGTH_SHORT).show();
		}
		//初始化UI
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GroupMembersManage");
		MobclickAgent.onResume(this);
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GroupMembersManage");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}
	
	/** 初始化窗体UI */
	private void initUI()
	{
		//标题栏
		ImageButton ibtBack = (ImageButton)findViewById(R.id.back);
		ibtBack.setOnClickListener(onHeadBtClick);
		//列表		
		listView = (ListView) findViewById(R.id.memberlist);
		// Starts with an empty list; rows arrive later in receSelectResult.
		adapter = new AdapterMemberManager(mContext, R.layout.ez_at_members_manage, new ArrayList<Map<String, String>>(), adminId, onbtRemoveClick);		
		listView.setAdapter(adapter);

        // Anonymous subclass whose query callback replaces the whole adapter content with the
        // result list.
        mTeamUserMap = new MTeamUserMap(DUserInfo.getInstance().getCurSpaceIdAsLong())
        {
    		@Override
    		public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
    			super.receSelectResult(rsList, searchID);
    	        adapter.clear();
    	        // ArrayAdapter.addAll exists only from Honeycomb, so older platforms add the rows
    	        // one by one.
    	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	        	adapter.addAll(rsList);
    	        } else {
            		for (Map<String, String> item : rsList) {
            			adapter.add(item);
            		}       	        	
    	        }
    		}
        };
        // Starts the member query; its result comes back through receSelectResult above.
        mTeamUserMap.getFullUserList(teamId, true);
	}
	
	@Override
	public void onPositiveClick(int dialogId) {
		// The dialog id is not checked, because this screen opens only the remove-member dialog.
		removeMember();
	}

	@Override
	public void onNegtiveClick(int dialogId) {
		// Clears the pending row so another member can be picked.
		removeItem = null;
	}
	
	/** 踢人 */
	private void removeMember() {
		//检测网络
		if (!WebUtil.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, R.string.net_not_find_please_set, Toast.LENGTH_LONG).show();
			// Clears the pending row so the user can try again once the network is back.
			removeItem = null;
		} else {
			//网络连接正常
			//显示进度框
			FragmentManager fm = getSupportFragmentManager();
			loaderDialog = FgLoaderDialog.newInstance(getString(R.string.net_wait));
			loaderDialog.show(fm, "dialog");
			//构造并设置HTTP请求参数
			Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
			// The request fields are filled only when a row is pending; otherwise the screen
			// closes and no request is sent.
			if (removeItem != null) {
				try {
					JSONObject jsonData = new JSONObject();			
					jsonData.put("id", teamId);
					jsonData.put("name", teamName);
					// The values "1" and "16" are sent as given, with the team id and name packed
					// as a JSON string in _data.
					params.put("type", "1");
					params.put("event", "16");
					params.put("recipient", removeItem.get("user_id"));
					params.put("_data", jsonData.toString());
				} catch (Exception exception) {}
			} else {
				aniFinish();
				return;
			}
			//启动HTTP异步连接
			WebUtil web_util = new WebUtil(mContext, mQueue);
			// The loader dialog goes along with the request and comes back to
			// removeMemberListener, which dismisses it on success.
			web_util.setMethod(Request.Method.POST).setUrl("https://www.app.example/api/v6/message/base")
				.setLoader(loaderDialog).setWebCommListener(removeMemberListener).setParams(params).startNetComm();					
		}
	}
	
	/** HTTP回执处理接口 */
	private WebUtil.WebCommListener removeMemberListener = new WebUtil.WebCommListener() 
	{
		/** HTTP连接成功回掉 */
		@Override
		public void onSucess(String response, DialogFragment loader)
		{
			if (loader != null) {
				loader.dismiss();
			}
			//提示成功
			Toast.makeText(mContext, R.string.tip_remove_member_suceed, Toast.LENGTH_LONG).show();
			//干掉本地表中的数
			GroupDB.getInstance().delete("team_user_map", "user_id=? and team_id=?", new String[]{removeItem.get("user_id"), teamId});
			// remove works because removeItem is the same map instance that adapter.getItem
			// returned.
			adapter.remove(removeItem);
			removeItem = null;
		}
		/** HTTP连接失败回掉 */
		@Override
		public boolean onError(String errCode, String errMsg, DialogFragment loader) 
		{
			// Clears the pending row so the removal can be tried again.
			removeItem = null;
			return false;
		}
	};
	
	/** 窗体退出动画 */
	private void aniFinish()
	{
		finish();
		// The old screen slides out to the right while the screen below stays still.
		overridePendingTransition(R.anim.stay, R.anim.right_out);		
	}
	
	/** 窗体按键事件 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press closes the screen; repeats from holding the key
		// go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			//响应返回键，取消窗体
			aniFinish();
			return true;
		}
		//交给系统进行处理
		return super.onKeyDown(keyCode, event);
	}	
	
}
