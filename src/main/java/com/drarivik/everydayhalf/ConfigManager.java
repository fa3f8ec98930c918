package com.drarivik.everydayhalf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.drarivik.utils.DataSharedPreferences;

import java.util.UUID;

/**
 * Identity and build facts the requests and reports carry.
 */
public class ConfigManager {
	
	/**
	 * The distribution channel this build is published under (cid / pid / cn_ in the reports).
	 */
	private static final String CHANNEL = "official";
	
	private static final String KEY_UID = "uid";
	
	/**
	 * This install's id: made once, kept in the app's preferences and the same on every later
	 * call until the app's data is cleared.
	 */
	public static synchronized String getUid(Context context) {
		DataSharedPreferences share = new DataSharedPreferences(context);
		String uid = share.getString(KEY_UID);
		if (TextUtils.isEmpty(uid)) {
			uid = UUID.randomUUID().toString().replace("-", "");
			share.putString(KEY_UID, uid);
		}
		return uid;
	}
	
	/**
	 * The manifest's versionName.
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	/**
	 * The manifest's versionCode.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
	
	public static String getChannel(Context context) {
		return CHANNEL;
	}
	
	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
	
	public static String getAndrodId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * The device id, or null where the system no longer gives it to apps (it throws a
	 * SecurityException there).
	 */
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}
}
