package net.renretix.fdtodolist.space;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.util.MyMath;
import net.renretix.fdtodolist.widget.CWButtonBar;

import org.json.JSONObject;

/**
 * 订单支付界面
 * 
 * The order to pay, from AcSpaceCreate (ordertype 1), AcSpaceRenewal (2) or AcSpaceUpgrade (3),
 * and back from AcSpacePayDetail: the goods, the space, the order (orderinfo, the order's JSON)
 * with its price after discount. A promo code may lower the price (AcPromocode). The pay channel
 * leads to AcSpacePayDetail (2 Alipay, 11 bank), which tells how to pay. No payment SDK is in the
 * tree: the order stays unpaid until the service learns otherwise.
 */
public class AcSpacePay extends FragmentActivity {
	public static final int PayChannel_Zhifubao = 2;
	public static final int PayChannel_Bank = 11;
	public static final int RequestCode_VerifyPromoCode = 40;

	private Context mContext;
	private String spaceId = null, spaceName = null, goods, goodsDetail, orderInfo;
	private String orderCreateTime = null;
	private int orderType, payChannel = PayChannel_Zhifubao;

	private JSONObject jsonOrder;
	private String orderId;
	private float shouldPay = 0; // 应付款
	private float discount = 0; // 优惠
	private float realPay = 0; // 实付款

	private LinearLayout lbtZhifubao, lbtBank;

