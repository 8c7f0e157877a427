/*
 * Runs PushSetup.start against the local Backend and records each listener call in order, with the
 * thread it came on. From that it checks a successful registration, its reuse on a second start
 * and three failure paths. The start helper waits for the completion call, so any onError entry is
 * already in the list when it returns. A failure must give exactly one error, then a failed
 * completion.
 */
package com.pelvonia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.pelvonia.sdk.chat.restclient.bean.UserDataResponse;
import com.pelvonia.sdk.chat.task.rest.user.UserRegistrationTask;
import com.pelvonia.sdk.exception.ChatNotProvisionedException;
import com.pelvonia.sdk.gcm.GCMRegistrar;
import com.pelvonia.sdk.restclient.RestClient;
import com.pelvonia.sdk.restclient.exceptions.clienterror.UnauthorizedRestException;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Backend;
import standin.Platform;

/**
 * PushSetup.start registers the device with GCM and the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSetupTest {

	private Context context;
	private Backend backend;

	@Before
	public void startHost() throws Exception {
		context = TestHost.start();
		backend = new Backend().start();
		// start passes KEEP_STORED_URL, so the setup talks to the platform URL saved here.
		PelvoniaPreferences.getInstance(context).savePlatformUrl(backend.platformUrl());
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * Runs PushSetup.start to its completion; gives what the listener heard, in order, each call
	 * marked with whether it came on the main thread.
	 */
	private List<Object> start(String secret) throws Exception {
		final List<Object> heard = new ArrayList<>();
		new PushSetup().start(context, TestHost.KEEP_STORED_URL, new PushSetup.SetupCompleteListener() {
			@Override
			public void onSetupComplete(boolean success, String regId, String pushDeviceID) {
				// Completion is recorded as success, regId, deviceId and onMainThread joined by
				// pipes; a null part would print as null.
				heard.add(success + "|" + regId + "|" + pushDeviceID + "|" + onMainThread());
			}

			@Override
			public void onError(Exception exception) {
				// An error from the wrong thread is replaced by a string, so the isInstance check
				// in assertFailed fails for it.
				heard.add(onMainThread() ? exception : "off the main thread");
			}
		}, TestHost.APP_ID, secret, "sender-1");
		// Only completion entries contain a pipe, so the wait ends at onSetupComplete even when
		// errors came first.
		TestHost.await(() -> heard.stream().anyMatch(call -> call.toString().contains("|")));
		return heard;
	}

	private static boolean onMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private static Exception assertFailed(List<Object> heard, Class<? extends Exception> error) {
		assertEquals(2, heard.size());
		assertTrue(String.valueOf(heard.get(0)), error.isInstance(heard.get(0)));
		// Failure completes on the main thread with empty registration and device ids: false,
		// empty, empty, true.
		assertEquals("false|||true", heard.get(1));
		return (Exception) heard.get(0);
	}

	@Test
	public void registersTheDeviceAndReusesTokenAndIdOnTheNextStart() throws Exception {
		// Without Play services registration fails with SERVICE_MISSING, as the second test shows.
		TestHost.installPlayServices(context);
		backend.platform().addApp(TestHost.APP_ID, TestHost.APP_SECRET);
		// The device's ANDROID_ID becomes the uuid the platform stores for it.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-42");
		// A chat client built before the setup, on no chat URL yet.
		RestClient.getRestAdapter();

		List<Object> heard = start(TestHost.APP_SECRET);

		Platform.Device device = backend.platform().devices().get(0);
		// One successful completion on the main thread with the token and id the platform
		// recorded, and no error before it.
		assertEquals("[true|" + device.pushToken + "|" + device.id + "|true]", heard.toString());
		assertEquals("android-42|android", device.uuid + "|" + device.type);
		// The chat URL the platform returned is now what PelvoniaPreferences gives.
		assertEquals(backend.chatUrl(), PelvoniaPreferences.getChatUrl(true));
		// The chat client now reaches the chat back end.
		UserDataResponse user = (UserDataResponse) TestHost.run(
				new UserRegistrationTask("Ann", "+34600000001", null, 34, "ES", "Spain", null));
		assertEquals("+34600000001", user.getUserData().getPhoneNumber());

		// A second start reports the same token and id without registering another device.
		assertEquals(heard, start(TestHost.APP_SECRET));
		assertEquals(1, backend.platform().devices().size());
	}

	@Test
	public void errorsReachTheListenerBeforeAFailedCompletion() throws Exception {
		int code = ((GCMRegistrar.GooglePlayServicesRegistrationException) assertFailed(start(TestHost.APP_SECRET),
				GCMRegistrar.GooglePlayServicesRegistrationException.class)).getErrorCode();
		// With no Play services the error carries SERVICE_MISSING, for which GCMRegistrar can
		// build an error dialog on an activity.
		assertEquals(ConnectionResult.SERVICE_MISSING, code);
		assertNotNull(GCMRegistrar.getErrorDialog(Robolectric.buildActivity(Activity.class).setup().get(), code));

		TestHost.installPlayServices(context);
		backend.platform().addApp(TestHost.APP_ID, TestHost.APP_SECRET);
		// A wrong secret is refused by the platform with an unauthorized error.
		assertFailed(start("wrong-secret"), UnauthorizedRestException.class);

		// The app re-added with chat not provisioned fails the setup and leaves no valid chat URL
		// stored. Like the other failures, it leaves no device at the platform.
		backend.platform().addApp(TestHost.APP_ID, TestHost.APP_SECRET).chatProvisioned = false;
		assertFailed(start(TestHost.APP_SECRET), ChatNotProvisionedException.class);
		assertFalse(PelvoniaPreferences.isValidChatUrl());
		assertTrue(backend.platform().devices().isEmpty());
	}
}
