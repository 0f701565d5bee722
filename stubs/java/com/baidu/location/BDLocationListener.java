// Stand-in for Baidu's BDLocationListener (not the library): receives the fixes of LocationClient.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
