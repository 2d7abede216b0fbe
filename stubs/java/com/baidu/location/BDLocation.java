// Stand-in for Baidu's location SDK: one position fix (the device's own coordinates).
package com.baidu.location;

public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;

	BDLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
