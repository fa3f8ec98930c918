/*
 * Stand-in for the GoPush client SDK's GoPushCli (com.ks.gopush.cli), which can't be had. A small
 * working client of the push stand-in server, not GoPush's own protocol: every heartbeat seconds
 * it asks
 *   GET http://host:port/push/poll?key=KEY&mid=MID&pmid=PMID
 * for the messages queued for its key after the private id mid and the public id pmid, answered
 * as a JSON array of {"msg": ..., "mid": ..., "private": true|false}. The first good answer calls
 * onOpen and hands its messages, queued while the client was away, to onOfflineMessage; later
 * ones go to onOnlineMessage one by one. Each message moves mid or pmid on. A failed poll calls
 * onError and onClose and ends the client until start is called again; destroy ends it for good.
 */
package com.ks.gopush.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoPushCli {

	private final String mHost;
	private final int mPort;
	private final String mKey;
	private final GoPushListener mListener;
	private int mHeartbeat;
	private long mMid;
	private long mPmid;
	private volatile boolean mDestroyed = false;

	public GoPushCli(String host, int port, String key, int heartbeat, long mid, long pmid,
			GoPushListener listener) {
		mHost = host;
		mPort = port;
		mKey = key;
		mListener = listener;
		resetClient(heartbeat, mid, pmid);
	}

	/**
	 * Sets the poll interval in seconds and the last private and public message ids seen, for the
	 * next start.
	 */
	public void resetClient(int heartbeat, long mid, long pmid) {
		mHeartbeat = heartbeat;
		mMid = mid;
		mPmid = pmid;
	}

	/**
	 * Ends the client: it polls no more after the poll under way, and calls no onClose.
	 */
	public void destroy() {
		mDestroyed = true;
	}

	/**
	 * Polls on the calling thread until a poll fails or the client is destroyed. The app only
	 * starts it with isSync true, so there is no background mode.
	 */
	public void start(boolean isSync) {
		boolean opened = false;
		while (!mDestroyed) {
			HttpURLConnection con = null;
			try {
				URL url = new URL("http://" + mHost + ":" + mPort + "/push/poll?key="
						+ URLEncoder.encode(mKey, "UTF-8") + "&mid=" + mMid + "&pmid=" + mPmid);
				con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(mHeartbeat * 1000);
				con.setReadTimeout(mHeartbeat * 1000);
				int code = con.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					mListener.onError(new IOException("poll answered HTTP " + code), code);
					break;
				}
				JSONArray list = new JSONArray(read(con.getInputStream()));
				ArrayList<ClientMessage> messages = new ArrayList<ClientMessage>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject json = list.getJSONObject(i);
					ClientMessage message = new ClientMessage(json.optString("msg"), json.getLong("mid"),
							json.optBoolean("private"));
					if (message.isPrivate()) {
						mMid = Math.max(mMid, message.getMid());
					} else {
						mPmid = Math.max(mPmid, message.getMid());
					}
					messages.add(message);
				}
				if (!opened) {
					// The first answer holds what was queued while the client was away.
					opened = true;
					mListener.onOpen();
					mListener.onOfflineMessage(messages);
				} else {
					for (ClientMessage message : messages) {
						mListener.onOnlineMessage(message);
					}
				}
				Thread.sleep(mHeartbeat * 1000L);
			} catch (Exception e) {
				mListener.onError(e, -1);
				break;
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
		}
		if (!mDestroyed) {
			mListener.onClose();
		}
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		is.close();
		return bos.toString("UTF-8");
	}
}
