/*
 * Stand-in for the AMap (Gaode) location SDK's AMapLocation (com.amap.api.location), which can't
 * be had. Part of a plain stand-in fed by Android's own LocationManager: a copy of the platform
 * fix whose city, province and city code come from its extras ("city", "province", "citycode"),
 * null when the fix carries none.
 */
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}

	public String getCity() {
		return getExtra("city");
	}

	public String getProvince() {
		return getExtra("province");
	}

	public String getCityCode() {
		return getExtra("citycode");
	}

	private String getExtra(String key) {
		Bundle extras = getExtras();
		return extras == null ? null : extras.getString(key);
	}
}
