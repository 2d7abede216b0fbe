// Stand-in for Baidu's location SDK: the callback that receives each position fix.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
