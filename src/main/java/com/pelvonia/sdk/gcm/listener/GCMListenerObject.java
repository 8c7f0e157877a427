/*
 * Pairs a push factory with the listener for the pushes it builds; the shared type parameter T
 * ties the factory's output to the listener's input.
 */
package com.pelvonia.sdk.gcm.listener;

import com.pelvonia.sdk.gcm.push.GCMPush;
import com.pelvonia.sdk.gcm.push.GCMPushFactory;

final class GCMListenerObject<T extends GCMPush> {

	private GCMPushFactory<T> factory;
	private GCMListener<T> listener;

	protected GCMListenerObject(GCMPushFactory<T> factory, GCMListener<T> listener) {
		this.factory = factory;
		this.listener = listener;
	}

	public GCMPushFactory<T> getFactory() {
		return factory;
	}

	public GCMListener<T> getListener() {
		return listener;
	}
}
