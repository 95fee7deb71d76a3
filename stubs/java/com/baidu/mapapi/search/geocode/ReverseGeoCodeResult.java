// Stand-in for the Baidu map SDK's ReverseGeoCodeResult (com.baidu.mapapi.search.geocode), which is not served.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

	public static class AddressComponent {
		public String province = "";
		public String city = "";
		public String district = "";
	}

	LatLng location;
	String address;
	final AddressComponent addressDetail = new AddressComponent();

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	/** No points of interest are known here: always empty. */
	public List<PoiInfo> getPoiList() {
		return new ArrayList<PoiInfo>();
	}
}
