package com.drarivik.utils;

import android.util.Log;

/**
 * App-wide logging under one tag.
 */
public class LogUtils {
	
	private static final String TAG = "EverydayHalf";
	
	public static void v(String msg){
		Log.v(TAG, msg);
	}
	
	public static void d(String msg){
		Log.d(TAG, msg);
	}
	
	public static void w(String msg){
		Log.w(TAG, msg);
	}
	
	public static void e(String msg){
		Log.e(TAG, msg);
	}
}
