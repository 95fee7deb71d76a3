/*
 * Hosts one space detail fragment picked by an int tag from the launching extras, placed in
 * R.id.container. The tag is the view id of the detail row that opened the screen, such as name,
 * members, intro, notice or upgrade. The tag is saved with the instance state and used again on
 * restore to rebuild the fragment. Fragments close the screen through finishContainer, and both
 * dialog callbacks do nothing.
 */
package net.renretix.fdtodolist.space;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.common.fg.FgDialogSimple;

/**
 * 群组详细信息管理窗体
 * 
 */
public class AcSpaceFgDetailContainer extends SwipeBackActivity
	implements FgSpaceDetail.FgActionListener, FgDialogSimple.FgDialogSimpleListener
{
    /** 窗体通信数据Key */
    public static final String Key_FgContent = "fg_content";

    private Context mContext;
    private String spaceId, adminId;
	/**
	 * Kept so switchContent can read content_key and content for the text-item fragments after
	 * onCreate.
	 */
	private Bundle acBundle;
    private int contentTag;
    private FgSpaceDetail fgContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_ac_group_fg_detail_container);
        // 启用滑动返回
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        mContext = this;
        
        // 获取打开窗体的消息
        acBundle = getIntent().getExtras();
        // The space id and admin id are read only when the tag key is present; otherwise
        // contentTag stays 0.
        if (acBundle != null && acBundle.containsKey(Key_FgContent)) {
            contentTag = acBundle.getInt(Key_FgContent);
            spaceId = acBundle.getString("id");
            adminId = acBundle.getString("user_id");
        }
        //打开对应Fg
        switchContent(contentTag);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	//保存由Home Back出的窗体参数信息
        if (fgContent != null) {
        	// The tag is saved only once a fragment has been created, so onRestoreInstanceState
        	// can rebuild the same one.
        	savedInstanceState.putInt(Key_FgContent, contentTag);
        }
    	super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState )
    {
    	super.onRestoreInstanceState( savedInstanceState );
    	// Reads the saved tag and replaces the fragment again through switchContent.
    	contentTag = savedInstanceState.getInt(Key_FgContent);
    	//恢复FG窗体
        switchContent( contentTag );
    }

	/**
	 * 开启页面统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 关闭页面统计
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    
    /** 根据菜单种类切换对应的窗体 */
    private void switchContent(int tag) {
        // Name, intro and notice share FgSpaceDetailSingleTvItem and differ only in the window
        // title; members also needs adminId and upgrade takes no arguments.
        switch (tag) {
            case R.id.lbt_space_name: {
            	fgContent = FgSpaceDetailSingleTvItem.newInstance(spaceId, acBundle.getString("content_key"),
            			acBundle.getString("content"), getString(R.string.wintitle_group_name));
                break;
            }
            case R.id.lbt_space_members: {
            	fgContent = FgSpaceDetailMembers.newInstance(spaceId, adminId);
                break;
            }
            case R.id.lbt_space_intro: {
            	fgContent = FgSpaceDetailSingleTvItem.newInstance(spaceId, acBundle.getString("content_key"),
            			acBundle.getString("content"), getString(R.string.wintitle_group_intro));
                break;
            }
            case R.id.lbt_space_notice: {
            	fgContent = FgSpaceDetailSingleTvItem.newInstance(spaceId, acBundle.getString("content_key"),
            			acBundle.getString("content"), getString(R.string.wintitle_group_notice));
                break;
            }
            case R.id.lbt_space_upgrade:
            	fgContent = FgSpaceDetailPay.newInstance();
            	break;
        }
        // 替换窗体
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fgContent).commit();
    }

    /** 窗体按键事件 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the container directly rather than stepping back through the fragments.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //响应返回键，取消窗体
        	aniFinish();
            return true;
        }
        // 交给系统进行处理
        return super.onKeyDown(keyCode, event);
    }

    /** 退出动画 */
    private void aniFinish()
    {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out); 
    }

	/** 关闭窗体 */
	@Override
	public void finishContainer() {
		//直接关闭本窗体
		aniFinish();
	}
	
	/** 对话框点击事件 */
	@Override
	public void onPositiveClick(int dialogId) {
	}

	/** 对话框点击事件 */
	@Override
	public void onNegtiveClick(int dialogId) {
	}	

}
