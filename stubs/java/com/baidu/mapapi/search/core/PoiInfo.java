// Stand-in for the Baidu map SDK's PoiInfo (com.baidu.mapapi.search.core), which is not served.
package com.baidu.mapapi.search.core;

public class PoiInfo {

	public String name;
}
