package com.drarivik.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarivik.everydayhalf.download.NetworkException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Common {
	
	private static NetworkInfo getActiveNetwork(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	
	public static boolean isNetWorkAvailable(Context context){
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}
	
	public static boolean isWifiAvailable(Context context){
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	/**
	 * The active network's ConnectivityManager.TYPE_* value, or -1 without a network.
	 */
	public static int getNetworkType(Context context){
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? -1 : info.getType();
	}
	
	/**
	 * True when the top activity of the front task is className.
	 */
	public static boolean isActivityRunning(Context context, String className){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& className.equals(tasks.get(0).topActivity.getClassName());
	}
	
	public static boolean isServiceRunning(Context context, String className){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the whole stream as UTF-8, logs it, and returns a new stream over the same text for
	 * the caller to read.
	 */
	public static InputStream printInputStream(InputStream is) throws NetworkException{
		String text;
		try {
			text = StringUtils.Inputstream2String(is, null);
		} catch (IOException e) {
			throw new NetworkException("Read response failed: " + e.getMessage());
		}
		LogUtils.v(text);
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
