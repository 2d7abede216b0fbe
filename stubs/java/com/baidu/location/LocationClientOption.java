// Stand-in for Baidu's location SDK: the request options; LocationClient uses the scan span, the
// other options have no effect on a device's own location.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	int mScanSpan;

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int span) {
		mScanSpan = span;
	}

	public void setOpenGps(boolean open) {
	}

	public void SetIgnoreCacheException(boolean ignore) {
	}
}