	private View.OnClickListener onTitleBtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.back) {
				aniFinish();
			}
		}
	};

	private View.OnClickListener onBodyBtClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.lbt_pay_zhifubao:
					setPayChannel(PayChannel_Zhifubao);
					break;
				case R.id.lbt_pay_bank:
					setPayChannel(PayChannel_Bank);
					break;
				case R.id.lbt_promocode: {
					// The code is checked against this order, whose type the service needs.
					Bundle b = new Bundle();
					b.putString(AcSpaceCreate.Key_OrderId, orderId);
					b.putInt("ordertype", orderType);
					Intent intent = new Intent(mContext, AcPromocode.class);
					intent.putExtras(b);
					startActivityForResult(intent, RequestCode_VerifyPromoCode);
					overridePendingTransition(R.anim.right_in, R.anim.stay);
					break;
				}
				case R.id.bt_negative:
					aniFinish();
					break;
				case R.id.bt_positive:
					nextStep();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_ac_space_pay);
		mContext = this;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			spaceId = b.getString("spaceid");
			spaceName = b.getString("spacename");
			goods = b.getString("goods");
			goodsDetail = b.getString("goodsdetail");
			orderType = b.getInt("ordertype");
			orderInfo = b.getString("orderinfo");
			orderCreateTime = b.getString(AcSpaceCreate.Key_OrderCreateTime);
			if (b.containsKey("pay_channel")) {
				payChannel = b.getInt("pay_channel");
			}
		}
		try {
			jsonOrder = new JSONObject(orderInfo);
		} catch (Exception e) {
			jsonOrder = null;
		}
		// Without the space or the order there is nothing to pay.
		if (TextUtils.isEmpty(spaceId) || jsonOrder == null) {
			Toast.makeText(mContext, R.string.error_data_missing, Toast.LENGTH_SHORT).show();
		} else {
			initUI();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SpacePay");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SpacePay");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RequestCode_VerifyPromoCode && resultCode == RESULT_OK && data != null
				&& data.getExtras() != null) {
			Bundle b = data.getExtras();
			String code = b.getString(AcSpaceCreate.Key_PromoCode);
			if (!TextUtils.isEmpty(code)) {
				// The service has set the code on the order; the order carried on keeps it.
				try {
					jsonOrder.put("code", code);
					jsonOrder.put("coupon_price", b.getInt(AcSpaceCreate.Key_Discount));
					jsonOrder.put("discount_price",
							Math.max(0, jsonOrder.optDouble("original_price", 0) - b.getInt(AcSpaceCreate.Key_Discount)));
					orderInfo = jsonOrder.toString();
				} catch (Exception e) {
				}
				updateUI();
			}
		}
	}

	private void initUI() {
		ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
		ibtBack.setOnClickListener(onTitleBtClick);
		ImageButton ibtHelp = (ImageButton) findViewById(R.id.ibt_about);
		ibtHelp.setVisibility(View.GONE);

		CWButtonBar footBar = (CWButtonBar) findViewById(R.id.foot);
		footBar.setTopLine().setButtonLabel(R.string.cancel, R.string.tip_go_to_pay).setOnButtonClickListener(onBodyBtClick);

		lbtZhifubao = (LinearLayout) findViewById(R.id.lbt_pay_zhifubao);
		lbtBank = (LinearLayout) findViewById(R.id.lbt_pay_bank);
		lbtZhifubao.setOnClickListener(onBodyBtClick);
		lbtBank.setOnClickListener(onBodyBtClick);
		findViewById(R.id.lbt_promocode).setOnClickListener(onBodyBtClick);

		((TextView) findViewById(R.id.tv_goods)).setText(goods);
		((TextView) findViewById(R.id.tv_goodsdetail)).setText(goodsDetail);
		((TextView) findViewById(R.id.tv_payed_spaceid)).setText(getString(R.string.payed_space_id, spaceId));
		((TextView) findViewById(R.id.tv_payed_spacename)).setText(getString(R.string.payed_space_name, spaceName));

		setPayChannel(payChannel);
		updateUI();
	}

	/**
	 * Shows the order: its id and time, and the price original_price less coupon_price, which is
	 * the order's discount_price.
	 */
	private void updateUI() {
		orderId = jsonOrder.optString("id");
		// Renewal and upgrade orders carry their time in the order only.
		if (TextUtils.isEmpty(orderCreateTime)) {
			orderCreateTime = jsonOrder.optString("created_at");
		}
		shouldPay = MyMath.getDecimalMoney((float) jsonOrder.optDouble("original_price", 0));
		discount = MyMath.getDecimalMoney((float) jsonOrder.optDouble("coupon_price", 0));
		realPay = (float) jsonOrder.optDouble("discount_price", shouldPay - discount);
		if (realPay < 0) {
			realPay = 0;
		}
		realPay = MyMath.getDecimalMoney(realPay);

		((TextView) findViewById(R.id.tv_order_id)).setText(getString(R.string.space_pay_order_id, orderId));
		((TextView) findViewById(R.id.tv_order_time)).setText(getString(R.string.space_pay_order_time, orderCreateTime));
		TextView tvPayDetail = (TextView) findViewById(R.id.tv_paydetail);
		if (discount == 0) {
			tvPayDetail.setText("");
		} else {
			tvPayDetail.setText(getString(R.string.pay_detail_intro, "" + shouldPay, "" + discount));
		}
		((TextView) findViewById(R.id.tv_realpay)).setText(getString(R.string.real_pay_intro, "" + realPay));

		// An order that already has a code takes no other.
		String code = jsonOrder.optString("code");
		View lbtPromocode = findViewById(R.id.lbt_promocode);
		TextView tvPromocode = (TextView) findViewById(R.id.tv_promocode);
		if (TextUtils.isEmpty(code)) {
			lbtPromocode.setEnabled(true);
		} else {
			lbtPromocode.setEnabled(false);
			tvPromocode.setText(getString(R.string.space_pay_promocode_used, code));
		}
	}

	/** Any channel other than the bank is Alipay. */
	private void setPayChannel(int channel) {
		if (channel == PayChannel_Bank) {
			payChannel = PayChannel_Bank;
			lbtZhifubao.setSelected(false);
			lbtBank.setSelected(true);
		} else {
			payChannel = PayChannel_Zhifubao;
			lbtZhifubao.setSelected(true);
			lbtBank.setSelected(false);
		}
	}

	/** To the instructions of the chosen channel, with this order; back from there rebuilds it. */
	private void nextStep() {
		Bundle b = new Bundle();
		b.putString("spaceid", spaceId);
		b.putString("spacename", spaceName);
		b.putString("goods", goods);
		b.putString("goodsdetail", goodsDetail);
		b.putInt("ordertype", orderType);
		b.putString("orderinfo", orderInfo);
		b.putString(AcSpaceCreate.Key_OrderCreateTime, orderCreateTime);
		b.putInt("pay_channel", payChannel);
		Intent intent = new Intent(mContext, AcSpacePayDetail.class);
		intent.putExtras(b);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			aniFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void aniFinish() {
		finish();
		overridePendingTransition(R.anim.stay, R.anim.right_out);
	}
}
