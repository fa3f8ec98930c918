/*
 * Stand-in for Google Analytics v3's GoogleAnalytics (com.google.analytics.tracking.android),
 * which can't be had. A plain no-network stand-in that lets the app run: the trackers it hands
 * out only log their hits.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	static final String TAG = "GAv3";

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker getTracker(String name, String trackingId) {
		return new Tracker(name, trackingId);
	}
}
