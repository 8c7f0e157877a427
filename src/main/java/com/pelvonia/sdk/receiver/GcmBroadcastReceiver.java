/*
 * Forwards every received push intent to a GCM intent service under a wake lock, logging any
 * notification_url extra first; subclasses choose the service by overriding getGcmServiceClass.
 */
package com.pelvonia.sdk.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pelvonia.sdk.gcm.GCMIntentService;
import com.pelvonia.sdk.gcm.GCMPushDeliveryIntentService;
import com.pelvonia.sdk.utils.PushLog;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = GcmBroadcastReceiver.class.getName();

	@Override
    public void onReceive(Context context, Intent intent) {
		PushLog.d(TAG, "Recibido Intent");

		if(intent.getExtras() != null && intent.getExtras().containsKey("notification_url"))
		{
			PushLog.d(TAG, "Bad formed push notification_url: " + intent.getExtras().getString("notification_url"));
		}

		// The same intent is retargeted at the service class within the app's package before being
		// started.
		ComponentName comp =
				new ComponentName(context.getPackageName(), getGcmServiceClass().getName());
		// Start the service, keeping the device awake while it is launching.
		intent.setComponent(comp);
		startWakefulService(context, intent);

		setResultCode(Activity.RESULT_OK);
    }

    /**
     * Override point; the default is the push delivery intent service.
     */
    protected Class<? extends GCMIntentService> getGcmServiceClass() {
        return GCMPushDeliveryIntentService.class;
    }

}
