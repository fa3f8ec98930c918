/*
 * Stand-in for the GoPush client SDK's message (com.ks.gopush.cli), which can't be had. Part of a
 * small working client of the push stand-in server.
 */
package com.ks.gopush.cli;

public class ClientMessage {

	private final String mMsg;
	private final long mMid;
	private final boolean mPrivate;

	public ClientMessage(String msg, long mid, boolean isPrivate) {
		mMsg = msg;
		mMid = mid;
		mPrivate = isPrivate;
	}

	public String getMsg() {
		return mMsg;
	}

	public long getMid() {
		return mMid;
	}

	/**
	 * True for a message sent to this key alone, false for one sent to everyone.
	 */
	public boolean isPrivate() {
		return mPrivate;
	}
}
