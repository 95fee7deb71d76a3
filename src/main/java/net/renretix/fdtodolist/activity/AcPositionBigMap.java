/*
 * Full-screen map that marks one named place. onCreate takes the name and the coordinates from the
 * intent extras, or looks the coordinates up by uid in the position table. It then builds a
 * zoom-18 map view centred on the place inside a frame layout and adds a marker. Because the map
 * view is created in code, the lifecycle methods forward pause, resume and destroy to it. The back
 * key and the back button both leave with a slide-out-right animation.
 */
package net.renretix.fdtodolist.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.model.MPosition;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.umeng.analytics.MobclickAgent;
import com.zaltedor.ggg.R;

import java.util.Map;

public class AcPositionBigMap extends Activity {

  private MapView mapView;
  /**
   * Both stay 0.0 when the extras supply neither coordinates nor a uid.
   */
  private double lat;
  private double lng;
  private String positionName;
  private String positionId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.ez_ac_position_bigmap);

    Bundle b = this.getIntent().getExtras();
    if (b != null) {
      // finish only schedules closing, so the rest of onCreate still runs when the name is
      // missing.
      if (b.containsKey("name")) {
        positionName = b.getString("name");
      } else {
        aniFinish();
      }

      // Coordinates passed directly take priority over a uid lookup. A latitude without a
      // longitude leaves lng at 0.0, so latitude 31.2 alone centres the map on (31.2, 0.0).
      if (b.containsKey("latitude")) {
        lat = b.getDouble("latitude");
        if (b.containsKey("longitude")) {
          lng = b.getDouble("longitude");
        }
        Log.d("ICY", "lat:" + lat + ",lng:" + lng);
      } else if (b.containsKey("uid")) {
        positionId = b.getString("uid");
        // get data from db
        MPosition mPosition = new MPosition(0L);
        Condition c = new Condition();
        c.rawAdd("uid", positionId);
        // Lookup by uid under team id 0. The row holds the coordinates as strings, so they are
        // parsed, and a missing or malformed value closes the screen.
        Map<String, String> data = mPosition.find(c);

        if (data != null) {
          try {
            lat = Double.parseDouble(data.get("latitude"));
            lng = Double.parseDouble(data.get("longitude"));
          } catch (Exception e) {
            aniFinish();
          }
        } else {
          aniFinish();
        }
      }
    }

    ImageButton ibtBack = (ImageButton) findViewById(R.id.back);
    ibtBack.setOnClickListener(onbtClick);

    TextView tvPositionName = (TextView) findViewById(R.id.title);
    tvPositionName.setText(positionName);

    // map
    LatLng latLng = new LatLng(lat, lng);
    // Zoom 18 centred on the place; the compass and the zoom controls are off in the initial
    // options.
    MapStatus ms = new MapStatus.Builder().zoom(18).target(latLng).build();
    BaiduMapOptions bo = new BaiduMapOptions().mapStatus(ms).compassEnabled(false)
        .zoomControlsEnabled(false);

    mapView = new MapView(this, bo);

    FrameLayout flMapView = (FrameLayout) findViewById(R.id.position_bigmap_flc);
    FrameLayout.LayoutParams mapViewLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    flMapView.addView(mapView, mapViewLP);

    // 对地图的控制
    BaiduMap mBaiduMap = mapView.getMap();
    UiSettings mUiSettings = mBaiduMap.getUiSettings();
    // Pinch zoom and panning stay on; rotation and tilt are turned off.
    mUiSettings.setZoomGesturesEnabled(true);
    mUiSettings.setScrollGesturesEnabled(true);
    mUiSettings.setRotateGesturesEnabled(false);
    mUiSettings.setOverlookingGesturesEnabled(false);
    mUiSettings.setCompassEnabled(true);

    // 地图标志
    // 构建Marker图标
    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);

    // 构建MarkerOption，用于在地图上添加Marker
    OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmap);

    // 在地图上添加Marker，并显示
    mBaiduMap.addOverlay(option);
  }

  @Override
  protected void onPause() {
    // The map view is paused and resumed along with the activity, and analytics records the page
    // end or start.
    mapView.onPause();
    super.onPause();

    // statistics
    MobclickAgent.onPageEnd("PositionOnMap");
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onResume() {
    mapView.onResume();
    super.onResume();
    // statistics
    MobclickAgent.onPageStart("PositionOnMap");
    MobclickAgent.onResume(this);

  }

  @Override
  protected void onDestroy() {
    // Destroys the map view before super.onDestroy and drops the reference.
    mapView.onDestroy();
    mapView = null;
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
      aniFinish();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  private View.OnClickListener onbtClick = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.back:
          aniFinish();
          break;
        default:
          break;
      }
    }

  };

  /**
   * 动画返回
   */
  private void aniFinish() {
    // Finishes and slides out to the right. Used by the back key, the back button and the failure
    // paths in onCreate.
    finish();
    overridePendingTransition(R.anim.stay, R.anim.right_out);
  }

}
