/*
 * Turns a campaign push from GCM into a user notification. onCreate registers a listener with the
 * base class's dispatcher for campaign pushes. The listener takes the push URL, uses its last path
 * segment as a delivery id and fetches that delivery from the platform REST service. Deliveries
 * with a campaign id become CampaignDelivery objects saved through PushDeliveriesDBAgent; the rest
 * become BackendDelivery. Both kinds end in notify, and campaign deliveries are also passed to
 * CommunicationService.
 */
package com.pelvonia.sdk.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.db.agent.PushDeliveriesDBAgent;
import com.pelvonia.sdk.gcm.listener.GCMCampaignListener;
import com.pelvonia.sdk.gcm.push.GCMPushCampaignFactory;
import com.pelvonia.sdk.gcm.push.GCMPushPushDelivery;
import com.pelvonia.sdk.model.BackendDelivery;
import com.pelvonia.sdk.model.CampaignDelivery;
import com.pelvonia.sdk.model.PushDelivery;
import com.pelvonia.sdk.restclient.PlatformRestClient;
import com.pelvonia.sdk.restclient.bean.PushDeliveryResponse;
import com.pelvonia.sdk.restclient.services.PlatformServices;
import com.pelvonia.sdk.utils.PushLog;

import java.util.Calendar;
import java.util.Locale;

import retrofit.RestAdapter;

public class GCMPushDeliveryIntentService extends GCMIntentService {

	private static final int CONNECTION_TIMEOUT = 35;
	private static final int RESPONSE_READING_TIMEOUT = 40;
	private ConcreteGCMPushDeliveryListener listener;

	/**
	 * super.onCreate must run first because it creates the dispatcher that registerPushListener
	 * uses.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		listener = new ConcreteGCMPushDeliveryListener();
		registerPushListener(new GCMPushCampaignFactory(), listener);
	}

	/**
	 * Routes the dispatcher's campaign-push callbacks into onCampaignPushReceived on this service
	 * instance.
	 */
	private class ConcreteGCMPushDeliveryListener implements
			GCMCampaignListener {

		@Override
		public void onGCMPush(GCMPushPushDelivery pushObject, Bundle intent) {
			onCampaignPushReceived(GCMPushDeliveryIntentService.this, pushObject, intent);
		}

	}

	

	/**
	 * A null from the fetch step shows nothing. Otherwise the runtime type picks the handler;
	 * makeServerCall chose that type from whether a campaign id was present.
	 */
	private void onCampaignPushReceived(Context context, GCMPushPushDelivery push, Bundle extras) {
		PushDelivery pushDelivery = getPushDeliveryDataFromPush(context, push);
		
		if (pushDelivery != null) {
			if (pushDelivery instanceof CampaignDelivery) {
				onCampaignDeliveryDataReceived(context, (CampaignDelivery) pushDelivery);
			} else {
				onBackendDeliveryDataReceived(context, (BackendDelivery) pushDelivery);
			}
		}
	}

