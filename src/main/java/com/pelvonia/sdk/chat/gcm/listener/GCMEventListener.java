package com.pelvonia.sdk.chat.gcm.listener;

import android.os.Bundle;

import com.pelvonia.sdk.chat.gcm.push.GCMPushEvent;
import com.pelvonia.sdk.gcm.listener.GCMListener;

/**
 * Gives a raw push event parsed from the push intent extra keys.
 *
 */

public interface GCMEventListener extends GCMListener<GCMPushEvent> {
    /**
     * Receives the parsed event together with the push extras bundle.
     */
    void onGCMPush(final GCMPushEvent pushObject, final Bundle extras);
}
