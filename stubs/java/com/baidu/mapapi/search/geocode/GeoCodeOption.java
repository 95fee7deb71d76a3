// Stand-in for the Baidu map SDK's GeoCodeOption (com.baidu.mapapi.search.geocode), which is not served.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {

	String address;

	/** The stand-in finds handed places by address alone. */
	public GeoCodeOption city(String city) {
		return this;
	}

	public GeoCodeOption address(String address) {
		this.address = address;
		return this;
	}
}
