// Stand-in for Baidu's location SDK: the request options; LocationClient uses the scan span.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode mLocationMode;
	String mCoorType;
	int mScanSpan;
	boolean mOpenGps;
	boolean mIgnoreCacheException;

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int span) {
		mScanSpan = span;
	}

	public void setOpenGps(boolean open) {
		mOpenGps = open;
	}

	public void SetIgnoreCacheException(boolean ignore) {
		mIgnoreCacheException = ignore;
	}
}
