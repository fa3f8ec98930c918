package com.drarivik.everydayhalf.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue. EverydayHalfApplication calls init before any request is added.
 */
public class RequestManager {
	
	private static RequestQueue m_requestQueue = null;
	
	public static synchronized void init(Context context) {
		if (m_requestQueue == null) {
			m_requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
	}
	
	/**
	 * Queues the request under tag, so cancelAll(tag) can drop it later.
	 */
	public static void addRequest(Request<?> request, Object tag) {
		request.setTag(tag);
		m_requestQueue.add(request);
	}
	
	public static void cancelAll(Object tag) {
		m_requestQueue.cancelAll(tag);
	}
}
