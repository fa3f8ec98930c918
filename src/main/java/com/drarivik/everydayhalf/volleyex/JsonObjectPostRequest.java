/*
 * Volley request that sends params as a POST form body and delivers the reply parsed into a
 * JSONObject. Volley calls parseNetworkResponse on its network thread, then deliverResponse with
 * the parsed object on the main thread; a bad charset or invalid JSON becomes a ParseError for the
 * error listener.
 */
package com.drarivik.everydayhalf.volleyex;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs params as an application/x-www-form-urlencoded form and answers the reply as a
 * JSONObject.
 */
public class JsonObjectPostRequest extends Request<JSONObject> {
	
	private Response.Listener<JSONObject> mListener;
	private Map<String, String> mParams;
	
	public JsonObjectPostRequest(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		super(Method.POST, url, errorListener);
		mListener = listener;
		mParams = params;
	}
	
	@Override
	protected Map<String, String> getParams() {
		// Volley form-encodes this map into the request body; a null or empty map sends no body.
		return mParams;
	}
	
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// Uses the charset named in the Content-Type header, or UTF-8 when none is named.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// The cache entry is built from the response headers, so Volley caches the reply as
			// those headers allow.
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}
	
	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}
}
