/*
 * Lets the user pick a spot on a Baidu map and save it as a named position record for a team. The
 * location client centres the map on the device's fix, and a keyword search geocodes within
 * curCity and moves the map there. Each time a map move finishes, the centre is reverse geocoded.
 * That result fills the record's address and coordinates, sets the name field's hint and marks the
 * data ready. The OK button saves only when no search is pending, the data is ready, a name is
 * present and the team has no record with that name. Both geocode kinds share one GeoCoder and one
 * listener, and curCity is refreshed by location fixes and reverse geocodes so later searches use
 * it.
 */
package net.renretix.fdtodolist.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ZoomControls;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.data.DUserInfo;
import cn.fenvefen.xsqlite.model.MPosition;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.List;

import net.renretix.fdtodolist.common.MyInputLengthFilter;
import net.renretix.fdtodolist.util.WebUtil;

public class AcPositionEdit extends Activity {

    private Context mContext;

    private EditText etName;

    private BaiduMap mBaiduMap;
    private UiSettings mUiSettings;
    /**
     * City passed to keyword geocoding; it starts with a fixed default until a location fix or a
     * successful reverse geocode replaces it.
     */
    private String curCity = "北京";
    private MapView mMapView = null;
    private GeoCoder mGeoCoder = null;
    public LocationClient mLocationClient = null;
    /**
     * Built at field initialisation so it already exists when onCreate registers it with the
     * location client.
     */
    public BDLocationListener myListener = new MyLocationListener();

    /**
     * Record being built in stages: team and type fields in onCreate, address and coordinates on
     * each reverse geocode, and the name just before saving.
     */
    private MPosition mPosition;
    private String positionName = null;
    private String teamId;

