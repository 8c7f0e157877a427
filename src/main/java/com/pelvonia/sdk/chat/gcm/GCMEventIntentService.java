package com.pelvonia.sdk.chat.gcm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvonia.sdk.chat.gcm.listener.GCMEventListener;
import com.pelvonia.sdk.chat.gcm.push.GCMPushEvent;
import com.pelvonia.sdk.chat.gcm.push.GCMPushEventFactory;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.gcm.GCMPushDeliveryIntentService;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

/**
 * Class to receive and handle push notifications with an extra value for event_url. Extend this
 * Service in your own application to add a proper logic to react to push notifications.
 */
public class GCMEventIntentService extends GCMPushDeliveryIntentService {
    private ConcreteGCMEventListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is created before registration so the registered reference is never null.
        listener = new ConcreteGCMEventListener();
        registerPushListener(new GCMPushEventFactory(), listener);
    }

    private class ConcreteGCMEventListener implements GCMEventListener {
        @Override
        public void onGCMPush(final GCMPushEvent pushObject, final Bundle extras) {
            // Syncing is skipped for unregistered users, but the user callback below still runs
            // for every push.
            if (UserPreferences.isUserRegistered(getApplicationContext())) {
                // pelvoniaPreferences initialization
                PelvoniaPreferences.getInstance(getApplicationContext());
                // When null, any chat events listener set earlier stays in place.
                if (getCommunicationServiceListener() != null) {
                    CommunicationService
                            .setOnChatEventsListener(getCommunicationServiceListener());
                }
                // before giving the raw push event to the user we start
                // syncing the new events through the service
                CommunicationService.syncNewEvents(
                        getApplicationContext(),
                        null,
                        new Handler(Looper.getMainLooper())
                );
            }
            // and calls the user's callback
            onEventPushReceived(GCMEventIntentService.this, pushObject, extras);
        }
    }

    /**
     * Empty hook. Subclasses override it to react to every push, registered user or not.
     */
    protected void onEventPushReceived(final Context context, final GCMPushEvent push,
                                       final Bundle extras) {
        // to be overridden by the receiver service
    }

    /**
     * Returning null keeps the SDK from replacing the chat events listener.
     */
    protected CommunicationService.ChatEventsListener getCommunicationServiceListener() {
        // the user can optionally implement its own ChatEventsListener
        // in this method and return it into a place where the SDK
        // can use it
        return null;
    }
}
