package com.drarivik.everydayhalf.download;

/**
 * A network request or download that could not be completed.
 */
public class NetworkException extends Exception {

	private static final long serialVersionUID = 3208816432457384932L;

	public NetworkException(String message) {
		super(message);
	}
}