    /**
     * True only after a successful reverse geocode; cleared when the map starts moving, a locate
     * is requested or a reverse geocode fails, so a save always uses the centre last resolved.
     */
    private boolean isDataReady = false;
    /**
     * True from sending a keyword geocode until its result arrives; OK refuses to save meanwhile.
     */
    private boolean isSearching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_position_edit);

        mContext = AcPositionEdit.this;

        // The current space id is the default team; a "team_id" extra in the launching intent
        // overrides it.
        teamId = DUserInfo.getInstance().getCurSpaceId();
        Bundle b = this.getIntent().getExtras();
        if (b != null && b.containsKey("team_id")) {
            teamId = b.getString("team_id");
        }

        // These fixed fields are set once here and carried into every save attempt from this
        // screen.
        mPosition = new MPosition(teamId);
        mPosition.setSync(true);
        mPosition.setData("map_type", 1)
                .setData("coor_type", 3)
                .setData("team_id", teamId);

        ImageButton ibtBack = (ImageButton) this.findViewById(R.id.back);
        ImageButton ibtOk = (ImageButton) this.findViewById(R.id.ok);
        ibtBack.setOnClickListener(onbtClick);
        ibtOk.setOnClickListener(onbtClick);

        etName = (EditText) findViewById(R.id.position_et_name);
        //添加过滤器
        InputFilter lengthFilter = new MyInputLengthFilter(this,
                getString(R.string.tip_position_max_length, 100),
                100);
        // The limit and the tip text are both built from 100, so changing the maximum means
        // changing both arguments.
        etName.setFilters(new InputFilter[]{lengthFilter});
        ImageButton ibtSearch = (ImageButton) this.findViewById(R.id.position_ibt_search);
        ibtSearch.setOnClickListener(onbtClick);
        ImageButton ibtLocate = (ImageButton) this.findViewById(R.id.position_ibt_locate);
        ibtLocate.setOnClickListener(onbtClick);

        //2.获取地图控件引用
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // Registered before location starts, so the first fix's map animation already leads to a
        // reverse geocode.
        mBaiduMap.setOnMapStatusChangeListener(onMapStatusChange);
        mUiSettings = mBaiduMap.getUiSettings();
        mUiSettings.setRotateGesturesEnabled(false);// 关闭地图旋转手势事件，默认启用
        mUiSettings.setOverlookingGesturesEnabled(false);// 关闭俯视手势事件，默认启用
        //3.开启定位
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(true);
        // bd09ll fixes go straight into LatLng for the map without conversion; the address flag is
        // what lets location.getCity() feed curCity.
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        // Fixes are delivered to MyLocationListener, which only moves the map; reading the place
        // happens later in onMapStatusChangeFinish.
        mLocationClient.start();

        // 隐藏地图自带的缩放控件
        View zoom = null;
        // Scans the map view's direct children and hides the first ZoomControls found; if none
        // exists, nothing is hidden.
        final int childCount = mMapView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mMapView.getChildAt(i);
            if (child instanceof ZoomControls) {
                zoom = child;
                break;
            }
        }
        if (zoom != null) {
            zoom.setVisibility(View.GONE);
        }
        mGeoCoder = GeoCoder.newInstance();

        // Only a warning; the screen still opens, and each action checks the network again.
        if (!WebUtil.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, R.string.tip_position_add_no_net, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onPause() {
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
        super.onPause();
        MobclickAgent.onPageEnd("PositionEdit");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        //在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
        super.onResume();
        MobclickAgent.onPageStart("PositionEdit");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Each teardown step has its own try, so a failure in one does not skip the rest; the
        // location client is stopped first so no fix arrives after the map is gone.
        try {
            mLocationClient.stop();
        } catch (Exception e) {
        }
        try {
            mBaiduMap.setMyLocationEnabled(false);
            mBaiduMap = null;
        } catch (Exception e) {
        }
        try {
            mMapView.onDestroy();
            mMapView = null;
        } catch (Exception e) {
        }
        try {
            mGeoCoder.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of Back is routed through aniFinish, giving the same exit animation
        // as the back button; repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            aniFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private View.OnClickListener onbtClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    aniFinish();
                    break;
                case R.id.ok:
                    if (WebUtil.isNetworkConnected(mContext)) {
                        if (etName.getText().toString().length() > 0) {
                            // The name comes from the field when it has text. An empty field
                            // uses the name shown as the hint, picked in the reverse geocode
                            // result (first POI or address).
                            positionName = etName.getText().toString().trim();
                        } else if (etName.getHint() != null) {
                            positionName = etName.getHint().toString().trim();
                        }
                        // Checks run in order: a pending search, then data readiness, then the
                        // name. For example, with a search in flight the searching tip shows even
                        // if the name is empty.
                        if (isSearching == true) {
                            Toast.makeText(mContext, R.string.tip_position_add_searching, Toast.LENGTH_SHORT).show();
                        } else if (isDataReady == false) {
                            Toast.makeText(mContext, R.string.tip_position_add_fatching_data, Toast.LENGTH_SHORT).show();
                        } else if (!TextUtils.isEmpty(positionName)) {
                            mPosition.setData("name", positionName);
                            // Latitude and longitude are set only by a successful reverse geocode,
                            // so this fails if none has completed yet.
                            if (mPosition.hasSet("name") && mPosition.hasSet("latitude") && mPosition.hasSet("longitude")) {
                                // Duplicate check is by name within the same team, so equal names
                                // in different teams are allowed.
                                Condition c = new Condition();
                                c.rawAdd("name", positionName);
                                c.rawAdd("team_id", teamId);
                                if (mPosition.find(c) != null) {
                                    Toast.makeText(mContext, getString(R.string.tip_position_exist, positionName), Toast.LENGTH_SHORT).show();
                                } else {
                                    // A positive return from add() counts as saved and closes the
                                    // screen; otherwise the user stays to retry.
                                    if (mPosition.add() > 0) {
                                        Toast.makeText(mContext, R.string.tip_position_added, Toast.LENGTH_SHORT).show();
                                        aniFinish();
                                    } else {
                                        Toast.makeText(mContext, R.string.tip_position_add_failed, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else {
                                Toast.makeText(mContext, R.string.tip_position_add_empty, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mContext, R.string.tip_position_add_name_empty, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mContext, R.string.tip_position_add_no_net, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.position_ibt_locate:
                    if (WebUtil.isNetworkConnected(mContext)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        //隐藏软键盘
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // The fix arrives in MyLocationListener, which animates the map; the
                        // finished move then reverse geocodes and sets isDataReady again.
                        mLocationClient.requestLocation();
                        isDataReady = false;
                    } else {
                        Toast.makeText(mContext, R.string.tip_position_add_no_net, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.position_ibt_search:
                    // A field holding only spaces trims to "" and shows the empty-search tip.
                    String keyword = etName.getText().toString();
                    keyword = keyword.trim();
                    if (keyword.length() > 0) {
                        if (WebUtil.isNetworkConnected(mContext)) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            //隐藏软键盘
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            // The listener is set again before every request because forward and
                            // reverse geocoding share one GeoCoder.
                            mGeoCoder.setOnGetGeoCodeResultListener(onGeocoderListener);
                            GeoCodeOption geoOption = new GeoCodeOption();
                            // The search is limited to curCity, so results depend on the last fix
                            // or reverse geocode.
                            geoOption.city(curCity).address(keyword);
                            mGeoCoder.geocode(geoOption);
                            isSearching = true;
                        } else {
                            Toast.makeText(mContext, R.string.tip_position_add_no_net, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(mContext, R.string.tip_position_add_search_empty, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * 定位监听，收到新位置时将地图移动到该位置
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix is logged and ignored; the map and curCity stay as they were.
            if (location == null) {
                Log.d("ICY", "Location didn't acuqite");
                return;
            }
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            //构建地图状态
            MapStatus mMapStatus = new MapStatus.Builder()
                    .target(latLng)
                    .zoom(16)
                    .build();
            //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            //改变地图状态
            mBaiduMap.animateMapStatus(mMapStatusUpdate);
            // Later keyword searches use this city until a reverse geocode replaces it.
            curCity = location.getCity();
        }
    }

    /**
     * 监听地图状态
     */
    private BaiduMap.OnMapStatusChangeListener onMapStatusChange = new BaiduMap.OnMapStatusChangeListener() {
        @Override
        public void onMapStatusChangeStart(MapStatus arg0) {
            Log.d("ICY", "map status change:");
            // Clearing here stops a save during a drag or animation, before the new centre is
            // resolved.
            isDataReady = false;
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus arg0) {
            // Geocodes the final centre; its result lands in onGetReverseGeoCodeResult, where the
            // record is filled.
            mGeoCoder.setOnGetGeoCodeResultListener(onGeocoderListener);
            ReverseGeoCodeOption geoOption = new ReverseGeoCodeOption();
            geoOption.location(arg0.target);
            mGeoCoder.reverseGeoCode(geoOption);
        }

        @Override
        public void onMapStatusChange(MapStatus arg0) {
        }
    };

    /**
     * 封装一个监听函数，百度中心位置改变和搜索的反馈函数
     */
    private OnGetGeoCoderResultListener onGeocoderListener = new OnGetGeoCoderResultListener() {

        /**
         * 地址搜索结果（地理编码查询）
         */
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
            // Cleared before the error check, so a failed search does not block saving.
            isSearching = false;
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(mContext, R.string.tip_position_add_search_no_result, Toast.LENGTH_LONG).show();
                return;
            }
            // Only moves the map. The record is filled by the reverse geocode that follows when
            // the animation finishes, not from this result.
            LatLng latLng = new LatLng(result.getLocation().latitude, result.getLocation().longitude);
            MapStatus mMapStatus = new MapStatus.Builder()
                    .target(latLng)
                    .zoom(16)
                    .build();
            //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            //改变地图状态
            mBaiduMap.animateMapStatus(mMapStatusUpdate);
        }

        /**
         * 地图中心位置查询结果（反地理编码查询）
         */
        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                // Clearing readiness makes OK show the fetching-data tip until a later reverse
                // geocode succeeds.
                Toast.makeText(mContext, R.string.tip_position_add_fatch_data_error, Toast.LENGTH_LONG).show();
                isDataReady = false;
                return;
            }
            //更新hint地址信息
            List<PoiInfo> pois = result.getPoiList();
            // Hint is the first POI's name, or the formatted address when there are no POIs; an
            // empty field on OK falls back to this hint.
            if (pois != null && !pois.isEmpty()) {
                etName.setHint(pois.get(0).name);
            } else {
                etName.setHint(result.getAddress());
            }
            //获取省、城市、街道
            mPosition.setData("country", "CN")
                    .setData("province", result.getAddressDetail().province)
                    .setData("city", result.getAddressDetail().city)
                    .setData("district", result.getAddressDetail().district)
                    .setData("latitude", result.getLocation().latitude)
                    .setData("longitude", result.getLocation().longitude);
            //定位名字
            if (etName.getText().toString().trim().length() > 0) {
                positionName = etName.getText().toString().trim();
            } else {
                if (pois != null && !pois.isEmpty()) {
                    positionName = pois.get(0).name.trim();
                    etName.setHint(positionName);
                } else {
                    positionName = result.getAddress().trim();
                }
            }
            // Keeps keyword searches in the city now under the map centre.
            curCity = result.getAddressDetail().city;
            // Set last, after all record fields are written, so OK never sees ready with partial
            // data.
            isDataReady = true;
        }
    };

    /**
     * aniFinish 离开当前界面
     */
    private void aniFinish() {
        finish();
        // Called right after finish() so the closing transition uses these animations.
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

}
