/*
 * Builds a campaign push only when the extras' message details hold a notification URL.
 */
package com.pelvonia.sdk.gcm.push;

import android.os.Bundle;

public class GCMPushCampaignFactory extends GCMPushFactory<GCMPushPushDelivery> {

    private static final String CAMPAIGN_URL = "notification_url";

    @Override
    public GCMPushPushDelivery make(Bundle extras) {
        GCMPushPushDelivery result = null;

		String url = null;

		// Any exception while reading the details is printed and leaves url null, so make returns
		// null.
		try {
			url = readUrlFromExtras(extras, CAMPAIGN_URL);
		} catch (Exception e) {
			e.printStackTrace();
		}

        if (url != null) {
            result = new GCMPushPushDelivery(url);
        }

        return result;
    }
}
