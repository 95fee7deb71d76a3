// Stand-in for the Baidu map SDK's UiSettings (com.baidu.mapapi.map), which is not served.
// The placeholder map takes no gestures and draws no compass; the switches change nothing.
package com.baidu.mapapi.map;

public class UiSettings {

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
