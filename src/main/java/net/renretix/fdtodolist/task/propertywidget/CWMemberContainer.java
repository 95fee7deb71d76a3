/*
 * Horizontal strip that shows one of three states: a spinner with loading text, a text tip, or a
 * row of round avatars with a count box when there are too many to fit. The member list is kept in
 * data, and each show call removes all children and rebuilds them. The text states reset data to
 * null, so a later resize does not redraw avatars. Avatars need a known width, so onSizeChanged
 * redraws the stored list once a width arrives.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageViewRound;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.progresswheel.FDProgress;

public class CWMemberContainer extends LinearLayout {

	/**
	 * Each map is read by its avatar key; null means a text state is showing.
	 */
	private ArrayList<Map<String,String>> data = null;

	public CWMemberContainer(Context context) {
		super(context);
	}

	public CWMemberContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CWMemberContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public void showLoading() {
		data = null;
		// The spinner is a square with this dimension on each side.
		int loaderSize = getResources().getDimensionPixelSize(R.dimen.ez_d32);
		this.removeAllViews();
		FDProgress fdLoader = new FDProgress(getContext());
		LinearLayout.LayoutParams fdLP = new LinearLayout.LayoutParams(
				loaderSize, loaderSize);
		this.addView(fdLoader, fdLP);
		fdLoader.spin();
		fdLoader.setSpinSpeed(4);

		TextView tvTip = new TextView(getContext());
		tvTip.setTextColor(0x55000000);
		tvTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		LinearLayout.LayoutParams tipLP = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvTip.setText("\u6b63\u5728\u52a0\u8f7d...");
		this.addView(tvTip, tipLP);
	}

	public void showEmpty() {
		data = null;
		this.removeAllViews();
		TextView tvTip = new TextView(getContext());
		tvTip.setTextColor(0x55000000);
		tvTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		LinearLayout.LayoutParams tipLP = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvTip.setText("\u59d4\u6d3e\u7ed9\u4ed6\u4eba");
		this.addView(tvTip, tipLP);
	}

	/**
	 * Same layout as showEmpty() but with caller-supplied text.
	 */
	public void showEmpty(String tip) {
		data = null;
		this.removeAllViews();
		TextView tvTip = new TextView(getContext());
		tvTip.setTextColor(0x55000000);
		tvTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		LinearLayout.LayoutParams tipLP = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvTip.setText(tip);
		this.addView(tvTip, tipLP);
	}

	/**
	 * Behaves the same as setData: it stores the list, then redraws.
	 */
	public void showMember(ArrayList<Map<String,String>> data) {
		this.data = data;
		showMember();
	}

	private void showMember() {
		this.removeAllViews();
		int itemSize = getResources().getDimensionPixelSize(
				R.dimen.ez_task_memberbar_membersize);
		int itemSpace = getResources().getDimensionPixelSize(
				R.dimen.ez_task_memberbar_memberspace);
		int num = 0;
		boolean exced = false;
		Log.d("ICY","--------1:" + getWidth());
		// With zero width nothing is drawn; onSizeChanged calls back in later if data is still
		// set.
		if (getWidth() > 0) {
			if(data != null){
				// Each avatar takes its size plus a left margin. Example: width 400, size 40,
				// space 10 gives (400-10)/50 = 7 slots; 9 members exceed that, so num drops to 6
				// to free room for the count box.
				num = (getWidth() - itemSpace) / (itemSize + itemSpace);
				if (data.size() > num) {
					exced = true;
					num--;
				} else {
					exced = false;
				}
			}


			Log.d("ICY","--------2:" + num + "," + (data == null ? 0 : data.size()));

			// If num ends at zero or below while members exist, no avatars are drawn, but the
			// count box still is.
			if (num > 0 && data != null && data.size() > 0) {
				for (int i = 0; i < num && i < data.size(); i++) {
					NetworkImageViewRound memberPic = new NetworkImageViewRound(
							getContext());
					memberPic.setDefaultImageResId(R.drawable.icon_avatar_default);
					memberPic.setErrorImageResId(R.drawable.icon_avatar_default);
					memberPic.setImageUrl(data.get(i).get("avatar"),
							ImageCacheManager.getInstance().getImageLoader());
					LayoutParams lp = new LayoutParams(itemSize, itemSize);
					lp.setMargins(itemSpace, 0, 0, 0);
					this.addView(memberPic, lp);
					Log.d("ICY","--------3:");
				}
			} else if (data == null || data.size() == 0) {
				showEmpty();
			}

			if (exced) {
				// 成员过多时显示总数
				LinearLayout lcExced = new LinearLayout(getContext());
				lcExced.setOrientation(LinearLayout.VERTICAL);
				lcExced.setGravity(Gravity.CENTER);
				TextView tvNum = new TextView(getContext());
				tvNum.setGravity(Gravity.CENTER_HORIZONTAL);
				tvNum.setBackgroundResource(R.drawable.bg_member_more);
				tvNum.setTextColor(0x55000000);
				tvNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				LinearLayout.LayoutParams numLP = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				String numStr = "";
				// Counts of 100 or more show as 99+.
				if (data.size() < 100) {
					numStr = "" + data.size();
				} else {
					numStr = "99+";
				}
				tvNum.setText(numStr);
				lcExced.addView(tvNum, numLP);

				ImageView ivEllipsis = new ImageView(getContext());
				LinearLayout.LayoutParams ellipsisLP = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lcExced.addView(ivEllipsis, ellipsisLP);

				// The box is one avatar plus two spacings wide; in the example above 6*50+60 = 360
				// px, which fits inside 400.
				LayoutParams lp = new LayoutParams(itemSize + itemSpace
						+ itemSpace, LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 0, 0);
				this.addView(lcExced, lp);
			}
		}
	}

	public void setData(ArrayList<Map<String,String>> data) {
		this.data = data;
		showMember();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// When a text state is showing, data is null and no redraw happens.
		if (w > 0 && data != null) {
			showMember();
		}
	}

}
