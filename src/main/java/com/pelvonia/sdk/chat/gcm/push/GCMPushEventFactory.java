/*
 * Builds a GCMPushEvent from push extras by reading the URL stored under the event_url key.
 */
package com.pelvonia.sdk.chat.gcm.push;

import android.os.Bundle;

import com.pelvonia.sdk.gcm.push.GCMPushFactory;

public class GCMPushEventFactory extends GCMPushFactory<GCMPushEvent> {

    private static final String EVENT_URL = "event_url";

    @Override
    public GCMPushEvent make(final Bundle extras) {
        String url = null;
        // Any exception while reading is printed and swallowed, so an event with a null URL is
        // still returned.
        try {
            url = readUrlFromExtras(extras, EVENT_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new GCMPushEvent(url);
    }

}
