/*
 * Last step of paying a space fee, showing the space id, the space name and the discounted amount
 * for the chosen payment channel. Every field comes from the launching extras, and payChannel also
 * picks between the Zhifubao and bank layouts. Without a space id or order info only an error
 * toast is shown and the views are not set up. The previous button and the back key rebuild the
 * same extras, start AcSpacePay and finish, so that screen gets its state back. The finish button
 * only closes the screen.
 */
package net.renretix.fdtodolist.space;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.common.ac.AcWebContainer;
import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.widget.CWButtonBar;

import org.json.JSONObject;

/**
 * 群费支付界面
 * 
 */
public class AcSpacePayDetail extends FragmentActivity {

    private Context mContext;
    private RequestQueue mQueue;
    private FgLoaderDialog loaderDialog;
    /**
     * goods, goodsDetail and orderType are not shown on this screen; they are kept only so preStep
     * can pass them back to AcSpacePay.
     */
    private String spaceId = null, spaceName = null, goods, goodsDetail, orderInfo;
    /**
     * payChannel defaults to Zhifubao and orderType to 0 when the extras are absent.
     */
    private int payChannel = AcSpacePay.PayChannel_Zhifubao, orderType;

    /**
     * Handles the title bar; the about button is hidden in initUI, so in practice only back
     * reaches this listener.
     */
    private View.OnClickListener onTitleBtClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    aniFinish();
                    break;
                case R.id.ibt_about: {
                    Intent intentHelp = new Intent();
                    Bundle b = new Bundle();
                    b.putString("url_to_open", "http://www.site.example/");
                    intentHelp.putExtras(b);
                    intentHelp.setClass(mContext, AcWebContainer.class);
                    startActivity(intentHelp);
                    break;
                }
                default:
                    break;
            }
        }

    };

    /** 底部条单击方法 */
    private View.OnClickListener onFootClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The footer's negative button goes back to AcSpacePay and the positive one closes
                // the screen.
                case R.id.bt_negative:
                    preStep();
                    break;
                case R.id.bt_positive:
                    aniFinish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 接收启动参数
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("spaceid")) {
                spaceId = b.getString("spaceid");
            }
            if (b.containsKey("spacename")) {
                spaceName = b.getString("spacename");
            }
            if (b.containsKey("goods")) {
                goods = b.getString("goods");
            }
            if (b.containsKey("goodsdetail")) {
                goodsDetail = b.getString("goodsdetail");
            }
            if (b.containsKey("ordertype")) {
                orderType = b.getInt("ordertype");
            }
            if (b.containsKey("orderinfo")) {
                orderInfo = b.getString("orderinfo");
            }
            if (b.containsKey("pay_channel")) {
                payChannel = b.getInt("pay_channel");
            }
        }
        // 按支付渠道选择布局
        if (payChannel == AcSpacePay.PayChannel_Zhifubao) {
            setContentView(R.layout.ez_ac_space_pay_detail_zhifubao);
        } else if (payChannel == AcSpacePay.PayChannel_Bank) {
            setContentView(R.layout.ez_ac_space_pay_detail_bank);
        }
        mContext = this;
        mQueue = Volley.newRequestQueue(mContext);
        // Both values are needed for initUI, since orderInfo supplies the amount and spaceId is
        // shown on screen.
        if (TextUtils.isEmpty(spaceId) || TextUtils.isEmpty(orderInfo)) {
            Toast.makeText(mContext, R.string.error_data_missing, Toast.LENGTH_SHORT).show();
        } else {
            initUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PayByBank");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PayByBank");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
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
    	// Stays 0 if orderInfo cannot be parsed as JSON.
    	float realPay = 0;
        try {
            JSONObject jo = new JSONObject(orderInfo);
            realPay = (float)jo.optDouble("discount_price");
        } catch (Exception e) {
        }
        
    	TextView tvSpaceId = (TextView) findViewById(R.id.tv_payed_spaceid);
        TextView tvSpaceName = (TextView) findViewById(R.id.tv_payed_spacename);
        tvSpaceId.setText(String.format(getString(R.string.payed_space_id), spaceId));
        tvSpaceName.setText(String.format(getString(R.string.payed_space_name), spaceName));
    	TextView tvRealPay = (TextView) findViewById(R.id.tv_realpay);
    	// The float is turned into text by concatenation, so 12.5 is shown as "12.5".
    	tvRealPay.setText(String.format(getString(R.string.will_pay_price), "" + realPay));
    	
        // 标题栏
        ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
        ImageButton ibtHelp = (ImageButton) findViewById(R.id.ibt_about);
        // The help button is hidden even though it is given a listener just below.
        ibtHelp.setVisibility(View.GONE);
        ibtBack.setOnClickListener(onTitleBtClick);
        ibtHelp.setOnClickListener(onTitleBtClick);
        // 底部按钮条
        CWButtonBar footBar = (CWButtonBar) findViewById(R.id.foot);
        // The labels set here are previous step and finish, which onFootClick handles as
        // bt_negative and bt_positive.
        footBar.setTopLine().setButtonLabel(R.string.prestep, R.string.finish).setOnButtonClickListener(onFootClick);
    }

    private void nextStep() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

    private void preStep() {
        // Every extra read in onCreate is put back under the same key, so AcSpacePay can rebuild
        // its previous state.
        Bundle b = new Bundle();
        b.putString("spaceid", spaceId);
        b.putString("spacename", spaceName);
        b.putString("goods", goods);
        b.putString("goodsdetail", goodsDetail);
        b.putInt("ordertype", orderType);
        b.putString("orderinfo", orderInfo);
        b.putInt("pay_channel", payChannel);
        Intent intent = new Intent(mContext, AcSpacePay.class);
        intent.putExtras(b);
        startActivity(intent);
        // Slides in from the left so the move looks like a step back, and this screen is finished
        // so it does not stay in the stack.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
        finish();
    }

    /** 窗体按键事件 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous payment step, not out of the payment flow; key repeats are
        // passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 响应返回键，返回前一步
            preStep();
            return true;
        }
        // 默认方式处理
        return super.onKeyDown(keyCode, event);
    }

    private void aniFinish() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

}
