/*
 * Stand-in for the AMap (Gaode) location SDK's AMapLocationListener (com.amap.api.location),
 * which can't be had. Part of a plain stand-in fed by Android's own LocationManager.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
