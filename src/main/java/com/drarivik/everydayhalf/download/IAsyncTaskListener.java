/*
 * handleLogic turns fetched JSON into an AsyncResult; handleResult then receives it.
 */
package com.drarivik.everydayhalf.download;

import org.json.JSONObject;

public interface IAsyncTaskListener {
	
	public AsyncResult handleLogic(JSONObject json);
	
	public void handleResult(AsyncResult result);
}
