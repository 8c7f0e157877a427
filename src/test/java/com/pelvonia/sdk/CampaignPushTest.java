/*
 * Drives GCM pushes through the app's broadcast receivers under Robolectric and checks what the
 * started push service does with them. It looks at the campaign rows it stores, the notification
 * it posts and what that opens, and the pushes it hands to the static campaign listener or to a
 * subclass's onGenericPush. Each test builds the push from the local Backend's delivery data and
 * calls broadcast first, which returns the service intent the receiver started while holding a
 * wake lock. Only then does it call run, which builds that service and waits for the lock's
 * release.
 */
package com.pelvonia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.pelvonia.sdk.chat.gcm.GCMEventIntentService;
import com.pelvonia.sdk.chat.receiver.ChatGcmBroadcastReceiver;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.db.agent.PushDeliveriesDBAgent;
import com.pelvonia.sdk.gcm.GCMIntentService;
import com.pelvonia.sdk.gcm.GCMPushDeliveryIntentService;
import com.pelvonia.sdk.model.CampaignDelivery;
import com.pelvonia.sdk.model.PushDelivery;
import com.pelvonia.sdk.receiver.GcmBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.Backend;

/**
 * A GCM push reaches GcmBroadcastReceiver (or ChatGcmBroadcastReceiver), whose service
 * fetches the delivery, stores its campaign and shows a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignPushTest {

	/**
	 * A host's subclass of the push service: opens its activity and records generic pushes.
	 */
	public static class HostPushService extends GCMPushDeliveryIntentService {
		/**
		 * Static so the service instance Robolectric builds and the test share one list.
		 * Synchronized because IntentService work runs on its worker thread while the test reads.
		 * setUpDevice clears it because it outlives each test.
		 */
		static final List<Intent> GENERIC = Collections.synchronizedList(new ArrayList<Intent>());

		@Override
		public void onGenericPush(Intent intent) {
			GENERIC.add(intent);
		}

		@Override
		protected Class getActivityClass() {
			// The notification this subclass posts for a campaign opens this activity, which the
			// host-service test checks through the saved intent's component.
			return HostActivity.class;
		}
	}

	public static class HostActivity extends Activity {
	}

	/**
	 * A host's own push service that registers no listener.
	 */
	public static class PlainPushService extends GCMIntentService {
		static final List<Intent> GENERIC = Collections.synchronizedList(new ArrayList<Intent>());

		@Override
		public void onGenericPush(Intent intent) {
			GENERIC.add(intent);
		}
	}

	private Context context;
	private Backend backend;
	private String deviceId;
	/**
	 * Collects each PushDelivery the campaign listener receives; tests count it to tell which
	 * pushes reached the listener.
	 */
	private final List<PushDelivery> heard = new ArrayList<>();

	@Before
	public void setUpDevice() throws Exception {
		context = TestHost.start();
		backend = new Backend().start();
		deviceId = TestHost.setUpDevice(context, backend);
		HostPushService.GENERIC.clear();
		PlainPushService.GENERIC.clear();
		// The listener is static, so it is set per test here and cleared in stopBackend; left in
		// place it would keep filling the list of a finished test.
		CommunicationService.setOnCampaignReceivedListener(heard::add);
	}

	@After
	public void stopBackend() {
		CommunicationService.setOnCampaignReceivedListener(null);
		backend.stop();
	}

	/**
	 * Sends the extras as GCM's broadcast to the app and gives the service intent its receiver
	 * started. The example's manifest names the chat receiver; a host without chat registers
	 * GcmBroadcastReceiver instead.
	 */
	private Intent broadcast(Map<String, String> extras, Class<? extends GcmBroadcastReceiver> receiver)
			throws Exception {
		// GCM's receive action, limited to this package so only the app's own receivers match it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
		extras.forEach(push::putExtra);
		ShadowApplication app = Shadows.shadowOf((Application) context);
		boolean registered = false;
		// Leaves exactly one receiver for the action: every other registered class is
		// unregistered, and the wanted class is registered anew only when none of that class was
		// already there.
		for (BroadcastReceiver other : app.getReceiversForIntent(push)) {
			if (other.getClass() != receiver) {
				context.unregisterReceiver(other);
			} else {
				registered = true;
			}
		}
		if (!registered) {
			context.registerReceiver(receiver.newInstance(), new IntentFilter(push.getAction()));
		}
		context.sendBroadcast(push);
		// Broadcasts are delivered on the main looper, so it must be idled before the receiver has
		// started any service.
		ShadowLooper.shadowMainLooper().idle();
		// The intent the receiver passed on when starting its service; its component names the
		// service class, which push checks.
		return app.getNextStartedService();
	}

	/**
	 * Runs the service with the started intent as Android does, until it releases the receiver's
	 * wake lock.
	 */
	private void run(Class<? extends IntentService> service, Intent started) throws Exception {
		// The receiver took this wake lock when it started the service; if it is not held, no
		// wakeful start happened and the wait below would end at once.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// Creates the service and delivers the intent with flags 0 and start id 1, which queues it
		// for the IntentService worker thread instead of handling it here.
		Robolectric.buildIntentService(service, started).create().startCommand(0, 1);
		// The lock's release is taken as the end of the service's work; the main looper is then
		// idled once more so anything the service posted there runs before the assertions.
		TestHost.await(() -> !wakeLock.isHeld());
		ShadowLooper.shadowMainLooper().idle();
	}

	/**
	 * Pushes to the receiver and runs the service it names.
	 */
	private void push(Map<String, String> extras, Class<? extends GcmBroadcastReceiver> receiver,
			Class<? extends IntentService> service) throws Exception {
		Intent started = broadcast(extras, receiver);
		assertEquals(service.getName(), started.getComponent().getClassName());
		run(service, started);
	}

	private Notification shown() {
		List<Notification> all = Shadows.shadowOf((NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Null when nothing was posted, which the generic-push test expects; otherwise the first
		// notification the shadow manager lists.
		return all.isEmpty() ? null : all.get(0);
	}

	private static Intent opens(Notification notification) {
		// The intent saved in the notification's PendingIntent, which is what a tap would launch.
		return Shadows.shadowOf(notification.contentIntent).getSavedIntent();
	}

	/**
	 * All stored campaign deliveries; the generic-push test expects null, not an empty array, when
	 * none was stored.
	 */
	private PushDelivery[] stored() {
		return PushDeliveriesDBAgent.getInstance(context).getAllCampaigns();
	}

	/**
	 * A campaign with a URL yields one stored row with its id, title and URL, and an
	 * auto-cancelling notification whose text is the body, a space and the URL. That notification
	 * opens a view intent on the URL, and the listener hears the campaign id.
	 */
	@Test
	public void campaignPushIsStoredOnceAndNotifiedWithItsUrl() throws Exception {
		push(backend.platform().createCampaignDelivery(deviceId, "camp-1", "Sale", "Half price",
				"http://shop.invalid/sale"), GcmBroadcastReceiver.class, GCMPushDeliveryIntentService.class);

		assertEquals(1, stored().length);
		assertEquals("camp-1|Sale|http://shop.invalid/sale", ((CampaignDelivery) stored()[0]).getCampaignId()
				+ "|" + stored()[0].getTitle() + "|" + stored()[0].getUrl());
		assertEquals("Sale|Half price http://shop.invalid/sale", shown().extras.getString(Notification.EXTRA_TITLE)
				+ "|" + shown().extras.getString(Notification.EXTRA_TEXT));
		assertTrue((shown().flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Intent.ACTION_VIEW + " http://shop.invalid/sale", opens(shown()).getAction() + " "
				+ opens(shown()).getDataString());
		assertEquals("camp-1", ((CampaignDelivery) heard.get(0)).getCampaignId());

		// A second delivery of the same campaign adds no row.
		push(backend.platform().createCampaignDelivery(deviceId, "camp-1", "Sale", "Still half price", null),
				GcmBroadcastReceiver.class, GCMPushDeliveryIntentService.class);
		assertEquals(1, stored().length);
		// The listener is still called for the duplicate: only storage skips a campaign already
		// kept.
		assertEquals(2, heard.size());
	}

	/**
	 * Through the chat receiver the push goes to GCMEventIntentService. A campaign with no URL
	 * gets a notification that opens nothing. A delivery with no campaign id but a URL is notified
	 * with a view of its URL, yet it is neither stored nor passed to the listener, so both counts
	 * stay at one.
	 */
	@Test
	public void chatReceiverHandlesCampaignsAndStoresOnlyThoseWithACampaign() throws Exception {
		push(backend.platform().createCampaignDelivery(deviceId, "camp-2", "News", "Read on", null),
				ChatGcmBroadcastReceiver.class, GCMEventIntentService.class);
		assertEquals("Read on", shown().extras.getString(Notification.EXTRA_TEXT));
		assertNull(shown().contentIntent);
		assertEquals("camp-2", ((CampaignDelivery) stored()[0]).getCampaignId());

		push(backend.platform().createDelivery(deviceId, null, "url", "Notice", "Terms changed",
				"http://shop.invalid/terms", null), ChatGcmBroadcastReceiver.class, GCMEventIntentService.class);
		assertEquals("Notice", shown().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("http://shop.invalid/terms", opens(shown()).getDataString());
		assertEquals(1, stored().length);
		assertEquals(1, heard.size());
	}

	/**
	 * The first push names a delivery id the Backend was never given, the second carries only an
	 * event URL and the third no extras at all. The first is neither shown, stored nor passed on
	 * as generic, while the other two reach onGenericPush in order, the last with no message
	 * details.
	 */
	@Test
	public void hostServiceOpensItsActivityAndGetsPushesWithoutADeliveryUrl() throws Exception {
		String unknown = "{\"notification_url\": \"" + backend.platformUrl() + "/v1/apps/" + TestHost.APP_ID
				+ "/deliveries/999\"}";
		// run takes the intent the stock receiver started and builds HostPushService with it, so
		// the host subclass handles a push addressed to the default service.
		run(HostPushService.class, broadcast(Collections.singletonMap("message_details", unknown),
				GcmBroadcastReceiver.class));
		run(HostPushService.class, broadcast(Collections.singletonMap("message_details", "{\"event_url\": \"x\"}"),
				GcmBroadcastReceiver.class));
		run(HostPushService.class, broadcast(Collections.<String, String>emptyMap(), GcmBroadcastReceiver.class));
		assertNull(shown());
		assertNull(stored());
		assertEquals(2, HostPushService.GENERIC.size());
		assertEquals("{\"event_url\": \"x\"}", HostPushService.GENERIC.get(0).getStringExtra("message_details"));
		assertNull(HostPushService.GENERIC.get(1).getStringExtra("message_details"));

		run(HostPushService.class, broadcast(backend.platform().createCampaignDelivery(deviceId, "camp-3",
				"News", "Read on", null), GcmBroadcastReceiver.class));
		// The campaign's notification opens the activity getActivityClass returns, named by
		// component.
		assertEquals(HostActivity.class.getName(), opens(shown()).getComponent().getClassName());
		// Only this campaign reached the listener; the unknown delivery and the generic pushes did
		// not.
		assertEquals(1, heard.size());

		// A service without listeners of its own gets every push as generic
		run(PlainPushService.class, broadcast(Collections.singletonMap("message", "hello"), GcmBroadcastReceiver.class));
		assertEquals("hello", PlainPushService.GENERIC.get(0).getStringExtra("message"));
	}
}
