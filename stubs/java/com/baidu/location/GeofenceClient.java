// Stand-in for Baidu's location SDK: the geofence client, which the app only creates.
package com.baidu.location;

import android.content.Context;

public class GeofenceClient {
	public GeofenceClient(Context context) {
	}
}
