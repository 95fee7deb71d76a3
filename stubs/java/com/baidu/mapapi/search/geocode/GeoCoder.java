// Stand-in for the Baidu map SDK's GeoCoder (com.baidu.mapapi.search.geocode), which is not served.
// No network: a reverse geocode answers with an address made from the point itself (no POIs, empty
// province/city/district) unless a test handed a place at that point; a geocode finds only the
// places a test handed (by address), else RESULT_NOT_FOUND. Answers come on the main thread after
// the call returns; after destroy none come.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoCoder {

	private static final List<ReverseGeoCodeResult> places = new ArrayList<ReverseGeoCodeResult>();

	/** For tests: a known place, found by its address and by its point. */
	public static void handPlace(String address, double latitude, double longitude,
			String province, String city, String district) {
		ReverseGeoCodeResult p = new ReverseGeoCodeResult();
		p.address = address;
		p.location = new LatLng(latitude, longitude);
		p.addressDetail.province = province;
		p.addressDetail.city = city;
		p.addressDetail.district = district;
		places.add(p);
	}

	/** For tests: forgets the handed places. */
	public static void forgetPlaces() {
		places.clear();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;
	private boolean destroyed;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		final GeoCodeResult r = new GeoCodeResult();
		r.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		String address = option.address == null ? "" : option.address.trim();
		for (ReverseGeoCodeResult p : places) {
			if (address.equals(p.address)) {
				r.error = SearchResult.ERRORNO.NO_ERROR;
				r.location = p.location;
				break;
			}
		}
		final OnGetGeoCoderResultListener l = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && l != null) {
					l.onGetGeoCodeResult(r);
				}
			}
		});
		return true;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		LatLng at = option.location;
		ReverseGeoCodeResult r = null;
		for (ReverseGeoCodeResult p : places) {
			if (Math.abs(p.location.latitude - at.latitude) < 1e-6
					&& Math.abs(p.location.longitude - at.longitude) < 1e-6) {
				r = p;
				break;
			}
		}
		if (r == null) {
			r = new ReverseGeoCodeResult();
			r.location = at;
			r.address = String.format(Locale.US, "%.6f, %.6f", at.latitude, at.longitude);
		}
		final ReverseGeoCodeResult answer = r;
		final OnGetGeoCoderResultListener l = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && l != null) {
					l.onGetReverseGeoCodeResult(answer);
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
	}
}
