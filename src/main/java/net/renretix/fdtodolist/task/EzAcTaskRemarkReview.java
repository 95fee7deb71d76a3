/*
 * Edits a task's remark or review text and returns it to the caller. onCreate reads "type", "uid"
 * and "content" from the extras. When a uid arrives without content, it loads the text from
 * MAttachedContent. init picks the title by type, fills the editor and shows the delete button
 * only when there is existing text. Delete returns an empty content. The positive button returns
 * the trimmed text only when it differs from what was loaded, otherwise the screen closes without
 * setting a result.
 */
package net.renretix.fdtodolist.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MAttachedContent;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.Map;

public class EzAcTaskRemarkReview extends EzAcTaskPropertyBase {

	public static final int Type_Review = 1;
	public static final int Type_Remark = 2;

	private Context mContext;
	private EditText tvContent;

	private int type;
	private String id = null;
	/**
	 * Holds the text as loaded. finishAndPassSetting compares against it to decide whether
	 * anything changed.
	 */
	private String content = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_taskremarkreview);

		mContext = this;
		// Without a "type" extra the screen behaves as a remark editor.
		type = Type_Remark;

		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("type")) {
				type = b.getInt("type");
			}
			if (b.containsKey("uid")) {
				id = b.getString("uid");
			}
			if (b.containsKey("content")) {
				content = b.getString("content");
			}
			// The stored content is fetched only when an id is present and no text was passed in.
			// If nothing is found, content stays null.
			if(!TextUtils.isEmpty(id) && TextUtils.isEmpty(content)){
				MAttachedContent mAttachedContent = new MAttachedContent(0L);
				Condition c = new Condition();
				c.rawAdd("uid", id);
				Map<String, String> data = mAttachedContent.find(c);
				if(data != null){
					content = data.get("content");
				}
			}
		}

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TaskAttrRemarkReview");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskAttrRemarkReview");
		MobclickAgent.onPause(this);
	}
	
	private void init(){
		// Any type other than Type_Remark gets the review title.
		if (type == Type_Remark) {
			setWinTitle(R.string.ez_task_remark_wintitle);
		}else{
			setWinTitle(R.string.ez_task_review_wintitle);
		}
		setFootBarLabel(R.string.cancel, R.string.ok);
		tvContent = (EditText) findViewById(R.id.tv_content);

		if (!TextUtils.isEmpty(content)) {
			tvContent.setText(content);
			showAction2Bt(R.drawable.icon_delete_black);
			TextView tvTitle = (TextView)findViewById(R.id.wintitle);
			// Moving focus to the title keeps the prefilled edit field from holding focus when the
			// screen opens.
			tvTitle.setFocusable(true);
			tvTitle.setFocusableInTouchMode(true);
			tvTitle.requestFocus();
		} else {
			showAction2Bt(false);
		}
	}
	
	@Override
	protected void ibtAction2Action() {
		// Deleting reports the same uid with an empty string rather than omitting the content key.
		content = "";
		final Intent i = new Intent();
		final Bundle b = new Bundle();
		b.putString("uid", id);
		b.putString("content", content);
		i.putExtras(b);
		setResult(Activity.RESULT_OK, i);
		finishAc();
	}

	
	@Override
	protected void finishAndPassSetting() {
		String newContent = tvContent.getText().toString().trim();
		// The input is trimmed before comparing. For example, loaded "note" and typed " note "
		// match, so no result is set and the caller gets the default canceled result. If content
		// is null, even an empty input counts as a change and returns "".
		if (!newContent.equals(content)) {
			
			final Intent i = new Intent();
			final Bundle b = new Bundle();
			b.putString("uid", id);
			b.putString("content", newContent);
			i.putExtras(b);
			setResult(Activity.RESULT_OK, i);
		}
		super.finishAndPassSetting();
	}

}
