/*
 * Holds the message and url of a push for its subclasses; only the url has a getter, and message
 * shows up only in toString.
 */
package com.pelvonia.sdk.gcm.push;

/**
 * A push read from GCM extras: an optional message and the url it points to.
 */
public abstract class GCMPush {

	private final String message;
	private final String url;

	protected GCMPush(String message, String url) {
		this.message = message;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[message=" + message + ", url=" + url + "]";
	}
}
