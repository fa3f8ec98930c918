/*
 * Sends push-related reports as POST requests carrying a string map, queued through
 * RequestManager, from one shared instance made lazily by getInstance. uploadPushFeedback reads
 * device id and version itself, while uploadDeviceInfo uses the id, version and country cached by
 * initInfo or by an earlier uploadPushFeedback, so initInfo should run first. Replies reach a
 * per-type listener from onSuccessListener that logs the result; a location-type reply instead
 * builds a LocationInfo and chains into uploadDeviceInfo.
 */
package com.drarivik.everydayhalf.data;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drarivik.everydayhalf.ConfigManager;
import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.entity.LocationInfo;
import com.drarivik.everydayhalf.volleyex.JsonObjectPostRequest;
import com.drarivik.utils.Common;
import com.drarivik.utils.LogUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class PushUploader {
	
	/**
	 * Callers pass one of these as action; it is sent as its decimal string, so PUSH_ACTION_CLICK
	 * goes out as "2".
	 */
	public static final int PUSH_ACTION_RECEIVE = 1;
	public static final int PUSH_ACTION_CLICK = 2;
	
	/**
	 * Type tags handed to both listener factories, so one callback body can branch on which
	 * request it answers.
	 */
	private final int REQUEST_TYPE_LOCATION = 10;
	private final int POST_TYPE_REPORT = 11;
	private final int POST_TYPE_REPORT_FEEDBACK = 12;
	
	private static PushUploader m_uploader = null;
	
	private String m_did = null;
	private String m_version = null;
	private String m_country = null;
	
	/**
	 * The outer null check skips locking once the instance exists; the inner check, under the
	 * class lock, stops two threads that both saw null from each creating an instance.
	 */
	public static PushUploader getInstance() {
		if (m_uploader == null) {
			synchronized (PushUploader.class) {
				if (m_uploader == null) {
					m_uploader = new PushUploader();
				}
			}
		}
		return m_uploader;
	}
	
	/**
	 * taskid is sent as msgid and the network type int as a string; m_did and m_version are
	 * overwritten on every call.
	 */
	public void uploadPushFeedback(Context c, int taskid, int action){
		m_did = ConfigManager.getUid(c);
		m_version = ConfigManager.getVersion(c);
		
		int type = Common.getNetworkType(c);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("msgid", String.valueOf(taskid));
		params.put("action", String.valueOf(action));
		params.put("did", m_did);	
		params.put("net",String.valueOf(type));
		params.put("version", m_version);
		params.put("mac", ConfigManager.getMacAddress(c));
		
		JsonObjectPostRequest request = new JsonObjectPostRequest(URLConstants.URL_REPORT_FEEDBACK, onSuccessListener(POST_TYPE_REPORT_FEEDBACK), onErrorListener(POST_TYPE_REPORT_FEEDBACK), params);
		RequestManager.addRequest(request, this);
	}
	
	public void initInfo(Context c) {
		// Reloads all three cached values when any one is empty, so one missing value refreshes
		// the rest; once all are set, later calls change nothing.
		if (TextUtils.isEmpty(m_version) || TextUtils.isEmpty(m_did) || TextUtils.isEmpty(m_country)) {
			m_did = ConfigManager.getUid(c);
			m_version = ConfigManager.getVersion(c);
			m_country = c.getResources().getString(R.string.country);
		}
	}
	
	/**
	 * Location fields go under the short keys g, p, c and cc, beside the cached did and version.
	 */
	public void uploadDeviceInfo(LocationInfo loc) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appflag", "bestprice");
		params.put("did", m_did);
		params.put("version", m_version);
		params.put("g", loc.getCountry());
		params.put("p", loc.getProvince());
		params.put("c", loc.getCity());
		params.put("cc", loc.getCityCode());
		JsonObjectPostRequest request = new JsonObjectPostRequest(URLConstants.URL_REPORT_DEVICE, onSuccessListener(POST_TYPE_REPORT), onErrorListener(POST_TYPE_REPORT), params);
		RequestManager.addRequest(request, this);
	}
	
	private Response.Listener<JSONObject> onSuccessListener(final int type) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
            	// A location reply counts only when status equals OK ignoring case; city and
            	// province come from result.addressComponent, cityCode from result itself and
            	// country from m_country, then the device report is sent. A missing key throws and
            	// is caught, so nothing is uploaded.
            	if (type == REQUEST_TYPE_LOCATION) {
					try {
						String status = response.getString("status");
						if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("OK")) {
							JSONObject json = response.getJSONObject("result");
							JSONObject jsonAddress = json.getJSONObject("addressComponent");
							final LocationInfo loc = new LocationInfo();
							loc.setCity(jsonAddress.getString("city"));
							loc.setProvince(jsonAddress.getString("province"));
							loc.setCityCode(json.getString("cityCode"));
							loc.setCountry(m_country);
							uploadDeviceInfo(loc);
							LogUtils.v("PushUploader___GET LACATION___SUCCESS");
						}else {
							LogUtils.e("PushUploader___GET LACATION FAILED___");
						}
					} catch (Exception e) {

					}
				}else if (type == POST_TYPE_REPORT) {
					try {
						int errno = response.getInt("errno");
						if (errno != 0) {
							LogUtils.e("PushUploader___report device___failed___");
						}else {
							LogUtils.v("PushUploader___report device___SUCCESS");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if (type == POST_TYPE_REPORT_FEEDBACK) {
					try {
						// This reply is read under the key errorno, while the device report reads
						// errno; a nonzero value is logged as an error.
						int errno = response.getInt("errorno");
						if (errno != 0) {
							LogUtils.e("PushUploader___report push status___");
						}else {
							LogUtils.v("PushUploader___report push status___SUCCESS");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
            }
        };
    }

	protected Response.ErrorListener onErrorListener(final int type) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
            	// Every failure is only logged with its type tag; no retry is made.
            	LogUtils.e("PushUpload__onErrorListener________type=" + type);
            }
        };
    }

}
