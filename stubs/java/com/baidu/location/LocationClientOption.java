// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location), which is not served.
// The stand-in client has one fix to give, so the options change nothing.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}
}
