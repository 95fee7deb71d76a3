/*
 * Runs one screen that creates a new team space, or sets up payment for an existing one when a
 * space id arrives in the intent extras. Each time the screen resumes, it asks the server for
 * prices, whether a free trial is allowed, and any existing team or order.
 * prepareSpaceCreateInfoListener stores the reply in fields and pushes it to the views through
 * updateUI. Changes to capacity, pay period, free trial or promo code all end in calculatePrice. A
 * picked icon goes through pick, crop, token request and upload. The flags waitForSpaceMark,
 * hasSpaceMark and gotoCreateSpaceStep hold back the final POST until that upload settles. A
 * successful POST saves the team and an admin membership locally, then either closes the screen or
 * opens the pay screen.
 */
package net.renretix.fdtodolist.space;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MTeam;
import cn.fenvefen.xsqlite.model.MTeamUserMap;
import cn.fenvefen.xsqlite.table.TTeam;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.BatchData;
import cn.fenvefen.xsqlite.util.MySquence;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import net.renretix.fdtodolist.common.MyInputLengthFilter;
import net.renretix.fdtodolist.common.StatusWeb;
import net.renretix.fdtodolist.common.ac.AcWebContainer;
import net.renretix.fdtodolist.util.MyMath;
import net.renretix.fdtodolist.util.UserInfoUtil;
import net.renretix.fdtodolist.util.WebUtil;
import net.renretix.fdtodolist.widget.CWButtonBar;
import net.renretix.fdtodolist.widget.CWEmptyView;
import net.renretix.fdtodolist.widget.SimpleSpaceMark;
import net.renretix.progresswheel.FDProgress;

import org.json.JSONObject;

public class AcSpaceCreate extends FragmentActivity {
    /**
     * Extra keys shared with other screens: Key_OrderId is read in onCreate and sent to
     * AcPromocode; Key_PromoCode and Key_Discount are read from its result; Key_OrderCreateTime is
     * passed on to AcSpacePay.
     */
    public static final String Key_OrderId="order_id";
    public static final String Key_OrderCreateTime="ordercreattime";
    public static final String Key_PromoCode="promocode";
    public static final String Key_Discount="discount";
    
    /**
     * Matches the capacity of 5 that setPromoTypeFreeTry writes into the member field when a trial
     * is chosen.
     */
    public final static int Default_FreeTry_MemberNumber=5;
    /**
     * True only after an icon upload reports success; it decides whether submitSpaceInfo adds the
     * icon flag to the request.
     */
    private boolean hasSpaceMark=false;
    /**
     * Set once a token request is queued and cleared when the upload finishes or the token step
     * fails; while it is true, submission is deferred.
     */
    private boolean waitForSpaceMark=false;
    /**
     * Records that the user confirmed while an upload was pending, so submitSpaceInfoIfWaiting
     * sends the form once the upload settles.
     */
    private boolean gotoCreateSpaceStep=false;
    
    /**
     * Both prices stay 0 until the prepare call succeeds, and the prepare listener treats either
     * one still being 0 as a server error.
     */
    private float pricePerYear = 0;
    private float pricePerMonth = 0;
    private boolean canTry=false;    //是否可以免费试用
    
    private String spaceName;
    private int spaceCapacity;
    /**
     * A non-empty spaceId switches the screen from creating a space to paying for or updating an
     * existing one; this changes the title, button labels and request parameters.
     */
    private String spaceId=null;
    private String spaceMarkUrl=null;
    private Bitmap spaceMarkBimp=null;
    private String orderId=null;
    private String orderCreatAt="";
    
    /**
     * Holds only 1 or 12 once it has passed through setPayPeriod or updateUI, and it is sent as
     * price_type.
     */
    private int payPeriod=PayPeriod_Yearly;  //支付周期：1：按月，12：按年
    private boolean freeTry=false;
    private boolean usePromoCode=false;
    private String promoCode=null;
    /**
     * shouldPay, discount and realPay are recomputed by calculatePrice and rounded by
     * MyMath.getDecimalMoney before they are shown.
     */
    private float shouldPay=0;   //应付款
    private float discount=0;    //折扣
    private float realPay=0;     //实付款
    
    private Context mContext;
    private RequestQueue mQueue;
    private TextView tvWinTitle;
    private CWButtonBar footBar;
    private TextView tvPriceYearly;
    private TextView tvPriceMonthly;
    private EditText etSpaceName;
    private EditText etSpaceCapacity;
    private SimpleSpaceMark spaceMark;
    private LinearLayout lbtYearPay;
    private LinearLayout lbtMonthPay;
    private LinearLayout lbtFreeTry;
    private LinearLayout lbtPromocode;
    private LinearLayout llMask;
    
    private MTeam mTeam;
    private MTeamUserMap mTeamUserMap;
    
