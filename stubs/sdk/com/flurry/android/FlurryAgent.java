/*
 * Stand-in for the Flurry Analytics SDK's FlurryAgent (com.flurry.android), which can't be had.
 * A plain no-network stand-in that lets the app run: sessions, page views and events are only
 * logged, not sent to Flurry.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.v(TAG, "onStartSession " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.v(TAG, "onEndSession " + context.getClass().getName());
	}

	public static void onPageView() {
		Log.v(TAG, "onPageView");
	}

	public static void logEvent(String eventId) {
		Log.v(TAG, "logEvent " + eventId);
	}
}