	/**
	 * Any exception from the fetch, including a null URL or a failed request, is printed and
	 * swallowed, so the caller only sees null.
	 */
	private PushDelivery getPushDeliveryDataFromPush(Context context, GCMPushPushDelivery push) {
		
		String url = push.getUrl();
		
		PushDelivery returnDelivery = null;
		
		try {
			returnDelivery = makeServerCall(url);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return returnDelivery;
	}
	
	/**
	 * The request runs synchronously, since the service method returns the response object
	 * directly.
	 */
	private PushDelivery makeServerCall(String endpoint) throws Exception {
		
	    RestAdapter restAdapter = PlatformRestClient.getRestAdapter(this);
		
		PlatformServices.GetPushDeliveryRequest service = restAdapter
				.create(PlatformServices.GetPushDeliveryRequest.class);
		
		// the delivery id is the last path segment of the pushed url
		String[] urlInfo = endpoint.split("/");
		
		// split drops trailing empty strings. So both "a/b/42" and "a/b/42/" give the delivery id
		// 42.
		String deliveryId = urlInfo[urlInfo.length-1];
		
		PushLog.d(TAG, "deliveryId: " + deliveryId);

		PushDeliveryResponse response = service
				.getPushDeliveryOfPush(deliveryId);
		
		PushDelivery returnDelivery = null;
		PushDeliveryResponse.PushDelivery pushDelivery = response.getPushDelivery();
		
		// A non-empty campaign id gives a CampaignDelivery, which is stored below. A null or empty
		// campaign id gives a BackendDelivery, which is only shown.
		if (!TextUtils.isEmpty(pushDelivery.getCampaignId())) {
			returnDelivery = new CampaignDelivery();
			((CampaignDelivery) returnDelivery).setCampaignId(pushDelivery.getCampaignId());
		} else {
			returnDelivery = new BackendDelivery();
		}
		// The type string is upper-cased before valueOf; for example, "text" becomes "TEXT". A
		// null type or an unknown name throws, and the caller turns that into null.
		returnDelivery.setType(PushDelivery.Type.valueOf(pushDelivery.getType().toUpperCase()));
		returnDelivery.setThumbnailUrl(pushDelivery.getThumbnailUrl());
		returnDelivery.setTitle(pushDelivery.getTitle());
		returnDelivery.setText(pushDelivery.getText());
		returnDelivery.setUrl(pushDelivery.getUrl());
		
		// The received date is the device's current time at fetch, not a value from the server.
		returnDelivery.setReceivedDate(Calendar.getInstance(Locale.getDefault()).getTime());
		
		// The result of createCampaign replaces the object for later steps. If saving throws, the
		// unsaved object is still returned and notified.
		if (!TextUtils.isEmpty(pushDelivery.getCampaignId())) {
			try {
				returnDelivery = PushDeliveriesDBAgent.getInstance(this).createCampaign((CampaignDelivery)returnDelivery);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnDelivery;
	}
	
	protected void onCampaignDeliveryDataReceived(Context context, CampaignDelivery pushDelivery) {
		
		if (pushDelivery == null) {
			return;
		}
		
		String text = pushDelivery.getText();
		
		// The URL is appended after a space; for example, text "Sale" with URL "u" becomes "Sale
		// u".
		if (!TextUtils.isEmpty(pushDelivery.getUrl())) {
			text += (" " + pushDelivery.getUrl());
		}
		
		notify(this, pushDelivery.getTitle(), text, pushDelivery.getUrl(),
				android.R.drawable.sym_def_app_icon); 
		// Only campaign deliveries reach CommunicationService; backend deliveries stop after the
		// notification.
		CommunicationService.notifyCampaignReceived(pushDelivery);
	}
	
	protected void onBackendDeliveryDataReceived(Context context, BackendDelivery pushDelivery) {
		
		if (pushDelivery == null) {
			return;
		}
		
		String text = pushDelivery.getText();
		
		if (!TextUtils.isEmpty(pushDelivery.getUrl())) {
			text += (" " + pushDelivery.getUrl());
		}
		
		notify(this, pushDelivery.getTitle(), text, pushDelivery.getUrl(),
				android.R.drawable.sym_def_app_icon); 		
	}

	/**
	 * Builds an auto-cancelling notification with default sound, vibration and lights, stamped
	 * with the current time.
	 */
	protected void notify(Context context, String title, String txt, String url, int drawable) {

		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
			    .setContentTitle(title)
			    .setContentText(txt)
			    .setWhen(Calendar.getInstance().getTimeInMillis())
			    .setSmallIcon(drawable)
			    .setDefaults(
			            NotificationCompat.DEFAULT_SOUND |
			            NotificationCompat.DEFAULT_VIBRATE |
			            NotificationCompat.DEFAULT_LIGHTS)
			    .setAutoCancel(true);
		
		// A URL takes precedence. Without one, the activity from getActivityClass is used. If that
		// also returns null, tapping the notification does nothing.
		if (!TextUtils.isEmpty(url)) {
			 notificationBuilder.setContentIntent(createNotificationBrowserIntent(context, url));
		} else if (getActivityClass() != null)
		{
			notificationBuilder.setContentIntent(createNotificationActivityIntent(context, getActivityClass()));
		}
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification uses id 0, so a new one replaces any earlier one from this service
		// that is still shown.
		notificationManager.notify(0, notificationBuilder.build());
	}
	
	/**
	 * Returns null here, so notifications without a URL get no tap action unless a subclass
	 * overrides this.
	 */
	protected Class getActivityClass() {
		return null;
	}
	
	protected PendingIntent createNotificationBrowserIntent(Context ctx, String url) {
		
		// ACTION_VIEW on the parsed URL lets the system pick the app that opens it.
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		notificationIntent.setData(Uri.parse(url));

		return PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
	}
	
	/**
	 * Request code 0 and flags 0 mean that repeated calls for the same class get back the same
	 * PendingIntent.
	 */
	protected PendingIntent createNotificationActivityIntent(Context ctx, Class clazz) {
		
		Intent notificationIntent = new Intent(ctx, clazz);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

	    return PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
	}

}
