package com.drarivik.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. Every instance reads and writes the same file, so a value put
 * through one instance is seen by the next.
 */
public class DataSharedPreferences {
	
	private static final String PREFS_NAME = "everydayhalf_data";
	
	private SharedPreferences m_prefs = null;
	
	public DataSharedPreferences(Context context){
		m_prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public boolean getBoolean(String key, boolean defValue){
		return m_prefs.getBoolean(key, defValue);
	}
	
	public void putBoolean(String key, boolean value){
		m_prefs.edit().putBoolean(key, value).apply();
	}
	
	/**
	 * 0 when the key was never written.
	 */
	public long getLong(String key){
		return m_prefs.getLong(key, 0);
	}
	
	public void putLong(String key, long value){
		m_prefs.edit().putLong(key, value).apply();
	}
	
	/**
	 * null when the key was never written.
	 */
	public String getString(String key){
		return m_prefs.getString(key, null);
	}
	
	public void putString(String key, String value){
		m_prefs.edit().putString(key, value).apply();
	}
}
