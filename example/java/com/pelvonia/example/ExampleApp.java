/*
 * Drives the SDK end to end inside a Robolectric test. The device is prepared first. A Backend is
 * then started and given the app's id and secret, and push setup runs and leads to an app-open
 * metric. After that a chat user is registered and stored, and the chat socket is opened until the
 * back end sees that user online. Each asynchronous step reports through a listener that sets a
 * shared atomic holder, and waitFor polls it while running the main looper so callbacks posted
 * there are delivered. The back end is stopped in finally, even when a wait times out.
 */
package com.pelvonia.example;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvonia.sdk.PushSetup;
import com.pelvonia.sdk.chat.ChatCommunication;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.restclient.bean.UserDataResponse;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.chat.task.rest.user.UserRegistrationTask;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.Platform;

/**
 * The example host app, run under Robolectric against the back-end stand-in: it sets the device
 * up, registers a chat user, opens the real-time socket and prints what came back.
 * Run it with: mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	/**
	 * Registered with the back end through addApp and passed again to PushSetup.start, so both
	 * places must use the same pair.
	 */
	private static final String APP_ID = "example-app";
	private static final String APP_SECRET = "example-secret";

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Runs before any SDK call, so the location, the installed package and the created
		// providers are already in place when setup starts.
		startDevice(context);
		Backend backend = new Backend().start();
		try {
			backend.platform().addApp(APP_ID, APP_SECRET);
			// Saved before pushSetup.start, because the mode passed below makes setup keep the
			// stored URL instead of choosing one.
			PelvoniaPreferences.getInstance(context).savePlatformUrl(backend.platformUrl());

			// Only onSetupComplete sets it; onError leaves it false, so a failed setup ends in the
			// timeout of waitFor.
			final AtomicBoolean setupDone = new AtomicBoolean();
			PushSetup pushSetup = new PushSetup();
			// 2 is none of -1, 0 and 1, so the stored platform URL is kept.
			pushSetup.start(context, 2, new PushSetup.SetupCompleteListener() {
				@Override
				public void onSetupComplete(boolean success, String regId, String pushDeviceID) {
					System.out.println("setup complete: " + success);
					System.out.println("gcm token: " + regId);
					System.out.println("device id: " + pushDeviceID);
					setupDone.set(true);
				}

				@Override
				public void onError(Exception exception) {
					System.out.println("setup error: " + exception);
				}
			}, APP_ID, APP_SECRET, "example-sender");
			waitFor(setupDone);
			// Called only after setup has completed; the next line then waits until the back end
			// has received at least one metric.
			pushSetup.init(context);
			waitFor(() -> !backend.platform().metrics().isEmpty());
			Platform.ReceivedMetric metric = backend.platform().metrics().get(0);
			System.out.println("app-open metric: " + metric.type + " at " + metric.latitude + ", " + metric.longitude);
			System.out.println("chat url: " + PelvoniaPreferences.getChatUrl(true));

			final AtomicReference<UserData> user = new AtomicReference<>();
			// The listener only hands the user data back; onError leaves user null, so the wait
			// below fails after its timeout.
			CommunicationService.addNewTask(
					new UserRegistrationTask("Example User", "600123456", null, 34, "ES", "Spain", null),
					new CommunicationService.OnRequestFinishedListener<UserDataResponse>() {
						@Override
						public void onSuccess(UserDataResponse response) {
							user.set(response.getUserData());
						}

						@Override
						public void onError(Exception e) {
							System.out.println("registration error: " + e);
						}
					});
			waitFor(() -> user.get() != null);
			// The registered user is saved to UserPreferences before ChatCommunication.start is
			// called.
			UserPreferences.storeUserData(user.get(), context);
			System.out.println("chat user: " + user.get().getName() + " " + user.get().getJid());

			ChatCommunication.start(context);
			// Read once, so the wait and the print check the same jid.
			final String jid = user.get().getJid();
			waitFor(() -> backend.chat().isOnline(jid));
			System.out.println("socket opened: " + backend.chat().isOnline(jid));
			// Stopped inside try, so the chat is closed before the back end is stopped in finally.
			ChatCommunication.stop(context);
		} finally {
			backend.stop();
		}
	}

	/**
	 * What Android does before the app runs here: the device has Play services and a location, and
	 * the host's providers are created from its manifest.
	 */
	private static void startDevice(Context context) throws Exception {
		// A GPS last known location is set on the shadow LocationManager, so a lookup of that
		// provider returns this position instead of null.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.4168);
		location.setLongitude(-3.7038);
		Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		// An enabled package under the Play services package name is installed in the shadow
		// PackageManager, so a check for that package finds it.
		PackageInfo gms = new PackageInfo();
		gms.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		gms.applicationInfo.enabled = true;
		Shadows.shadowOf(context.getPackageManager()).installPackage(gms);
		// Acquiring and closing a client for each provider in the manifest makes Robolectric
		// create it, which runs its onCreate; for ChatsProvider that hands the authority to
		// ChatsContract.
		for (ProviderInfo provider : context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			context.getContentResolver().acquireContentProviderClient(provider.authority).close();
		}
	}

	private static void waitFor(AtomicBoolean flag) throws InterruptedException {
		waitFor(flag::get);
	}

	/**
	 * Polls every 10 ms and idles the main looper each round, so posted callbacks can change the
	 * condition; after 15000 ms it throws AssertionError. A condition already true returns at
	 * once, without idling.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no answer in time");
			}
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(10);
		}
	}
}
