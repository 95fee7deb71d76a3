// Stand-in for the Baidu map SDK's BaiduMapOptions (com.baidu.mapapi.map), which is not served.
// The placeholder map draws no compass and no zoom controls, so only the status is used.
package com.baidu.mapapi.map;

public class BaiduMapOptions {

	MapStatus mapStatus;

	public BaiduMapOptions mapStatus(MapStatus status) {
		this.mapStatus = status;
		return this;
	}

	public BaiduMapOptions compassEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}
}
