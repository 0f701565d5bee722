// Stand-in for Baidu's LocationClient (not the library): hands on what Android's LocationManager last knew.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			Location fix = lastKnown();
			if (fix != null) {
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(new BDLocation(fix));
				}
			}
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		handler.removeCallbacks(scan);
		handler.post(scan);
	}

	public void stop() {
		handler.removeCallbacks(scan);
	}

	/** The newest last-known fix of all providers (GPS only with openGps); null without one or without permission. */
	private Location lastKnown() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getAllProviders()) {
				Location fix = option.openGps || !LocationManager.GPS_PROVIDER.equals(provider)
						? manager.getLastKnownLocation(provider) : null;
				if (fix != null && (best == null || fix.getTime() > best.getTime())) {
					best = fix;
				}
			}
		} catch (SecurityException e) {
			// Without the location permission nothing is known.
		}
		return best;
	}
}
