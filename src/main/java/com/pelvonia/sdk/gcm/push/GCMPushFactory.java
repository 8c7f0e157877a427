/*
 * Base for factories that turn push extras into a typed push, or null when they don't apply;
 * subclasses read URLs from the JSON string under the message_details extra.
 */
package com.pelvonia.sdk.gcm.push;

import android.os.Bundle;

import org.json.JSONObject;

public abstract class GCMPushFactory<T extends GCMPush> {
    public abstract T make(Bundle extras);

	protected final String readUrlFromExtras(Bundle extras, String url_key) throws  Exception {

		JSONObject messageDetails = readMessageDetails(extras);

		return messageDetails.has(url_key) ? messageDetails.getString(url_key) : null;
	}

	private final JSONObject readMessageDetails(Bundle extras) throws Exception {

		return new JSONObject(extras.getString("message_details"));
	}
}
