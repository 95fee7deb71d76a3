// Stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map), which is not served.
// It names a drawable resource; the MapView stand-in draws it.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
