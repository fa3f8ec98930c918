/*
 * Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android), which
 * can't be had. A plain no-network stand-in that lets the app run: it only logs the activity
 * starts and stops, it does not report them to Google Analytics.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	public static EasyTracker getInstance(Context context) {
		return new EasyTracker();
	}

	public void activityStart(Activity activity) {
		Log.v(GoogleAnalytics.TAG, "activityStart " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.v(GoogleAnalytics.TAG, "activityStop " + activity.getClass().getName());
	}
}
