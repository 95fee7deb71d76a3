/*
 * Lets the user renew a space. On start it fetches the space's size, its expiry and its monthly
 * and yearly prices, then shows a fee that is recomputed whenever the pay period or the typed
 * duration changes. The space id comes from the intent extras and is sent with both requests.
 * Tapping pay checks the duration, posts an order with fee, period and count, and on success opens
 * AcSpacePay with the returned order data and closes this screen. A failed load shows a mask whose
 * refresh action reruns the load, and the Volley queue all requests share is stopped when the
 * activity is destroyed.
 */
package net.renretix.fdtodolist.space;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

import net.renretix.fdtodolist.common.ac.AcWebContainer;
import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.util.MyMath;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.fdtodolist.util.WebUtil.WebCommListener;
import net.renretix.fdtodolist.widget.CWButtonBar;
import net.renretix.fdtodolist.widget.CWEmptyView;

import org.json.JSONObject;

public class AcSpaceRenewal extends FragmentActivity {

    private Context mContext;

    private RequestQueue mQueue;

    private TextView tvIntro;
    private LinearLayout lbtYearPay, lbtMonthPay;
    private TextView tvPriceYearly, tvPriceMonthly;
    private EditText etRenewalDuration;
    private TextView tvPayUnite;
    private TextView tvRenewalFee;

    private String spaceId;
    private String spaceName;
    /**
     * These three are filled from the prepare response; until then they stay 0, so the fee shows 0
     * and validateInfo refuses to submit.
     */
    private int spaceCapacity = 0;
    private float priceYearly = 0;
    private float priceMonthly = 0;

    private String expireTime = "";
    /**
     * The period codes equal the months in one billing unit and are sent unchanged as price_type
     * when the order is created.
     */
    public static final int PayPeriod_Monthly = 1;
    public static final int PayPeriod_Yearly = 12;
    private int payPeriod = PayPeriod_Yearly;
    /**
     * Last value parsed from the duration box; 0 stands for empty, non-numeric or int-overflowing
     * input.
     */
    private int renewalDuration = 1;
    private float renewalFee = 0;

