/*
 * Keeps device location current by running a Baidu LocationClient that stores each received
 * latitude and longitude through UserLocationManager. The constructor creates the client and
 * registers its options and listener, so callers only call start to begin updates and stop to end
 * them.
 */
package com.f.newfreader.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.HashMap;
import java.util.Map;

public class BaiduMapUtil {

	private Context mContext;
	private final static int UPDATE_TIME = 5000;

	private LocationClient locationClient = null;

	public BaiduMapUtil(Context context) {
		mContext = context;
		locationClient = new LocationClient(context);
		// Options and the listener are registered here, before start is ever called.
		getLocal();
	}

	public void getLocal() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setPriority(2);
		option.setProdName("LocationDemo");
		// The scan span is in milliseconds, so a fix is requested every five seconds.
		option.setScanSpan(UPDATE_TIME);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {

				// A null location is skipped, so the stored coordinates stay as they were.
				if (location != null) {

					double latitude = location.getLatitude();
					double longitude = location.getLongitude();
					Map<String, Object> parametters = new HashMap<String, Object>();
					// Both coordinates are stored as strings.
					parametters.put(UserLocationManager.PREFERENCES_LAT, String.valueOf(latitude));
					parametters.put(UserLocationManager.PREFERENCES_LON, String.valueOf(longitude));
					
					UserLocationManager
							.setLocation(mContext, parametters);

				}

			}
		});
	}

	/**
	 * Nothing is reported until start runs, and updates keep arriving until stop.
	 */
	public void start() {
		locationClient.start();
	}

	public void stop() {
		locationClient.stop();
	}

}
