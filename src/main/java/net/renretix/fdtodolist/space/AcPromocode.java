/*
 * Lets the user enter a promo code for an order and checks it with the server. The verify button
 * first checks for an empty field and a network connection, then shows a loader and posts the code
 * with the order type and, if one was given, the order id. On success the discount from the
 * response's price field is returned with the code to the calling activity as RESULT_OK, and the
 * screen closes. Expired, invalid and already-used codes each get their own toast and are reported
 * as handled. Any other error code is left unhandled, and back, cancel and swipe close the screen
 * without setting a result.
 */
package net.renretix.fdtodolist.space;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import net.renretix.fdtodolist.common.StatusWeb;
import net.renretix.fdtodolist.common.ac.AcWebContainer;
import net.renretix.fdtodolist.fragment.FgLoaderDialog;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.fdtodolist.widget.CWButtonBar;

import org.json.JSONObject;

/**
 * 优惠码输入窗体
 * 
 */
public class AcPromocode extends SwipeBackActivity {

    private Context mContext;
    private EditText etPromocode;
    private RequestQueue mQueue;
    private FgLoaderDialog loaderDialog;
    /**
     * Both come from the launching extras; orderId stays null and orderType stays 1 when those
     * keys are missing.
     */
    private String orderId = null;
    private int orderType = 1;

    /**
     * One listener serves the title back button, the footer cancel and verify buttons and the help
     * button, told apart by view id.
     */
    private View.OnClickListener onBtClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Back and cancel close the screen without calling setResult, so the caller sees
                // no promo code.
                case R.id.back:
                    aniFinish();
                    break;
                case R.id.bt_negative:
                    aniFinish();
                    break;
                case R.id.bt_positive:
                    validatePromoCode();
                    break;
                // Opens the shared web container with a help page address and a window title
                // passed as extras.
                case R.id.bt_promocode_help: {
                    Intent intentHelp = new Intent();
                    Bundle b = new Bundle();
                    b.putString("url_to_open", "http://www.app.example/intro/m-detail.php?type=code&?p=A");
                    b.putString("web_title", getString(R.string.wintitle_howto_get_code));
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_ac_group_promocode);
        // 启用滑动返回
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("order_id")) {
                orderId = b.getString("order_id");
            }
            if (b.containsKey("ordertype")) {
                orderType = b.getInt("ordertype");
            }
        }
        mContext = this;
        mQueue = Volley.newRequestQueue(mContext);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PromoCode");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PromoCode");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initUI() {
        ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
        ibtBack.setOnClickListener(onBtClick);
        // 底部按钮条
        CWButtonBar footBar = (CWButtonBar) findViewById(R.id.foot);
        // The footer's cancel and verify labels match the bt_negative and bt_positive cases
        // handled by onBtClick.
        footBar.setTopLine().setButtonLabel(R.string.cancel, R.string.ez_promocode_verify).setOnButtonClickListener(onBtClick);
        // 帮助按钮
        Button btPromocodeHelp = (Button) findViewById(R.id.bt_promocode_help);
        btPromocodeHelp.setOnClickListener(onBtClick);
        // 优惠码
        etPromocode = (EditText) findViewById(R.id.et_promocode);
    }

    /** 验证优惠码 */
    private void validatePromoCode() {
        // Only an empty field is rejected here; a code of spaces passes and is sent to the server
        // as typed.
        if (etPromocode.getText().toString().length() == 0) {
            Toast.makeText(mContext, R.string.input_promocode, Toast.LENGTH_LONG).show();
        } else if (!WebUtil.isNetworkConnected(mContext)) {
            // 检测连接是否正常
            Toast.makeText(mContext, R.string.net_not_find_please_set, Toast.LENGTH_LONG).show();
        } else {
            // The loader is passed to WebUtil, which hands it back to both callbacks so they can
            // dismiss it.
            loaderDialog = FgLoaderDialog.newInstance(getResources().getString(R.string.promocode_validate_ing));
            loaderDialog.show(getSupportFragmentManager(), "dialog");
            // 发起网络请求
            Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
            params.put("code", etPromocode.getText().toString());
            // The int is sent as text, so the default order type 1 becomes "1".
            params.put("order_type", "" + orderType);
            // order_id is added only when it is non-empty; otherwise the server gets the code and
            // order type alone.
            if (!TextUtils.isEmpty(orderId)) {
                params.put("order_id", orderId);
            }
            WebUtil webUtil = new WebUtil(mContext, mQueue);
            webUtil.setMethod(Request.Method.POST).setLoader(loaderDialog).setUrl("https://www.app.example/api/v6/order/code")
                    .setWebCommListener(webCommListener).setParams(params).startNetComm();
        }
    }

    // 网络请求回掉接口
    private WebUtil.WebCommListener webCommListener = new WebUtil.WebCommListener() {
        @Override
        public void onSucess(String response, DialogFragment loader) {
            if (loader != null) {
                loader.dismiss();
            }
            try {
                JSONObject jObject = new JSONObject(response);
                // optInt gives 0 when price is missing, so a valid response without it returns a
                // discount of 0.
                int discount = jObject.optInt("price");
                Toast.makeText(mContext, R.string.promocode_is_validate, Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putString("promocode", etPromocode.getText().toString());
                b.putInt("discount", discount);
                intent.putExtras(b);
                // The result is set before finish so that the calling activity receives the code
                // and the discount.
                setResult(RESULT_OK, intent);
                aniFinish();
            } catch (Exception e) {
                // Reached if the response is not valid JSON; the screen stays open so the user can
                // retry.
                Toast.makeText(mContext, R.string.server_exception_try_again, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean onError(String errCode, String errMsg, DialogFragment loader) {
            // True tells WebUtil that this callback has dealt with the error itself.
            boolean handled = true;
            if (errCode.equals(StatusWeb.PromoCodeExpired)) {
                if (loader != null) {
                    loader.dismiss();
                }
                Toast.makeText(mContext, R.string.promocode_expired, Toast.LENGTH_LONG).show();
            } else if (errCode.equals(StatusWeb.PromoCodeInvalidate)) {
                if (loader != null) {
                    loader.dismiss();
                }
                Toast.makeText(mContext, R.string.promocode_invalidate, Toast.LENGTH_LONG).show();
            } else if (errCode.equals(StatusWeb.PromoCodeHasUsed)) {
                if (loader != null) {
                    loader.dismiss();
                }
                Toast.makeText(mContext, R.string.promocode_used, Toast.LENGTH_LONG).show();
            } else {
                // Unknown codes return false and leave the loader showing, so the error is left to
                // WebUtil.
                handled = false;
            }
            return handled;
        }
    };

    /** 窗体按键事件 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen the same way as the cancel button; key repeats are passed on to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 响应返回键，退出窗体
            aniFinish();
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
