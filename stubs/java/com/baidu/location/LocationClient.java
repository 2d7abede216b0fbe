// Stand-in for Baidu's location SDK: reads the device's last known position from Android's
// LocationManager (GPS, else network) and hands it to the listeners on the main thread, again
// every scan span (at least 1000 ms) until stop(). Coordinates are passed on as the device gives them.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (!mStarted)
				return;
			// 先排下一次，监听器里可以 stop() 或重新 start()
			mHandler.postDelayed(this, Math.max(mOption.mScanSpan, 1000));
			Location loc = lastKnown();
			if (loc == null)
				return;
			BDLocation location = new BDLocation(loc.getLatitude(), loc.getLongitude());
			for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners))
				l.onReceiveLocation(location);
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mStarted = true;
		mHandler.removeCallbacks(mTick);
		mHandler.post(mTick);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mTick);
	}

	private Location lastKnown() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return null;
		try {
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return loc != null ? loc : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}
}
