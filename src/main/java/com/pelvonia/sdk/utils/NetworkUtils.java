/*
 * Answers whether the device has a connected network.
 */
package com.pelvonia.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network gives null, and a network that is still connecting counts as offline.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
