/*
 * Stand-in for the GoPush client SDK's listener (com.ks.gopush.cli), which can't be had. Part of a
 * small working client of the push stand-in server. Every call comes on the client's thread.
 */
package com.ks.gopush.cli;

import java.util.ArrayList;

public interface GoPushListener {

	void onOpen();

	void onOnlineMessage(ClientMessage message);

	void onOfflineMessage(ArrayList<ClientMessage> messages);

	/**
	 * error_code is the HTTP status of a refused poll, -1 when the connection itself failed.
	 */
	void onError(Throwable e, int error_code);

	void onClose();
}
