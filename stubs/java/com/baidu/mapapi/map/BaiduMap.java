// Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map), which is not served.
// It keeps the map status and the overlays of one MapView.
// A status update is applied on the main thread after the call returns, and the status listener
// hears start, change and finish, as an animated move of the real map reports.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	MapStatus status;
	final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private OnMapStatusChangeListener statusListener;
	private OnMapLoadedCallback loadedCallback;
	private boolean loaded;
	boolean destroyed;

	BaiduMap(MapView view, MapStatus status) {
		this.view = view;
		this.status = status;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}

	/** No location layer is drawn here. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
		view.invalidate();
	}

	public void animateMapStatus(final MapStatusUpdate update) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				if (statusListener != null) {
					statusListener.onMapStatusChangeStart(status);
				}
				status = status.merge(update.status);
				view.invalidate();
				if (statusListener != null) {
					statusListener.onMapStatusChange(status);
					statusListener.onMapStatusChangeFinish(status);
				}
			}
		});
	}

	/** Called by the MapView once it is on screen: the placeholder has nothing more to load. */
	void loaded() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!loaded && !destroyed && loadedCallback != null) {
					loaded = true;
					loadedCallback.onMapLoaded();
				}
			}
		});
	}
}