    public static final int PayPeriod_Yearly=12;
    public static final int PayPeriod_Monthly=1;
    /**
     * Request codes let onActivityResult tell the picker, crop and promo-code results apart.
     */
    public static final int RequestCode_Pick_Pic=20;
    public static final int RequestCode_Crop_Pic=30;
    public static final int RequestCode_VerifyPromoCode=40;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_ac_space_create);
        mContext=this;
        mQueue = Volley.newRequestQueue(mContext);
        // Two key spellings are accepted for each id; "spaceid" and "orderid" are read last, so
        // they win when both forms are present.
        Bundle b=this.getIntent().getExtras();
        if(b!=null){
            if(b.containsKey("id")){
                spaceId=b.getString("id");
            }
            if(b.containsKey(Key_OrderId)){
                orderId=b.getString(Key_OrderId);
            }
            if(b.containsKey("spaceid")){
                spaceId=b.getString("spaceid");
            }
            if(b.containsKey("orderid")){
                orderId=b.getString("orderid");
            }
        }
        initUI();
    }
    
    /**
     * Set by onActivityResult so that coming back from the picker, crop or promo screen does not
     * re-run the prepare request and reset the form from the server.
     */
    private boolean cancelResumeRefresh=false;
    @Override
    protected void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so the flag is already set when this
        // check runs, and it is consumed here once.
        if(!cancelResumeRefresh){
            prepareSpaceCreateInfo();
        }else{
            cancelResumeRefresh=false;
        }
        
        MobclickAgent.onPageStart("GroupCreate"); 
        MobclickAgent.onResume(this);   
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        MobclickAgent.onPageEnd("GroupCreate");
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this screen's Volley dispatchers when the activity is destroyed.
        mQueue.stop();
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is set for every returning result, including cancelled ones, so the next resume
        // always skips the refresh.
        cancelResumeRefresh=true;
        if (requestCode == RequestCode_Pick_Pic && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            crop(uri);
        }
        if (requestCode == RequestCode_Crop_Pic && resultCode == RESULT_OK) {
            // The crop intent asks for return-data, so the cropped bitmap comes back in the "data"
            // extra and not as a file.
            spaceMarkBimp = data.getParcelableExtra("data");
            spaceMark.setSpaceMarkBitmap(spaceMarkBimp);
            // Shows the new icon right away, then starts the token request, upload and
            // deferred-submit chain.
            getSpaceMarkUpToken();
        }
        
        if (requestCode == RequestCode_VerifyPromoCode && resultCode == RESULT_OK) {
            try{
                Bundle b=data.getExtras();
                // The discount arrives as an int; any failure while reading the bundle resets both
                // values, and only a non-empty code selects the promo option.
                discount=b.getInt(Key_Discount);
                promoCode=b.getString(Key_PromoCode);
            }catch(Exception e){
                discount=0;
                promoCode=null;
            }
            if(!TextUtils.isEmpty(promoCode)){
                setPromoTypeCode(true);
            }

        }
    }
    
    /**
     * Binds views and listeners once; the price labels show 0 here until the prepare response
     * fills in real values.
     */
    private void initUI(){
        ImageButton ibtBack=(ImageButton)findViewById(R.id.back);
        tvWinTitle=(TextView)findViewById(R.id.title);
        ImageButton ibtHelp=(ImageButton)findViewById(R.id.ibt_about);
        ibtHelp.setVisibility(View.GONE);
        ibtBack.setOnClickListener(onTitleBtClick);
        ibtHelp.setOnClickListener(onTitleBtClick);
        
        llMask=(LinearLayout)findViewById(R.id.lc_error_mask);
        llMask.setVisibility(View.GONE);
        
        footBar=(CWButtonBar)findViewById(R.id.foot);
        footBar.setTopLine().setButtonLabel(R.string.cancel, R.string.ez_setting_create_group).setOnButtonClickListener(onBodyBtClick);
        
        tvPriceYearly=(TextView)findViewById(R.id.tv_price_yearly);
        tvPriceMonthly=(TextView)findViewById(R.id.tv_price_monthly);
        tvPriceYearly.setText(String.format(getString(R.string.price_yearly), ""+pricePerYear));
        tvPriceMonthly.setText(String.format(getString(R.string.price_monthly), ""+pricePerMonth));
        
        etSpaceName=(EditText)findViewById(R.id.et_group_name);
        // Limits the name to 100 characters; the capacity filter below allows 3 characters, so at
        // most 999 members.
        InputFilter lengthFilter=new MyInputLengthFilter(this,getString(R.string.tip_space_name_max_length,100), 100);
        etSpaceName.setFilters(new InputFilter[]{lengthFilter});
        
        etSpaceCapacity=(EditText)findViewById(R.id.et_group_membernumber);
        etSpaceCapacity.addTextChangedListener(memberNumWatcher);
        InputFilter CapacityFilter=new MyInputLengthFilter(this,getString(R.string.tip_space_max_capacity), 3);
        etSpaceCapacity.setFilters(new InputFilter[]{CapacityFilter});
        
        spaceMark=(SimpleSpaceMark)findViewById(R.id.spacemark);
        spaceMark.setOnClickListener(onBodyBtClick);
        
        lbtYearPay=(LinearLayout)findViewById(R.id.lbt_yearpay);
        lbtMonthPay=(LinearLayout)findViewById(R.id.lbt_monthpay);
        lbtFreeTry=(LinearLayout)findViewById(R.id.lbt_freetry);
        lbtPromocode=(LinearLayout)findViewById(R.id.lbt_promocode);
        
        lbtYearPay.setOnClickListener(onPayPeriodClick);
        lbtMonthPay.setOnClickListener(onPayPeriodClick);
        lbtFreeTry.setOnClickListener(onPromoteClick);
        lbtPromocode.setOnClickListener(onPromoteClick);
        
        // Chooses the pay or create wording from the mode fixed in onCreate; calculatePrice may
        // later change the label again.
        if(!TextUtils.isEmpty(spaceId)){
            tvWinTitle.setText(R.string.wintitle_group_pay);
            footBar.setButtonLabel(R.string.cancel, R.string.tip_go_to_pay);
        }else{
            tvWinTitle.setText(R.string.wintitle_group_create);
            footBar.setButtonLabel(R.string.cancel, R.string.tip_go_to_create);
        }
        
        // The trial option stays hidden until the prepare response reports that a trial is
        // allowed.
        lbtFreeTry.setVisibility(View.GONE);
    }
    
    /**
     * Copies server-derived fields into the views. Setting the capacity text fires
     * memberNumWatcher, which recalculates the price. Any period other than monthly is turned into
     * yearly; a missing price_type read as 0, for example, becomes 12. The promo choice is applied
     * last because choosing the trial forces a monthly period and locks the controls.
     */
    private void updateUI(){
        if(!TextUtils.isEmpty(spaceName)){
            etSpaceName.setText(spaceName);
        }
        if(spaceCapacity>0){
            etSpaceCapacity.setText(""+spaceCapacity);
        }
        if(!TextUtils.isEmpty(spaceMarkUrl)){
            spaceMark.setSpaceMarkUrl(spaceMarkUrl);
        }else{
            // Placeholder image shown when the server gave no icon URL.
            spaceMark.setSpaceMarkUrl("http://www.vendor-site.example/0.jpg");
        }
        tvPriceYearly.setText(String.format(getString(R.string.price_yearly), ""+pricePerYear));
        tvPriceMonthly.setText(String.format(getString(R.string.price_monthly), ""+pricePerMonth));
        
        lbtYearPay.setEnabled(true);
        lbtMonthPay.setEnabled(true);
        etSpaceCapacity.setEnabled(true);
        
        if(payPeriod==PayPeriod_Monthly){
            lbtYearPay.setSelected(false);
            lbtMonthPay.setSelected(true);
        }else{
            payPeriod=PayPeriod_Yearly;
            lbtYearPay.setSelected(true);
            lbtMonthPay.setSelected(false);
        }
        
        if(canTry){
            lbtFreeTry.setVisibility(View.VISIBLE);
        }else{
            lbtFreeTry.setVisibility(View.GONE);
            lbtFreeTry.setSelected(false);
        }
        
        // Priority is trial, then promo code, then neither; each branch ends with calculatePrice.
        if(canTry&&freeTry){
            setPromoTypeFreeTry(true);
        }else if(usePromoCode&&!TextUtils.isEmpty(promoCode)){
            setPromoTypeCode(true);
        }else{
            setPromoTypeNone();
        }
    }
    @SuppressWarnings("deprecation")
    private void showLoader(int tipRes){
        LinearLayout lcLoader=(LinearLayout)findViewById(R.id.lc_loader);
        TextView tvTip=(TextView)findViewById(R.id.loader_tv_tip);
        tvTip.setText(tipRes);
        
        FDProgress fdPb=(FDProgress)findViewById(R.id.loader_pb);
        fdPb.spin();
        fdPb.setSpinSpeed(5);
        
        lcLoader.setVisibility(View.VISIBLE);
    }
    private void dismissLoader(){
        LinearLayout lcLoader=(LinearLayout)findViewById(R.id.lc_loader);
        FDProgress fdPb=(FDProgress)findViewById(R.id.loader_pb);
        fdPb.stopSpinning();
        lcLoader.setVisibility(View.GONE);
    }
    
    /**
     * Choosing the trial clears any promo code, forces a monthly period and a capacity of 5, and
     * locks those controls. Turning the trial off unlocks them but keeps the monthly period and
     * the capacity. Writing "5" fires the watcher once, and calculatePrice then runs again here.
     */
    private void setPromoTypeFreeTry(boolean isTry){
        this.freeTry=isTry;
        if(this.freeTry){
            usePromoCode=false;
            promoCode="";
            lbtFreeTry.setSelected(true);
            lbtPromocode.setSelected(false);
            payPeriod=PayPeriod_Monthly;
            lbtYearPay.setSelected(false);
            lbtMonthPay.setSelected(true);
            lbtYearPay.setEnabled(false);
            lbtMonthPay.setEnabled(false);
            etSpaceCapacity.setEnabled(false);
            etSpaceCapacity.setText("5");
        }else{
            lbtFreeTry.setSelected(false);
            lbtYearPay.setEnabled(true);
            lbtMonthPay.setEnabled(true);
            etSpaceCapacity.setEnabled(true);
        }
        calculatePrice();
    }
    
    /**
     * Enabling unlocks the period and capacity controls that a trial may have locked. Disabling
     * only clears the selection; calculatePrice then sets the discount to 0 unless a trial is
     * active.
     */
    private void setPromoTypeCode(boolean isPromoCode){
        this.usePromoCode=isPromoCode;
        if(this.usePromoCode){
            lbtPromocode.setSelected(true);
            lbtFreeTry.setSelected(false);
            lbtYearPay.setEnabled(true);
            lbtMonthPay.setEnabled(true);
            etSpaceCapacity.setEnabled(true);
        }else{
            lbtPromocode.setSelected(false);
        }
        calculatePrice();
    }
    
    /**
     * Resets every discount option to none and unlocks all inputs before repricing.
     */
    private void setPromoTypeNone(){
        this.freeTry=false;
        this.usePromoCode=false;
        this.promoCode="";
        lbtPromocode.setSelected(false);
        lbtFreeTry.setSelected(false);
        lbtYearPay.setEnabled(true);
        lbtMonthPay.setEnabled(true);
        etSpaceCapacity.setEnabled(true);
        calculatePrice();
    }
    
    /**
     * Normalizes any value other than monthly to yearly, so the selection and payPeriod stay in
     * step.
     */
    private void setPayPeriod(int period){
        payPeriod=period;
        if(payPeriod==PayPeriod_Monthly){
            lbtYearPay.setSelected(false);
            lbtMonthPay.setSelected(true);
        }else{
            payPeriod=PayPeriod_Yearly;
            lbtYearPay.setSelected(true);
            lbtMonthPay.setSelected(false);
        }
        calculatePrice();
    }
    
    /**
     * Reads the capacity from the field, and an empty or unparsable value counts as 0. For
     * example, with 10 members at a yearly price of 12.5, shouldPay is 125; a promo discount of 20
     * gives realPay 105. An active trial sets the discount equal to shouldPay, so realPay is 0. A
     * discount larger than the price is clamped so realPay never goes below 0.
     */
    private void calculatePrice(){
        
        try{
            String numStr=etSpaceCapacity.getText().toString();
            if(!TextUtils.isEmpty(numStr)){
                spaceCapacity=Integer.parseInt(numStr);
            }else{
                spaceCapacity=0;
            }
        }catch(Exception e){
            spaceCapacity=0;
        }
        
        TextView tvPayDetail=(TextView)findViewById(R.id.tv_paydetail);
        TextView tvRealPay=(TextView)findViewById(R.id.tv_realpay);
        if(payPeriod==PayPeriod_Yearly){
            shouldPay=spaceCapacity*pricePerYear;
        }else if(payPeriod==PayPeriod_Monthly){
            shouldPay=spaceCapacity*pricePerMonth;
        }
        if(canTry&&freeTry){
            discount=shouldPay;
        }
        // With no promo code and no trial, any leftover discount from an earlier promo is dropped.
        if(!usePromoCode&&!freeTry){
            discount=0;
        }
        realPay=shouldPay-discount;
        if(realPay<0){
            realPay=0;
        }
        
        shouldPay=MyMath.getDecimalMoney(shouldPay);
        realPay=MyMath.getDecimalMoney(realPay);
        discount=MyMath.getDecimalMoney(discount);
        
        // A zero discount hides the detail line; otherwise it shows the original price and the
        // discount.
        if(discount==0){
            tvPayDetail.setText("");//不显示折扣额度
        }else{
            tvPayDetail.setText(String.format(getString(R.string.pay_detail_intro), ""+shouldPay,""+discount));
        }
        tvRealPay.setText(String.format(getString(R.string.real_pay_intro), ""+realPay));
        
        // In pay mode a zero total changes the button to "finish", since nothing needs to be paid.
        if(!TextUtils.isEmpty(spaceId)){
            if(realPay>0){
                footBar.setButtonLabel(R.string.cancel, R.string.tip_go_to_pay);
            }else{
                footBar.setButtonLabel(R.string.cancel, R.string.finish);
            }
        }else{
            footBar.setButtonLabel(R.string.cancel, R.string.tip_go_to_create);
        }
    }
    
    /**
     * When offline, shows the error mask with a refresh action that calls this method again.
     * Otherwise it hides the mask, shows the loader and requests pricing. team_id and order_id are
     * added so the reply includes the existing team and order.
     */
    private void prepareSpaceCreateInfo() {
        
        if (!WebUtil.isNetworkConnected(mContext)) {
            CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout)findViewById(R.id.lc_error_mask), R.string.net_not_find_please_set, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh, onErrorOpClick).setVisibility(View.VISIBLE);
        } else {
            if(llMask.getVisibility()==View.VISIBLE){
                llMask.setVisibility(View.GONE);
            }
            showLoader(R.string.net_wait);
            Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
            if(!TextUtils.isEmpty(spaceId)){
                params.put("team_id", spaceId);
            }
            if(!TextUtils.isEmpty(orderId)){
                params.put("order_id", orderId);
            }
            WebUtil webUtil = new WebUtil(mContext,mQueue).setMethod(Method.GET)
                    .setUrl("https://www.todo-api.example/api/v6/team/prepare")
                    .setWebCommListener(prepareSpaceCreateInfoListener)
                    .setParams(params);
            webUtil.startNetComm();
        }
    }
    
    /**
     * Called from the upload and token callbacks; it submits only if the user already pressed
     * confirm while waiting.
     */
    private void submitSpaceInfoIfWaiting(){
        if(gotoCreateSpaceStep){
            submitSpaceInfo();
        }
    }
    
    /**
     * Checks in order that the name is non-empty, the capacity is all digits and above 0, and the
     * network is up, with a toast for the first failure. A capacity of "0" cannot get here,
     * because the watcher strips leading zeros and leaves the field empty.
     */
    private void validateSpaceState(){
        if(etSpaceName.getText().toString().length() == 0){
            Toast.makeText(mContext, R.string.input_group_name, Toast.LENGTH_LONG).show();
        }else if (etSpaceCapacity.getText().toString().length() == 0) {
            Toast.makeText(mContext, R.string.input_group_member_num, Toast.LENGTH_LONG).show();
        }else{
            String tempNumStr=etSpaceCapacity.getText().toString();
            if(TextUtils.isDigitsOnly(tempNumStr)){
                int tempNum=0;
                try{
                    tempNum=Integer.parseInt(tempNumStr);
                }catch(Exception e){
                    
                }
                if(tempNum<=0){
                    Toast.makeText(mContext, R.string.input_group_member_num, Toast.LENGTH_LONG).show();
                }else{
                    if (!WebUtil.isNetworkConnected(mContext)) {
                        Toast.makeText(mContext, R.string.net_not_find_please_set, Toast.LENGTH_LONG).show();
                    }else{
                        showLoader(R.string.create_space_ing);
                        // While the mark upload is still in flight, submission is deferred. The
                        // upload or token callback calls submitSpaceInfoIfWaiting, and the loader
                        // stays visible until then.
                        if(waitForSpaceMark){
                            gotoCreateSpaceStep=true;
                            Log.d("ICY","wait for uploade space mark");
                        }else{
                            submitSpaceInfo();
                        }
                    }
                }
            }else{
                Toast.makeText(mContext, R.string.input_group_member_num, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * In update mode it sends team_id, order_id and _update_icon; in create mode it sends
     * _hasIcon. An icon flag is added only when hasSpaceMark is true. The locally computed
     * shouldPay goes out as original_price, and the period as price_type.
     */
    private void submitSpaceInfo(){
        Log.d("ICY","begin creat space");
        Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
        if(!TextUtils.isEmpty(spaceId)){
            //update space data
            if(hasSpaceMark){
                params.put("_update_icon", "1");
            }
            params.put("team_id",spaceId);
            params.put("order_id", orderId);
        }else{
            if(hasSpaceMark){
                params.put("_hasIcon", "1");
            }
        }
        
        params.put("name", etSpaceName.getText().toString());
        params.put("total_size", etSpaceCapacity.getText().toString());
        params.put("price_type", ""+payPeriod);
        params.put("original_price", ""+shouldPay);
        
        if(freeTry){
            params.put("_try", "1");
        }
        
        if(usePromoCode){
            params.put("code", promoCode);
        }
        
        // only the keys are logged, the values carry the user's credentials
        Log.d("ICY","the params is:"+params.keySet().toString());
        
        WebUtil webUtil = new WebUtil(mContext,mQueue).setMethod(Method.POST)
                .setUrl("https://www.todo-api.example/api/v6/team/base")
                .setWebCommListener(submitSpaceInfoListener)
                .setParams(params);
        webUtil.startNetComm();
    }
    
    /**
     * When offline it only shows a toast and leaves the flags unchanged. Otherwise it requests an
     * upload token without a loader. Volley delivers the reply later on the main thread, so
     * setting the flags after startNetComm still happens before the callback. Clearing
     * hasSpaceMark keeps an earlier upload from counting for the new image.
     */
    private void getSpaceMarkUpToken(){
        if (!WebUtil.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, R.string.pic_upload_error, Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> params = UserInfoUtil.getUserBaseAuthorityData();
            params.put("type","team");
            if(!TextUtils.isEmpty(spaceId)){
                params.put("team_id", spaceId);
                params.put("_update", "1");
            }
            WebUtil webUtil = new WebUtil(mContext,mQueue).setMethod(Method.GET).setLoader(null)
                    .setUrl("https://www.todo-api.example/api/v6/user/upToken")
                    .setWebCommListener(spaceMarkTokenListener)
                    .setParams(params);
            webUtil.startNetComm();
            waitForSpaceMark=true;
            hasSpaceMark=false;
        }
    }
    
    private void upLoadSpaceMark(final String upToken,final String upKey){
        Log.d("ICY","begin up load space mark to qiniu");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compresses the cropped bitmap as JPEG at quality 100 into memory, so no temporary file
        // is written.
        spaceMarkBimp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(baos.toByteArray(), upKey, upToken,
        new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                Log.d("ICY","up load space mark resopnse:"+String.valueOf(response));
                waitForSpaceMark=false;
                hasSpaceMark=info!=null&&info.isOK();
                submitSpaceInfoIfWaiting();
            }
        }, null);
    }
    
    /**
     * Requests a square 1:1 crop sized by the ez_space_mark_crop_size dimension, with the bitmap
     * returned inside the result intent.
     */
    private void crop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", this.getResources().getDimensionPixelSize(R.dimen.ez_space_mark_crop_size));
        intent.putExtra("outputY", this.getResources().getDimensionPixelSize(R.dimen.ez_space_mark_crop_size));
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RequestCode_Crop_Pic);
    }
    
    private void nextStep(){
        // The transition is set before finish here, unlike aniFinish, which sets it after; the two
        // use different animations for moving forward and leaving.
        this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        this.finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Only the first back key event closes the screen with the exit animation; repeated events
        // from a held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.aniFinish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    private void aniFinish(){
        this.finish();
        this.overridePendingTransition(R.anim.stay, R.anim.right_out);
    }
    
    /**
     * The about branch opens the help page in AcWebContainer, though initUI hides that button.
     */
    private View.OnClickListener onTitleBtClick=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()){
            case R.id.back:
                aniFinish();
                break;
            case R.id.ibt_about:
                Intent intentHelp = new Intent();
                Bundle b=new Bundle();
                b.putString("url_to_open", "http://www.vendor-site.example/");
                intentHelp.putExtras(b);
                intentHelp.setClass(mContext, AcWebContainer.class);
                startActivity(intentHelp);
                AcSpaceCreate.this.overridePendingTransition(R.anim.right_in, R.anim.stay);
                break;
            }
        }
        
    };
    private View.OnClickListener onBodyBtClick=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()){
            case R.id.spacemark:
                // The picker receives an EXTRA_OUTPUT URI for a timestamped file on external
                // storage; the result is still read from the returned data URI and sent to crop.
                Uri mImageCaptureUri = Uri.fromFile(new File(
                        Environment.getExternalStorageDirectory(),
                        "tmp_avatar_"
                        + String.valueOf(System.currentTimeMillis())
                        + ".jpg"));
                final Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.putExtra(MediaStore.EXTRA_OUTPUT,mImageCaptureUri);
                startActivityForResult(intent, RequestCode_Pick_Pic);
                break;
            // These ids belong to the foot bar buttons labelled cancel and create or pay in
            // initUI.
            case R.id.bt_negative:
                aniFinish();
                break;
            case R.id.bt_positive:
                validateSpaceState();
                break;
            }
        }
        
    };
    private View.OnClickListener onPayPeriodClick=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.lbt_monthpay){
                setPayPeriod(PayPeriod_Monthly);
            }else if(v.getId()==R.id.lbt_yearpay){
                setPayPeriod(PayPeriod_Yearly);
            }
            
        }
        
    };
    private View.OnClickListener onPromoteClick=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.lbt_freetry){
                // The trial option acts as a toggle on the freeTry field.
                setPromoTypeFreeTry(!freeTry?true:false);
            }else if(v.getId()==R.id.lbt_promocode){
                // A selected promo option is deselected in place. Otherwise AcPromocode opens with
                // the current order id, and its result is handled under
                // RequestCode_VerifyPromoCode.
                if(lbtPromocode.isSelected()){
                    setPromoTypeCode(false);
                }else{
                    Bundle b=new Bundle();
                    if(!TextUtils.isEmpty(orderId)){
                        b.putString(Key_OrderId, orderId);
                    }
                    Intent intent=new Intent();
                    intent.putExtras(b);
                    intent.setClass(mContext, AcPromocode.class);
                    AcSpaceCreate.this.startActivityForResult(intent, RequestCode_VerifyPromoCode);
                    AcSpaceCreate.this.overridePendingTransition(R.anim.right_in, R.anim.stay);
                }
            }
            
        }
        
    };
    private View.OnClickListener onErrorOpClick=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            prepareSpaceCreateInfo();
        }
        
    };
    
    private TextWatcher memberNumWatcher=new TextWatcher(){

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            
        }

        // Deleting from s fires this watcher again recursively, so nested calls may finish the
        // stripping; "007" ends as "7" and "0" ends empty. The price is then recalculated from the
        // cleaned text.
        @Override
        public void afterTextChanged(Editable s) {
            // strip leading zeros from the member number
            while(s.length()>0&&s.toString().startsWith("0")){
                if(s.charAt(0)=='0'){
                    s.delete(0, 1);
                }
            }
            calculatePrice();
        }
        
    };
    
    /**
     * Closes the loader and reads the data block into canTry and both prices. Then it reads the
     * optional team block to prefill the form and the optional order block to restore amounts,
     * period and promo code. Each block is parsed in its own try, so a failure in one does not
     * skip the others. The screen is filled only when both prices are non-zero; otherwise the
     * error mask with a refresh action is shown.
     */
    private WebUtil.WebCommListener prepareSpaceCreateInfoListener = new WebUtil.WebCommListener() {
        @Override
        public void onSucess(String response,DialogFragment loader) {
            dismissLoader();
            JSONObject jsonResult=null;
            try {
                jsonResult=new JSONObject(response);
                JSONObject jsonData=jsonResult.optJSONObject("data");
                int hasTry = jsonData.optInt("has_try");
                // has_try of 0 means the user has not used a trial yet, so canTry is true and
                // updateUI shows the trial option.
                canTry = hasTry ==0;
                pricePerYear = (float) jsonData.optDouble("year_price");
                pricePerMonth = (float) jsonData.optDouble("month_price");
                
            } catch (Exception e) {
                CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout)findViewById(R.id.lc_error_mask), R.string.server_exception_try_again, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh, onErrorOpClick).setVisibility(View.VISIBLE);
            }
            try{
                if(jsonResult.has("team")){
                    JSONObject jsonTeamData=jsonResult.optJSONObject("team");
                    spaceName=jsonTeamData.optString("name");
                    spaceCapacity=jsonTeamData.optInt("total_size");
                    spaceMarkUrl=jsonTeamData.optString("icon");
                }
            }catch(Exception e){
                CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout)findViewById(R.id.lc_error_mask), R.string.server_exception_try_again, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh, onErrorOpClick).setVisibility(View.VISIBLE);
            }
            try{
                if(jsonResult.has("order")){
                    JSONObject jsonOrderData=jsonResult.optJSONObject("order");
                    orderId=jsonOrderData.optString("id");
                    shouldPay=(float) jsonOrderData.optDouble("original_price");
                    discount=(float) jsonOrderData.optDouble("coupon_price");
                    realPay=(float) jsonOrderData.optDouble("discount_price"); 
                    // Restores the period from the order; updateUI turns any value other than 1
                    // into yearly.
                    payPeriod=jsonOrderData.optInt("price_type");
                    promoCode=jsonOrderData.optString("code");
                    orderCreatAt=jsonOrderData.optString("created_at");
                    // An order that carries a promo code brings back the promo selection and rules
                    // out the trial.
                    if(!TextUtils.isEmpty(promoCode)){
                        usePromoCode=true;
                        freeTry=false;
                    }
                }
            }catch(Exception e){
                CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout)findViewById(R.id.lc_error_mask), R.string.server_exception_try_again, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh, onErrorOpClick);
            }
            
            if(pricePerYear==0||pricePerMonth==0){
                CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout)findViewById(R.id.lc_error_mask), R.string.server_exception_try_again, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh, onErrorOpClick).setVisibility(View.VISIBLE);
            }else{
                llMask.setVisibility(View.GONE);
                updateUI();
            }
        }

        @Override
        public boolean onError(String errCode, String responseStr,DialogFragment loader) {
            dismissLoader();
            CWEmptyView.buildCombinedEmptyViewSingleOp((LinearLayout)findViewById(R.id.lc_error_mask), R.string.server_exception_try_again, -1, R.drawable.icon_refresh_gray, R.string.tip_refresh, onErrorOpClick).setVisibility(View.VISIBLE);
            return true;
        }
    };
    
    /**
     * Closes the loader and clears all upload and submit flags. It saves the returned team into
     * the local table, updating the row with that id or inserting it. It then writes a base-admin
     * membership for the returned user_id in the same update-or-insert way.
     */
    private WebUtil.WebCommListener submitSpaceInfoListener = new WebUtil.WebCommListener() {
        @Override
        public void onSucess(String response,DialogFragment loader) {
            dismissLoader();
            waitForSpaceMark=false;
            gotoCreateSpaceStep=false;
            if(hasSpaceMark){
                hasSpaceMark=false;
            }
            
            try {
                JSONObject jsonTeamData=new JSONObject(response).optJSONObject("team");
                spaceName=jsonTeamData.optString("name");
                spaceId=jsonTeamData.optString("id");
                
                mTeam=new MTeam();
                BatchData.fromJsonToTargetModel(TTeam.Table_ID, mTeam, jsonTeamData);
                Condition c=new Condition();
                c.rawAdd("id", spaceId);
                if(mTeam.find(c)!=null){
                    Log.d("ICY","update");
                    mTeam.update(c);
                }else{
                    Log.d("ICY","insert");
                    mTeam.add();
                }
                
                mTeamUserMap=new MTeamUserMap(spaceId);
                mTeamUserMap.setData("role", Access.ROLE_BASE_ADMIN)
                            .setData("status", 0)
                            .setData("team_id", spaceId)
                            .setData("sequence", MySquence.getSequence())
                            .setData("user_id", jsonTeamData.optString("user_id"));
                Condition c1=new Condition();
                c1.rawAdd("team_id", spaceId);
                c1.rawAdd("user_id", jsonTeamData.optString("user_id"));
                if(mTeamUserMap.find(c1)!=null){
                    mTeamUserMap.update(c1);
                }else{
                    mTeamUserMap.add();
                }
                
                int spaceState = jsonTeamData.optInt("status");
                // Status 0 or 2 means no payment step follows, so the screen shows success and
                // closes. Any other status reads the order block and goes on to payment.
                if (spaceState == 0 || spaceState == 2) {
                    Toast.makeText(mContext,
                            R.string.create_space_success, Toast.LENGTH_LONG)
                            .show();
                    aniFinish();
                } else {
                    JSONObject jsonOrderData=new JSONObject(response).optJSONObject("order");
                    orderId=jsonOrderData.optString("id");
                    shouldPay=(float) jsonOrderData.optDouble("original_price"); 
                    discount=(float) jsonOrderData.optDouble("coupon_price");
                    realPay=(float) jsonOrderData.optDouble("discount_price");
                    orderCreatAt=jsonOrderData.optString("created_at");
                    // A reply with no order id cannot go on to payment, so only an error toast is
                    // shown and the screen stays open.
                    if(TextUtils.isEmpty(orderId)){
                        Toast.makeText(mContext,
                                R.string.create_space_unkownerror, Toast.LENGTH_LONG).show();
                    }else{
                        //转入下个页面
                        if(jsonOrderData!=null&&jsonTeamData!=null){
                            String sDuration;
                            // The duration text uses the local payPeriod and always counts one
                            // month or one year.
                            if(payPeriod==PayPeriod_Monthly){
                                sDuration=getString(R.string.service_duration_per_month, 1);
                            }else{
                                sDuration=getString(R.string.service_duration_per_year, 1);
                            }
                            Bundle b=new Bundle();
                            b.putString("spaceid", spaceId);
                            b.putString("spacename", spaceName);
                            b.putString("goods",getString(R.string.label_goods_create_space));
                            b.putString("goodsdetail", getString(R.string.label_goodsdetail_create_space,jsonTeamData.optInt("total_size"),sDuration));
                            b.putInt("ordertype", 1);
                            // The pay screen receives the whole order JSON as a string, along with
                            // the space id, goods labels and order time; nextStep then closes this
                            // screen with a forward animation.
                            b.putString("orderinfo", jsonOrderData.toString());
                            b.putString(Key_OrderCreateTime, orderCreatAt);

                            Intent intent=new Intent(mContext,AcSpacePay.class);
                            intent.putExtras(b);
                            AcSpaceCreate.this.startActivity(intent);
                            
                            nextStep();
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse or database failure above ends here; the user sees a generic error and
                // the form stays as it was.
                Toast.makeText(mContext, R.string.create_space_unkownerror,
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public boolean onError(String errCode, String responseStr,DialogFragment loader) {
            // Resets the flags so the next confirm starts clean, including any icon that was
            // uploaded. Known error codes get their own message and a refresh of the views, and
            // return true; any other code returns false, so it is reported to WebUtil as not
            // handled.
            boolean handle=true;
            dismissLoader();
            hasSpaceMark=false;
            waitForSpaceMark=false;
            gotoCreateSpaceStep=false;
            if(errCode.equals(StatusWeb.TryAuthorityError)){
                //不能免费试用
                Toast.makeText(mContext, R.string.try_authority_error, Toast.LENGTH_LONG).show();
                // The server refused the trial, so canTry is cleared and updateUI hides the trial
                // option and reprices.
                canTry=false;
                updateUI();
            }else if(errCode.equals(StatusWeb.PriceError)){
                //价格有变动
                Toast.makeText(mContext, R.string.price_error, Toast.LENGTH_LONG).show();
                // Views are refreshed with the prices already held; the prepare request is not
                // repeated here.
                updateUI();
            }else if(errCode.equals(StatusWeb.PromoCodeExpired)){
                //优惠码过期
                Toast.makeText(mContext, R.string.promocode_expired, Toast.LENGTH_LONG).show();
                // An expired, used or invalid code is dropped; updateUI then picks no promo and
                // calculatePrice zeroes the discount.
                usePromoCode=false;
                promoCode=null;
                updateUI();
            }else if(errCode.equals(StatusWeb.PromoCodeHasUsed)){
                //优惠码已被使用
                Toast.makeText(mContext, R.string.promocode_used, Toast.LENGTH_LONG).show();
                usePromoCode=false;
                promoCode=null;
                updateUI();
            }else if(errCode.equals(StatusWeb.PromoCodeInvalidate)){
                //优惠码无效
                Toast.makeText(mContext, R.string.promocode_invalidate, Toast.LENGTH_LONG).show();
                usePromoCode=false;
                promoCode=null;
                updateUI();
            }else{
                handle=false;
            }
            return handle;
        }
    };
    
    /**
     * On a valid token reply it starts the upload. On a parse failure or a request error it drops
     * the icon, shows an upload error, and still lets a pending submission go ahead without the
     * icon. onError returns false in both of its paths.
     */
    private WebUtil.WebCommListener spaceMarkTokenListener = new WebUtil.WebCommListener() {
        @Override
        public void onSucess(String response,DialogFragment loader) {
            try {
                JSONObject jsonData=new JSONObject(response);
                String upToken=jsonData.optString("uptoken");
                String upKey=jsonData.optString("key");
                    upLoadSpaceMark(upToken,upKey);

            } catch (Exception e) {
                waitForSpaceMark=false;
                hasSpaceMark=false;
                Toast.makeText(mContext, R.string.pic_upload_error,
                        Toast.LENGTH_SHORT).show();
                submitSpaceInfoIfWaiting();
            }
        }

        @Override
        public boolean onError(String errCode, String responseStr,DialogFragment loader) {
            waitForSpaceMark=false;
            hasSpaceMark=false;
            Toast.makeText(mContext, R.string.pic_upload_error,
                    Toast.LENGTH_SHORT).show();
            submitSpaceInfoIfWaiting();
            return false;
        }
    };

}
