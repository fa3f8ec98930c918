/*
 * Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android), which can't
 * be had. A plain no-network stand-in that lets the app run: send logs the hit instead of sending
 * it to Google Analytics.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String mName;
	private final String mTrackingId;

	Tracker(String name, String trackingId) {
		mName = name;
		mTrackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Log.v(GoogleAnalytics.TAG, "hit " + mName + " (" + mTrackingId + "): " + params);
	}
}
