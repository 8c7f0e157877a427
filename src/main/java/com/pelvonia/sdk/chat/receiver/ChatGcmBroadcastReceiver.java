/*
 * Overrides the base receiver's service-class hook to return GCMEventIntentService, so push
 * intents reaching this receiver go to the chat module's GCM intent service.
 */
package com.pelvonia.sdk.chat.receiver;

import com.pelvonia.sdk.chat.gcm.GCMEventIntentService;
import com.pelvonia.sdk.gcm.GCMIntentService;
import com.pelvonia.sdk.receiver.GcmBroadcastReceiver;

public class ChatGcmBroadcastReceiver extends GcmBroadcastReceiver {
    private static final String TAG = ChatGcmBroadcastReceiver.class
            .getName();

    @Override
    protected Class<? extends GCMIntentService> getGcmServiceClass() {
        return GCMEventIntentService.class;
    }

}
