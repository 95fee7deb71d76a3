// Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map), which is not served.
// No tiles: it paints a plain placeholder, a solid colour with the centre's coordinates as text
// and the markers added to its BaiduMap, and holds that one BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

public class MapView extends FrameLayout {

	/** Where a map made without a status starts, as the real map does. */
	private static final MapStatus DEFAULT_STATUS = new MapStatus.Builder()
			.target(new LatLng(39.915, 116.404)).zoom(12).build();

	private final BaiduMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this, DEFAULT_STATUS);
		setWillNotDraw(false);
	}

	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		map = new BaiduMap(this, options != null && options.mapStatus != null
				? DEFAULT_STATUS.merge(options.mapStatus) : DEFAULT_STATUS);
		setWillNotDraw(false);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.destroyed = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		map.loaded();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		MapStatus s = map.status;
		float cx = s.targetScreen != null ? s.targetScreen.x : getWidth() / 2f;
		float cy = s.targetScreen != null ? s.targetScreen.y : getHeight() / 2f;
		canvas.drawColor(Color.rgb(0xE9, 0xE5, 0xDC));
		// Pixels per degree at this zoom, as a 256-pixel world doubling with each level.
		double ppd = 256 * Math.pow(2, s.zoom) / 360;
		for (OverlayOptions o : map.overlays) {
			MarkerOptions m = (MarkerOptions) o;
			if (m.position == null || m.icon == null) {
				continue;
			}
			Drawable d = getResources().getDrawable(m.icon.resId);
			int x = (int) (cx + (m.position.longitude - s.target.longitude) * ppd);
			int y = (int) (cy - (m.position.latitude - s.target.latitude) * ppd);
			int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 32;
			int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 32;
			d.setBounds(x - w / 2, y - h, x + w / 2, y);
			d.draw(canvas);
		}
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(String.format(Locale.US, "%.6f, %.6f", s.target.latitude, s.target.longitude),
				cx, cy + paint.getTextSize() * 1.5f, paint);
	}
}
