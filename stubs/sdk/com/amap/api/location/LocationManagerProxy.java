/*
 * Stand-in for the AMap (Gaode) location SDK's LocationManagerProxy (com.amap.api.location), which
 * can't be had. A plain stand-in fed by Android's own LocationManager, not AMap's location
 * service: provider "lbs" is the platform's network provider, and each platform fix is handed on
 * as an AMapLocation.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	private final LocationManager mLocationManager;

	/**
	 * The platform listener registered for each AMap listener, so removeUpdates can find it.
	 */
	private final Map<AMapLocationListener, LocationListener> mListeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Must be called on a thread with a Looper: updates are delivered on it.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		LocationListener platformListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		};
		mListeners.put(listener, platformListener);
		String platformProvider = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		mLocationManager.requestLocationUpdates(platformProvider, minTime, minDistance, platformListener);
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener platformListener = mListeners.remove(listener);
		if (platformListener != null) {
			mLocationManager.removeUpdates(platformListener);
		}
	}

	/**
	 * Stops every update still registered through this proxy.
	 */
	public void destory() {
		for (LocationListener platformListener : mListeners.values()) {
			mLocationManager.removeUpdates(platformListener);
		}
		mListeners.clear();
	}
}
