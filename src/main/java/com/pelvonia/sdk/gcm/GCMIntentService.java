package com.pelvonia.sdk.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelvonia.sdk.gcm.listener.GCMDispatcher;
import com.pelvonia.sdk.gcm.listener.GCMListener;
import com.pelvonia.sdk.gcm.push.GCMPushFactory;
import com.pelvonia.sdk.receiver.GcmBroadcastReceiver;
import com.pelvonia.sdk.utils.PushLog;

/**
 * Base class for &lt;service&gt; component which will handle intents from GCM
 * and dispatch them to the registered listeners.
 */
public abstract class GCMIntentService extends IntentService implements
		GCMDispatcher.GCMDispatcherDefaultListener {

	protected static final String TAG = GCMIntentService.class.getName();
	
	/**
	 * Intents are handled one at a time on the IntentService worker thread.
	 */
	private GCMDispatcher dispatcher = null;
	
	public GCMIntentService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that subclasses registering listeners after super.onCreate() find a
		// dispatcher.
		dispatcher = new GCMDispatcher();
		dispatcher.setDefaultListener(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		
		PushLog.d(TAG, extras.toString());
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
	    String messageType = gcm.getMessageType(intent);
		
	    PushLog.d(TAG, "messageType: " + messageType);

		PushLog.d(TAG, "extras.isEmpty() " + extras.isEmpty());
		
		// Intents without extras go to onGenericPush instead of the dispatcher.
		if (!extras.isEmpty()) {

			// messageType is one of the following:
			// gcm, send_error, deleted_messages
			// but only "gcm" customer messages are relevant
			
	        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	             // It's an error.
	        	GcmBroadcastReceiver.completeWakefulIntent(intent);
	        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	             // Deleted messages on the server.
	        	GcmBroadcastReceiver.completeWakefulIntent(intent);

	             // If it's a regular Google Cloud Messaging message, it's a regular push message
	        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	        	handleGCMPushMessage(getApplicationContext(), intent);
	        } else if (messageType == null) {
	        	// A null message type is handled like a regular GCM message.
	        	handleGCMPushMessage(getApplicationContext(), intent);
	        }
	        
		} else {
			onGenericPush(intent);
			// Releases the wake lock GcmBroadcastReceiver took for this intent. It comes after
			// handling so the device stays awake until the work is done.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	private void handleGCMPushMessage(Context context, Intent intent) {
		dispatcher.dispatch(intent);
		
		// Called after dispatch so the wake lock covers the listeners' work.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Registers a listener for the given {@link GCMPushFactory}.
	 * 
	 * @param factory the {@link GCMPushFactory}
	 * @param listener your listener
	 * @return the listener identifier made of factory id and listener id
	 */
	protected int registerPushListener(GCMPushFactory factory, GCMListener listener) {
		return dispatcher.register(factory, listener);
	}

	/**
	 * Unregisters a previously registered listener.
	 * 
	 * @param key the {@link GCMDispatcher} key
	 */
	protected void unregisterPushListener(int key) {
		dispatcher.unregister(key);
	}
	
	/**
	 * Does nothing by default; subclasses override it to handle pushes without extras.
	 */
	@Override
	public void onGenericPush(Intent intent) {
	}

}
