/*
 * Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android), which
 * can't be had. It builds a hit's parameter map the way the real one does, for the stand-in
 * Tracker to log.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	/**
	 * A hit of type "appview" (a screen view).
	 */
	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String key, String value) {
		mMap.put(key, value);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
