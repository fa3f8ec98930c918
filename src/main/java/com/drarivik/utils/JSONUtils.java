package com.drarivik.utils;

import org.json.JSONObject;

public class JSONUtils {
	
	/**
	 * The value under key as a string, or defValue when the key is missing or JSON null.
	 */
	public static String getString(JSONObject json, String key, String defValue){
		return json.isNull(key) ? defValue : json.optString(key, defValue);
	}
	
	/**
	 * Same as above with null as the default.
	 */
	public static String getString(JSONObject json, String key){
		return getString(json, key, null);
	}
}
