/*
 * Lets the user buy extra capacity for a space: an order/prepare POST loads the space's current
 * size, expiry time and unit price, and the user types how many units to add. A text watcher
 * recomputes the count, the rounded fee and the resulting size on every edit, and the footer's pay
 * button validates those values before posting an order/base request. On success it hands the
 * returned order data to AcSpacePay and closes itself. upgradeNum, upgradePrice, upgradeFee and
 * spaceCapacity are shared fields that the watcher, the two network listeners and the submit path
 * all read and write.
 */
package net.renretix.fdtodolist.space;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.Map;

import net.renretix.fdtodolist.common.MyInputLengthFilter;
import net.renretix.fdtodolist.common.ac.AcWebContainer;
import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.util.MyMath;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.fdtodolist.widget.CWButtonBar;
import net.renretix.fdtodolist.widget.CWEmptyView;

import org.json.JSONObject;

public class AcSpaceUpgrade extends FragmentActivity {
	
	private Context mContext;
	private RequestQueue mQueue;

	private FgLoaderDialog loaderDialog;
	private EditText etUpgradNum;

	/**
	 * Taken from the "spaceid" extra if present, otherwise from "id"; sent as team_id in both
	 * requests.
	 */
	private String spaceId;
	private String spaceName;
	/**
	 * Set by the prepare response; until then it and upgradePrice stay 0, which
	 * validateUpgradeInfo rejects.
	 */
	private int spaceCapacity = 0;
	private float upgradePrice = 0;
	/**
	 * Rounded fee from the last updateFee call; submitUpgrade sends this value as the price, so it
	 * must be refreshed whenever the count changes.
	 */
	private float upgradeFee = 0;
	private String expireTime = "";
	private int upgradeNum = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_space_upgrade);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("id")) {
				spaceId = b.getString("id");				
			}
			// Checked after "id", so when both extras exist "spaceid" wins.
			if (b.containsKey("spaceid")) {
				spaceId = b.getString("spaceid");
			}			
		}
		
		mContext = this;
		// The queue belongs to this activity and is stopped in onDestroy.
		mQueue = Volley.newRequestQueue(mContext);
		
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Page tracking starts here and is ended by the matching onPageEnd call in onPause.
		MobclickAgent.onPageStart("GroupUpgrade");
		MobclickAgent.onResume(this);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd("GroupUpgrade");
		MobclickAgent.onPause(this);
		
	}
		
	@Override
	protected void onDestroy() {
		// Stopping the queue ends pending requests so their listeners do not touch views of a
		// destroyed activity.
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void initUI() {
		ImageButton ibtBack = (ImageButton)findViewById(R.id.back);
		
		ImageButton ibtHelp = (ImageButton) findViewById(R.id.ibt_about);
		// The help button is hidden, so its ibt_about branch in onTitleBtClick only runs if the
		// button is shown again.
		ibtHelp.setVisibility(View.GONE);
		
		ibtBack.setOnClickListener(onTitleBtClick);
		ibtHelp.setOnClickListener(onTitleBtClick);
		
		CWButtonBar footBar = (CWButtonBar)findViewById(R.id.foot);

		footBar.setTopLine().setButtonLabel(R.string.cancel, R.string.tip_go_to_pay).setOnButtonClickListener(onFootClick);
		
		etUpgradNum = (EditText)findViewById(R.id.et_upgrade_num);
		etUpgradNum.addTextChangedListener(upgradeNumWatcher);
		// Setting "1" fires the watcher, so updateFee runs once with upgradePrice still 0, giving
		// a fee of 0 until prepareUpgrade returns.
		etUpgradNum.setText("1");
		etUpgradNum.setSelection(etUpgradNum.getText().toString().length());
		
		// Caps the count at three characters, so at most 999 units; it is installed after the
		// initial "1" is set.
		InputFilter capacityFilter = new MyInputLengthFilter(
				this, getString(R.string.tip_space_max_capacity), 3);
		etUpgradNum.setFilters(new InputFilter[] { capacityFilter });
		
		prepareUpgrade();
			
	}
	
	private TextWatcher upgradeNumWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
            // Remove '0' if beginning with it.
            while (s.length() > 0 && s.toString().startsWith("0")) {
                if (s.charAt(0) == '0') {
                    s.delete(0, 1);
                }
            }
            
            // Runs on every change, keeping upgradeNum and upgradeFee in step with the field.
            updateFee();
		}
	}; 
	
	private View.OnClickListener onTitleBtClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				aniFinish();
				break;
			case R.id.ibt_about:
				Intent intentHelp = new Intent();
				Bundle b = new Bundle();
				
				b.putString("url_to_open", "http://www.site.example/");
				intentHelp.putExtras(b);
				intentHelp.setClass(mContext, AcWebContainer.class);
				startActivity(intentHelp);
				overridePendingTransition(R.anim.right_in,R.anim.stay);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Called after a successful prepare to fill in the intro with the current capacity and expiry
	 * time, then redraws the result and price labels from the field's count.
	 */
	private void updateUI() {
		
		TextView tvIntro = (TextView)findViewById(R.id.tv_upgrade_intro);
		tvIntro.setText(Html.fromHtml(getString(R.string.tip_upgrade_intro, spaceCapacity, expireTime)));
		
		try {
			// Empty or unparsable text counts as 0 units.
			upgradeNum = Integer.parseInt(etUpgradNum.getText().toString().trim());			
		} catch (Exception e) {
			upgradeNum = 0;
		}
		
		TextView tvCapacityAfterUpgrade = (TextView)findViewById(R.id.tv_afterupgrade_num);
		tvCapacityAfterUpgrade.setText(Html.fromHtml(getString(R.string.label_afterupgrade_num, upgradeNum + spaceCapacity)));
		
		TextView tvUpgradePrice = (TextView)findViewById(R.id.tv_upgrade_price);
		tvUpgradePrice.setText(Html.fromHtml(getString(R.string.label_upgrade_price, "" + upgradePrice)));
		
		TextView tvUpgradeFee = (TextView)findViewById(R.id.tv_upgrade_fee);
		// This fee label uses the unrounded product of price and count, e.g. 2.5 × 4 = 10.0.
		tvUpgradeFee.setText(Html.fromHtml(getString(R.string.label_upgrade_fee, "" + upgradePrice * upgradeNum)));
		
	}
	
	private View.OnClickListener onFootClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_negative:
				aniFinish();
				break;
			
			case R.id.bt_positive:
				submitUpgrade();
				break;
				
				default:
					break;
			}
		}
	};
	
	private void updateFee() {
		String numInput = etUpgradNum.getText().toString().trim();
		// TextUtils.isDigitsOnly is true for an empty string, so only text with other characters
		// is cleared, and clearing it fires the watcher again.
		if (!TextUtils.isDigitsOnly(numInput)) {
			etUpgradNum.setText("");
		}
		
		try {
			upgradeNum = Integer.parseInt(etUpgradNum.getText().toString().trim());
		} catch (Exception e) {
			upgradeNum = 0;
		}
		
		// For example, a price of 2.5 and 4 units gives 10.0 before MyMath.getDecimalMoney adjusts
		// it for money display.
		upgradeFee = upgradePrice * upgradeNum;
		upgradeFee = MyMath.getDecimalMoney(upgradeFee);
		
		TextView tvCapacityAfterUpgrade = (TextView)findViewById(R.id.tv_afterupgrade_num);
		// The new size is current capacity plus added units, e.g. 10 + 4 shows 14.
		tvCapacityAfterUpgrade.setText(Html.fromHtml(getString(R.string.label_afterupgrade_num, upgradeNum + spaceCapacity)));
		
		TextView tvUpgradeFee = (TextView)findViewById(R.id.tv_upgrade_fee);
		tvUpgradeFee.setText(Html.fromHtml(getString(R.string.label_upgrade_fee, "" + upgradeFee)));
		
	}

	/**
	 * Stores the dialog in loaderDialog so that dismissLoader and the WebUtil built right
	 * afterwards use the same instance.
	 */
	private void showLoader(String tip) {
		loaderDialog = FgLoaderDialog.newInstance(tip);
		loaderDialog.show(getSupportFragmentManager(), "dialog");
	}

	private void showLoader(int tipRes) {
		loaderDialog = FgLoaderDialog.newInstance(getString(tipRes));
		loaderDialog.show(getSupportFragmentManager(), "dialog");		
	}

	private void dismissLoader() {
		if (loaderDialog != null) {
			loaderDialog.dismiss();
		}
	}
	
	/**
	 * Re-reads the count from the field and returns true only if it is non-zero and a unit price
	 * has been loaded; otherwise it shows a toast explaining which value is missing.
	 */
	private boolean validateUpgradeInfo() {
		boolean isValid = false;

		String numInput = etUpgradNum.getText().toString().trim();
		if (!TextUtils.isDigitsOnly(numInput)) {
			etUpgradNum.setText("");
		}
		
		try {
			upgradeNum = Integer.parseInt(etUpgradNum.getText().toString().trim());
			
		} catch (Exception e) {
			upgradeNum = 0;
		}
		
		if (upgradeNum == 0) {
			Toast.makeText(mContext, R.string.tip_input_upgradenum_please, Toast.LENGTH_LONG).show();		
			
		} else if (upgradePrice == 0) {
			Toast.makeText(mContext, R.string.tip_upgrade_price_error_pleasetry, Toast.LENGTH_LONG).show();		
			
		} else {
			isValid = true;
		}
		
		return isValid;
	}
	
	/**
	 * Retry handler on the error mask; it repeats the prepare request.
	 */
	private View.OnClickListener onPrepareErrorClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			prepareUpgrade();
		}
	};

	private void prepareUpgrade() {
		// With no network, the error mask is shown with a refresh action instead of sending the
		// request.
		if (!WebUtil.isNetworkConnected(mContext)) {

			CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout)findViewById(R.id.lc_error_mask), R.string.net_not_find_please_set, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh, onPrepareErrorClick).setVisibility(View.VISIBLE);
			
		} else {
			// The loader must exist before the WebUtil chain below, because setLoader reads the
			// loaderDialog field.
			showLoader(R.string.net_wait);
			findViewById(R.id.lc_error_mask).setVisibility(View.GONE);
			
			Map<String,String> params = UserInfoUtil.getUserBaseAuthorityData();
			params.put("team_id", spaceId);
			params.put("order_type", "3"); // 订单类型
			
			new WebUtil(mContext, mQueue)
				.setMethod(Method.POST)
				.setLoader(loaderDialog)
				.setUrl("https://www.api.example/api/v6/order/prepare")
				.setWebCommListener(prepareUpgradeListener)
				.setParams(params)
				.startNetComm();
		}			

	}	
	
	/**
	 * Submits the order only when there is a network connection and validateUpgradeInfo passes;
	 * the response is handled by submitUpgradeListener.
	 */
	private void submitUpgrade() {
		if (!WebUtil.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, R.string.net_not_find_please_set,
					Toast.LENGTH_SHORT).show();
		} else if (validateUpgradeInfo()) {

			showLoader(R.string.net_wait);
			findViewById(R.id.lc_error_mask).setVisibility(View.GONE);
			
			Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
			params.put("team_id", spaceId);
			params.put("order_type", "3"); // 订单类型
			
			params.put("original_price", "" + upgradeFee); // 金额
			
			// For example, capacity 10 plus 5 added units sends 15.
			params.put("new_total_size", "" + (spaceCapacity+upgradeNum)); // 新的成员数量
			
			new WebUtil(mContext, mQueue).setMethod(Method.POST)
					.setLoader(loaderDialog)
					.setUrl("https://www.api.example/api/v6/order/base")
					.setWebCommListener(submitUpgradeListener).setParams(params)
					.startNetComm();
		}
			
	}

	private WebUtil.WebCommListener prepareUpgradeListener = new WebUtil.WebCommListener() {

		@Override
		public boolean onError(String status, String desc,
				DialogFragment loader) {
			dismissLoader();
			
			// On any request error the retry mask covers the screen, so the user can run
			// prepareUpgrade again.
			CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout)findViewById(R.id.lc_error_mask), R.string.server_exception_try_again, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh, onPrepareErrorClick).setVisibility(View.VISIBLE);
			
			return false;
		}

		@Override
		public void onSucess(String response, DialogFragment loader) {
			findViewById(R.id.lc_error_mask).setVisibility(View.GONE);
			dismissLoader();
			
			try {
				JSONObject jsonResult = new JSONObject(response);
				// optJSONObject returns null for a missing key, so an absent "team" or "data"
				// object makes the calls below throw; the catch then shows the retry mask.
				JSONObject jsonTeam = jsonResult.optJSONObject("team");
				JSONObject jsonUpgradeData = jsonResult.optJSONObject("data");

				spaceName = jsonTeam.optString("name");
				spaceCapacity = jsonTeam.optInt("total_size");
				expireTime = jsonTeam.optString("service_expire_time");
				upgradePrice = (float) jsonUpgradeData.optDouble("price");
				// updateFee runs first so that upgradeFee is rounded with the new price; updateUI
				// then fills in the intro and the other labels.
				updateFee();
				updateUI();
				
				
			} catch(Exception e) {
				CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout)findViewById(R.id.lc_error_mask), R.string.server_exception_try_again, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh, onPrepareErrorClick).setVisibility(View.VISIBLE);
			}
		}

	};
	
	private WebUtil.WebCommListener submitUpgradeListener = new WebUtil.WebCommListener() {

		@Override
		public boolean onError(String status, String desc,
				DialogFragment loader) {
			dismissLoader();
			return false;
		}

		@Override
		public void onSucess(String response, DialogFragment loader) {
			findViewById(R.id.lc_error_mask).setVisibility(View.GONE);
			dismissLoader();
			try {
				JSONObject jsonResult = new JSONObject(response);
				
				Bundle b = new Bundle();
				b.putString("spaceid", spaceId);
				b.putString("spacename", spaceName);
				b.putString("goods", getString(R.string.label_goods_upgrade_space));
				
				b.putString("goodsdetail", getString(R.string.label_goodsdetail_upgrade_space, (spaceCapacity + upgradeNum), expireTime));
				
				b.putInt("ordertype", 3);
				b.putString("orderinfo", jsonResult.optJSONObject("data").toString());

				Intent intent = new Intent(mContext, AcSpacePay.class);
				intent.putExtras(b);
				
				startActivity(intent);
				
				// Closes this screen once the pay screen is launched; if the response has no
				// "data" object, the exception skips this step and a toast is shown instead.
				nextStep();
				
			} catch (Exception e) {
				Toast.makeText(mContext, R.string.server_exception_try_again,
						Toast.LENGTH_LONG).show();
			}
		}

	};

	/**
	 * Forward exit: it slides right-in/left-out, unlike aniFinish, which slides this screen out to
	 * the right.
	 */
	private void nextStep() {
		overridePendingTransition(R.anim.right_in,R.anim.left_out);
		finish();
	}
	
	private void preStep() {
		aniFinish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean _tag;
		// Only the first back event is handled here; repeated key events and other keys go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			preStep();
			_tag = true;
		} else {
			_tag = super.onKeyDown(keyCode, event);
		}
		return _tag;
	}
	
	private void aniFinish() {
		finish();
		overridePendingTransition(R.anim.stay,R.anim.right_out);
	}
	
}