    /**
     * Holds only the most recently shown loader; showLoader replaces it, so dismissLoader closes
     * just that one.
     */
    private FgLoaderDialog loaderDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_ac_space_renewal);

        Bundle b = getIntent().getExtras();
        // When the extras carry both keys, "spaceid" is read last and wins; with neither, spaceId
        // stays null and is still put into the request parameters.
        if (b != null) {
            if (b.containsKey("id")) {
                spaceId = b.getString("id");
            }
            if (b.containsKey("spaceid")) {
                spaceId = b.getString("spaceid");
            }
        }
        mContext = this;
        // One queue for this activity, used by every WebUtil request below and stopped in
        // onDestroy.
        mQueue = Volley.newRequestQueue(mContext);

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("GroupRenewal");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GroupRenewal");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueue.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void initUI() {
        // title bar
        ImageButton ibtBack, ibtHelp;
        ibtBack = (ImageButton) findViewById(R.id.back);
        ibtHelp = (ImageButton) findViewById(R.id.ibt_about);
        // Hidden at start, so the ibt_about branch of onTitleBtClick runs only if this button is
        // made visible again.
        ibtHelp.setVisibility(View.GONE);
        ibtBack.setOnClickListener(onTitleBtClick);
        ibtHelp.setOnClickListener(onTitleBtClick);

        // 按钮
        CWButtonBar footBar = (CWButtonBar) findViewById(R.id.foot);
        footBar.setTopLine().setButtonLabel(R.string.cancel, R.string.tip_go_to_pay)
                .setOnButtonClickListener(onFootClick);

        tvIntro = (TextView) findViewById(R.id.tv_renewal_intro);

        lbtYearPay = (LinearLayout) findViewById(R.id.lbt_yearpay);
        lbtMonthPay = (LinearLayout) findViewById(R.id.lbt_monthpay);
        lbtYearPay.setOnClickListener(onPayPeriodClick);
        lbtMonthPay.setOnClickListener(onPayPeriodClick);

        tvPriceYearly = (TextView) findViewById(R.id.tv_price_yearly);
        tvPriceMonthly = (TextView) findViewById(R.id.tv_price_monthly);

        etRenewalDuration = (EditText) findViewById(R.id.et_renewal_duration);
        // The text is set before the watcher is attached, so this first value does not call
        // updateFee; setSelection places the cursor after the 1.
        etRenewalDuration.setText("1");
        etRenewalDuration.addTextChangedListener(inputWatcher);
        etRenewalDuration.setSelection(etRenewalDuration.getText().toString().length());
        tvPayUnite = (TextView) findViewById(R.id.tv_renewal_payunite);
        tvRenewalFee = (TextView) findViewById(R.id.tv_renewal_fee);

        // Selects yearly and sets the hint and unit label without touching the fee; prices are
        // still 0 here, so the fee is only meaningful after the prepare response calls updateUI.
        setPayPeriod(PayPeriod_Yearly);
        prepareRenewal();
    }

    private void updateUI() {
        // expireTime is an empty string until the prepare response arrives, so the intro is only
        // complete once updateUI is called from there.
        tvIntro.setText(Html.fromHtml(
                getString(R.string.tip_renewal_intro, spaceCapacity, expireTime)));
        // Prices are shown through float-to-string concatenation, so a yearly price of 99 appears
        // as "99.0".
        tvPriceYearly.setText(getString(R.string.label_renewal_pay_type_yearly, "" + priceYearly));
        tvPriceMonthly
                .setText(getString(R.string.label_renewal_pay_type_monthly, "" + priceMonthly));

        updateFee();
    }

    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 去掉开头的0
            while (s.length() > 0 && s.toString().startsWith("0")) {
                if (s.charAt(0) == '0') {
                    s.delete(0, 1);
                }
            }
            // Empty text after stripping fails to parse in updateFee and gives a fee of 0.
            updateFee();
        }
    };

    /**
     * Fee = parsed duration times the price for the current period, passed through
     * MyMath.getDecimalMoney; for example yearly at 99.0 with "3" typed gives 297.0 before that
     * call.
     */
    private void updateFee() {
        try {
            renewalDuration = Integer.parseInt(etRenewalDuration.getText().toString().trim());
        } catch (Exception e) {
            renewalDuration = 0;
        }
        // The else branch is the yearly case, because setPayPeriod only ever leaves payPeriod at 1
        // or 12.
        if (payPeriod == PayPeriod_Monthly) {
            renewalFee = renewalDuration * priceMonthly;
        } else {
            renewalFee = renewalDuration * priceYearly;
        }

        renewalFee = MyMath.getDecimalMoney(renewalFee);

        tvRenewalFee.setText(Html.fromHtml(getString(R.string.label_renewal_fee, "" + renewalFee)));
    }

    /**
     * Any value other than PayPeriod_Monthly is turned into yearly, so payPeriod stays 1 or 12;
     * callers must run updateFee afterwards to refresh the fee.
     */
    private void setPayPeriod(int pp) {
        payPeriod = pp;
        if (payPeriod == PayPeriod_Monthly) {
            lbtYearPay.setSelected(false);
            lbtMonthPay.setSelected(true);
            etRenewalDuration.setHint(R.string.tip_space_renewal_length_month);
            tvPayUnite.setText(R.string.label_space_renewal_unite_month);
        } else {
            payPeriod = PayPeriod_Yearly;
            lbtYearPay.setSelected(true);
            lbtMonthPay.setSelected(false);
            etRenewalDuration.setHint(R.string.tip_space_renewal_length_year);
            tvPayUnite.setText(R.string.label_space_renewal_unite_year);
        }
    }

    /**
     * Returns true only for a nonzero duration while at least one price is nonzero; each failure
     * shows its own toast and returns false.
     */
    private boolean validateInfo() {
        boolean result = false;

        String numInput = etRenewalDuration.getText().toString().trim();
        // Text with non-digits, such as a minus sign, is cleared; that setText runs the watcher,
        // which redraws the fee as 0.
        if (!TextUtils.isDigitsOnly(numInput)) {
            etRenewalDuration.setText("");
        }
        String s = etRenewalDuration.getText().toString().trim();
        try {
            renewalDuration = Integer.parseInt(s);
        } catch (Exception e) {
            renewalDuration = 0;
        }
        // Empty, zero and unparsable input all end here as 0 and ask the user for a duration.
        if (renewalDuration == 0) {
            Toast.makeText(mContext, R.string.tip_input_renewal_duration_please, Toast.LENGTH_LONG).show();
            result = false;
        } else {
            // Submission is blocked only while both prices are still exactly 0, as before the
            // prepare response arrives; a single zero price is enough to pass.
            if (priceMonthly == 0 && priceYearly == 0) {
                Toast.makeText(mContext, R.string.tip_renewal_price_error_pleasetry, Toast.LENGTH_LONG).show();
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    private OnClickListener onPayPeriodClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click from any other id leaves the period as it was but still recomputes the fee
            // below.
            if (v.getId() == R.id.lbt_monthpay) {
                setPayPeriod(PayPeriod_Monthly);
            } else if (v.getId() == R.id.lbt_yearpay) {
                setPayPeriod(PayPeriod_Yearly);
            }

            updateFee();
        }
    };

    /** title bar的按钮响应 */
    private OnClickListener onTitleBtClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back and the hardware back key both go through preStep, which closes with the
            // slide-out animation.
            switch (v.getId()) {
                case R.id.back:
                    preStep();
                    break;
                case R.id.ibt_about: {
                    Intent intentHelp = new Intent();
                    Bundle b = new Bundle();
                    b.putString("url_to_open", "http://www.planner-home.example/");
                    intentHelp.putExtras(b);
                    intentHelp.setClass(mContext, AcWebContainer.class);
                    startActivity(intentHelp);
                    overridePendingTransition(R.anim.right_in, R.anim.stay);
                }
                    break;
                default:
                    break;
            }
        }
    };

    private OnClickListener onFootClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_negative:
                    // Cancel closes without any request; pay runs the network check and validation
                    // in submitRenewal.
                    aniFinish();
                    break;
                case R.id.bt_positive:
                    submitRenewal();
                    break;
                default:
                    break;
            }
        }
    };

    private void showLoader(String label) {
        loaderDialog = FgLoaderDialog.newInstance(label);
        loaderDialog.show(getSupportFragmentManager(), "dialog");
    }

    private void showLoader(int labelRes) {
        loaderDialog = FgLoaderDialog.newInstance(getString(labelRes));
        loaderDialog.show(getSupportFragmentManager(), "dialog");
    }

    private void dismissLoader() {
        if (loaderDialog != null) {
            loaderDialog.dismiss();
        }
    }

    // 获取续期信息
    private void prepareRenewal() {
        // 检测网络，无网络连接时显示可重试的错误页
        if (!WebUtil.isNetworkConnected(mContext)) {
            // Without a connection the mask gets a refresh action wired to onPrepareErrorClick, so
            // tapping it runs this method again.
            CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout) findViewById(R.id.lc_error_mask),
                    R.string.net_not_find_please_set, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh,
                    onPrepareErrorClick).setVisibility(View.VISIBLE);
        } else {
            // The loader is shown before the request is built because this same instance is handed
            // to WebUtil through setLoader.
            showLoader(R.string.net_wait);
            findViewById(R.id.lc_error_mask).setVisibility(View.GONE);

            Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
            params.put("team_id", spaceId);
            // order_type "2" is sent again when the order is created and passed on as ordertype to
            // AcSpacePay.
            params.put("order_type", "2");

            new WebUtil(mContext, mQueue).setMethod(Method.POST).setLoader(loaderDialog)
                    .setUrl("https://www.planner-api.example/api/v6/order/prepare")
                    .setWebCommListener(prepareRenewalListener).setParams(params).startNetComm();
        }
    }

    private OnClickListener onPrepareErrorClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            prepareRenewal();
        }
    };

    // 提交
    private void submitRenewal() {
        // 检测网络，无网络连接时弹出toast提示
        if (!WebUtil.isNetworkConnected(mContext)) {
            // Unlike the load step, a submit without network only shows a toast and leaves the
            // form as it is.
            Toast.makeText(mContext, R.string.net_not_find_please_set, Toast.LENGTH_SHORT).show();
        } else {
            // Validation runs only when a connection exists, and no request is sent unless it
            // passes.
            if (this.validateInfo()) {
                showLoader(R.string.net_wait);
                findViewById(R.id.lc_error_mask).setVisibility(View.GONE);

                Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
                params.put("team_id", spaceId);
                params.put("order_type", "2");
                // renewalFee was last set by updateFee from the same text that validateInfo has
                // just parsed again, so fee and goods_num agree.
                params.put("original_price", "" + renewalFee);
                params.put("price_type", "" + payPeriod);
                params.put("goods_num", "" + renewalDuration);

                new WebUtil(mContext, mQueue).setMethod(Method.POST).setLoader(loaderDialog)
                        .setUrl("https://www.planner-api.example/api/v6/order/base")
                        .setWebCommListener(submitRenewalListener).setParams(params).startNetComm();
            }
        }
    }

    private WebCommListener prepareRenewalListener = new WebCommListener() {

        @Override
        public void onSucess(String response, DialogFragment fragment) {
            findViewById(R.id.lc_error_mask).setVisibility(View.GONE);
            dismissLoader();
            try {
                // A missing "team" or "data" object makes optJSONObject return null; the next opt
                // call then throws and lands in the catch, which shows the retry mask.
                JSONObject jsonResult = new JSONObject(response);
                JSONObject jsonTeam = jsonResult.optJSONObject("team");
                JSONObject jsonRenewalData = jsonResult.optJSONObject("data");
                spaceName = jsonTeam.optString("name");
                spaceCapacity = jsonTeam.optInt("total_size");
                expireTime = jsonTeam.optString("service_expire_time");
                // optDouble returns NaN for an absent key, and the float cast keeps it.
                priceMonthly = (float) jsonRenewalData.optDouble("month_price");
                priceYearly = (float) jsonRenewalData.optDouble("year_price");
                Log.d("ICY", "the month price:" + priceMonthly + ",the year:" + priceYearly);
                // updateUI also recomputes the fee with the new prices and whatever duration is
                // already typed.
                updateUI();
            } catch (Exception e) {
                CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout) findViewById(R.id.lc_error_mask),
                        R.string.server_exception_try_again, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh,
                        onPrepareErrorClick).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onError(String code, String errorResult, DialogFragment fragment) {
            // Any server error during loading swaps the page for the retry mask, the same one the
            // catch above uses.
            dismissLoader();
            CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout) findViewById(R.id.lc_error_mask),
                    R.string.server_exception_try_again, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh,
                    onPrepareErrorClick).setVisibility(View.VISIBLE);
            return false;
        }

    };

    // 创建订单
    private WebCommListener submitRenewalListener = new WebCommListener() {

        @Override
        public void onSucess(String response, DialogFragment fragment) {
            findViewById(R.id.lc_error_mask).setVisibility(View.GONE);
            dismissLoader();
            try {
                JSONObject jsonResult = new JSONObject(response);
                // The order's "data" object supplies service_end_at for the goods detail and is
                // also forwarded whole as orderinfo.
                JSONObject jsonOrder = jsonResult.optJSONObject("data");

                Bundle b = new Bundle();
                b.putString("spaceid", spaceId);
                b.putString("spacename", spaceName);
                b.putString("goods", getString(R.string.label_goods_renewal_space));
                b.putString("goodsdetail", getString(R.string.label_goodsdetail_renewal_space, spaceCapacity,
                        jsonOrder.opt("service_end_at")));
                // Matches the order_type sent in both requests, so AcSpacePay gets the same
                // renewal order kind.
                b.putInt("ordertype", 2);
                b.putString("orderinfo", jsonResult.optJSONObject("data").toString());
                Intent intent = new Intent(mContext, AcSpacePay.class);
                intent.putExtras(b);
                startActivity(intent);
                // This screen finishes after starting AcSpacePay, so backing out of payment does
                // not return here.
                nextStep();
            } catch (Exception e) {
                // The loader was already dismissed above, so after this toast the user can tap pay
                // again.
                Toast.makeText(mContext, R.string.server_exception_try_again, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public boolean onError(String code, String errorResult, DialogFragment fragment) {
            // A submit error only closes the loader; unlike the load step, no mask or toast is
            // shown here.
            dismissLoader();
            return false;
        }

    };

    // 处理页面跳转
    private void nextStep() {
        // Runs right after startActivity, so the right_in/left_out pair animates the move to
        // AcSpacePay.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        finish();
    }

    private void preStep() {
        aniFinish();
    }

    // 处理虚拟键.返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the first back event (repeat count 0) is consumed and closes the screen; every
        // other key event gets the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            preStep();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void aniFinish() {
        finish();
        // The stay/right_out pair slides this screen out to the right, and cancel, the title back
        // button and the back key all use it.
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
}
