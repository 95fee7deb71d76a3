// Stand-in for the Baidu map SDK's MapStatus (com.baidu.mapapi.map), which is not served.
// A part left out of the builder (target null, zoom below 0, targetScreen null) keeps the
// map's current value when the status is applied.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

	public final LatLng target;
	public final float zoom;
	public final Point targetScreen;

	MapStatus(LatLng target, float zoom, Point targetScreen) {
		this.target = target;
		this.zoom = zoom;
		this.targetScreen = targetScreen;
	}

	/** This status with the parts that update leaves out taken from this one. */
	MapStatus merge(MapStatus update) {
		return new MapStatus(update.target != null ? update.target : target,
				update.zoom >= 0 ? update.zoom : zoom,
				update.targetScreen != null ? update.targetScreen : targetScreen);
	}

	public static final class Builder {
		private LatLng target;
		private float zoom = -1;
		private Point targetScreen;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder targetScreen(Point targetScreen) {
			this.targetScreen = targetScreen;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom, targetScreen);
		}
	}
}
