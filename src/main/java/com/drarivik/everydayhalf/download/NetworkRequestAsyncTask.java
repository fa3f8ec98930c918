/*
 * Fetches a URL on a background thread and parses the body as a JSON object. The listener's
 * handleLogic turns that object into an AsyncResult, which onPostExecute then passes to
 * handleResult on the UI thread.
 */
package com.drarivik.everydayhalf.download;

import android.os.AsyncTask;

import com.drarivik.utils.Common;
import com.drarivik.utils.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NetworkRequestAsyncTask extends AsyncTask<String, Void, AsyncResult>{
	
	private IAsyncTaskListener mListener;
	
	public NetworkRequestAsyncTask(IAsyncTaskListener listener)
	{
		this.mListener = listener;
	}

	@Override
	protected AsyncResult doInBackground(String... params) {
		
		// Stays null for a non-200 status, a null stream, a missing listener or any thrown
		// exception, so handleResult must accept null.
		AsyncResult result = null;
		String urlStr = params[0];
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// Both limits are 20000 ms, so a stalled server ends in an exception and a null
			// result.
			urlConn.setConnectTimeout(20000);
			urlConn.setReadTimeout(20000);
			int statusCode = urlConn.getResponseCode();
			if (statusCode == 200){
				InputStream is = urlConn.getInputStream();
				if (is != null) {
					String s = StringUtils.Inputstream2String(Common.printInputStream(is), null);
					JSONObject json = new JSONObject(s);
					if(mListener != null){
						result = mListener.handleLogic(json);
					}
				}
			}
		} catch (NetworkException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(AsyncResult result) {
		if(mListener != null){
			mListener.handleResult(result);
		}
	}
	
}
