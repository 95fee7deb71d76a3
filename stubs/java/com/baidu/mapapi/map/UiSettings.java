// Stand-in for the Baidu map SDK's UiSettings (com.baidu.mapapi.map), which is not served.
// The placeholder map takes no gestures; the switches are only kept.
package com.baidu.mapapi.map;

public class UiSettings {

	boolean rotateGestures = true;
	boolean overlookingGestures = true;
	boolean zoomGestures = true;
	boolean scrollGestures = true;
	boolean compass = true;

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
		overlookingGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}
}
