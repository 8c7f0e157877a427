package com.pelvonia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvonia.sdk.db.agent.MetricDBAgent;
import com.pelvonia.sdk.exception.ChatNotProvisionedException;
import com.pelvonia.sdk.gcm.GCMRegistrar;
import com.pelvonia.sdk.model.Metrics;
import com.pelvonia.sdk.model.PushDelivery;
import com.pelvonia.sdk.restclient.PlatformRestClient;
import com.pelvonia.sdk.restclient.RestClient;
import com.pelvonia.sdk.restclient.bean.GetApplicationInfoResponse;
import com.pelvonia.sdk.restclient.bean.SetGCMDeviceTokenResponse;
import com.pelvonia.sdk.restclient.exceptions.RestException;
import com.pelvonia.sdk.restclient.services.PlatformServices;
import com.pelvonia.sdk.task.MultipleMetricTask;
import com.pelvonia.sdk.task.queue.PlatformRestTaskQueue;
import com.pelvonia.sdk.utils.PushLog;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

import java.io.IOException;

import retrofit.RestAdapter;

/**
 * Use the PushSetup as a part of PelvoNia SDK to receive device based GCM
 * registration token and Pushdevice ID A PushSetup is used to register the app
 * with PelvoNia to handle GCM token request and Push device Id.
 * */
public final class PushSetup {
	/**
	 * Callback for completion of the setupPelvonia SDK.
	 * */
	public interface SetupCompleteListener {
		/**
		 * Callback when the setups have been completed either successfully or
		 * not.
		 * 
		 * @param success
		 *            Indicates the overall result of the setups. If the setup
		 *            succeeds, success will be true. Otherwise, it will be
		 *            false.
		 * @param regId
		 *            Token provided by GCM for a particular project on a
		 *            particular device.
		 * @param pushDeviceID
		 *            Token for an instance of this SDK on a particular device.
		 * 
		 * */
		public void onSetupComplete(boolean success, String regId,
				String pushDeviceID);

		/**
		 * Callback when error has happened while during the set up of
		 * PelvoNiaSDK. It can be fired for these reason. <br>
		 * Error due to GCM registration. <br>
		 * Rest end point being down.. <br>
		 * 
		 * @param exception
		 *            Exception from sdk.
		 * */
		public void onError(Exception exception);
	}

	/**
	 * 
	 * Callback when push delivery message is received
	 * */
	public interface OnCampaignReceivedListener {
		/**
		 * Callback when message is received in the push notification
		 * broadcastReceiver
		 * 
		 * @param pushDelivery
		 *            the received delivery
		 * */
		public void gotCampaign(PushDelivery pushDelivery);

		/**
		 * Callback when getting the campaign fails.
		 * */
		public void error(Exception e);
	}

	/**
	 * Represents Potential environment in which the PushSetup will be
	 * initialized.
	 * */
	public enum Environment {
		/** Represents testing environment. */
		SANDBOX,
		/** Production environment. */
		PRODUCTION,
	}

	private static final String TAG = PushSetup.class.getName();
	/**
	 * This preferences file holds only the chat_enabled flag.
	 */
	private static final String GCM_PREFERENCES = "com.pelvonia.sdk.GCM_PREFERENCES";
	private static final String CHAT_ENABLED = "chat_enabled";
	/**
	 * Used to handle event callbacks on the main thread in a static way. All
	 * events will be called on the main thread.
	 * */
	private static final Handler MAIN_THREAD = new Handler(
			Looper.getMainLooper());
	private SetupCompleteListener listener;

	/**
	 * Queues metrics stored in the database first, then starts location so an app-open metric
	 * follows.
	 */
	public void init(Context context) {
		retrieveDatabaseMetrics(context);
		LocationUtils locationUtils = new LocationUtils(context);
		locationUtils.startLocation();
	}

	private void retrieveDatabaseMetrics(Context context) {
		Metrics listOfMetrics = MetricDBAgent.getInstance(context)
				.retrieveAllMetrics();
		// With no stored metrics nothing is queued and no request is made.
		if (listOfMetrics.getDevice_metrics().size() > 0) {
			MultipleMetricTask multipleMetricTask = new MultipleMetricTask(
					context, listOfMetrics);
			PlatformRestTaskQueue.getInstance(context).add(
					multipleMetricTask, null);
		}
	}

	public void start(Context context, Environment environment,
			final SetupCompleteListener completeListener, String applicationId,
			String applicationSecret, String... gcmSenderIDs) {
		// Maps to the int overload's codes: SANDBOX is 1, PRODUCTION is 0. The local URL (-1) is
		// reachable only through the int overload.
		switch (environment) {
		case SANDBOX:
			start(context, 1, completeListener, applicationId,
					applicationSecret, gcmSenderIDs);
			break;
		case PRODUCTION:
			start(context, 0, completeListener, applicationId,
					applicationSecret, gcmSenderIDs);
			break;
		}
	}

	/**
	 * @param environment
	 *            -1 for local, 0 for production, 1 for sandbox.
	 * */
	public void start(final Context context, int environment,
			final SetupCompleteListener completeListener, String applicationId,
			String applicationSecret, final String... gcmSenderIDs) {
		
		// Credentials, sender IDs and platform URL are written before the rest client is reset, so
		// a client built after the reset sees the new values.
		PelvoniaPreferences pref = PelvoniaPreferences.getInstance(context);
		pref.saveApplicationId(applicationId);
		pref.saveApplicationSecret(applicationSecret);
		pref.savegcmId(gcmSenderIDs);
		switch (environment) {
		case -1:
			pref.savePlatformUrl(BuildConfig.LOCAL_URL);
			break;
		case 0:
			pref.savePlatformUrl(BuildConfig.PRODUCTION_URL);
			break;
		case 1:
			pref.savePlatformUrl(BuildConfig.SANDBOX_URL);
			break;
		// Any other code keeps whatever platform URL was stored earlier.
		default:
			break;
		}
		PlatformRestClient.resetRestClient(context);

		this.listener = completeListener;
		// gcmSenderIDs needs at least one entry; an empty array throws
		// ArrayIndexOutOfBoundsException here, before any background work starts.
		PushLog.d(TAG, "gcmSenderIDs: " + gcmSenderIDs[0]);
		// Registration makes blocking network calls, so it runs off the main thread; results come
		// back through MAIN_THREAD.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Empty strings mean "not obtained"; if any step throws, the pair stays empty.
				Pair<String, String> gcmRegistrationAndDeviceIDs = new Pair<String, String>(
						"", "");
				try {
					gcmRegistrationAndDeviceIDs = performRegistration(context,
							gcmSenderIDs);
				} catch (GCMRegistrar.GooglePlayServicesRegistrationException e) {
					e.printStackTrace();
					notifyError(e);
				} catch (GCMRegistrar.UnsupportedDeviceException e) {
					e.printStackTrace();
					notifyError(e);
				} catch (IOException e) {
					e.printStackTrace();
					notifyError(e);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					notifyError(e);
				} catch (ChatNotProvisionedException e) {
					e.printStackTrace();
					notifyError(e);
				} catch (RestException e) {
					e.printStackTrace();
					notifyError(e);
				}
				// Runs after an error too, so the listener gets onError and then
				// onSetupComplete(false, "", "") in that order. Success requires both IDs to be
				// non-empty.
				notifySetupComplete(
						!gcmRegistrationAndDeviceIDs.first.equals("")
								&& !gcmRegistrationAndDeviceIDs.second
										.equals(""),
						gcmRegistrationAndDeviceIDs.first,
						gcmRegistrationAndDeviceIDs.second);
				return null;
			}
		}.execute();
	}

	/**
	 * Registers the device with GCM and the platform and returns the GCM
	 * registration token and the push device id.
	 * 
	 * @throws PackageManager.NameNotFoundException
	 * @throws RestException
	 * @throws GCMRegistrar.UnsupportedDeviceException
	 * @throws IOException
	 * @throws ChatNotProvisionedException
	 * @throws GCMRegistrar.GooglePlayServicesRegistrationException
	 * */
	private Pair<String, String> performRegistration(Context context,
			String... gcmSenderID)
			throws GCMRegistrar.GooglePlayServicesRegistrationException,
			GCMRegistrar.UnsupportedDeviceException, IOException,
			PackageManager.NameNotFoundException,
			ChatNotProvisionedException, RestException {
		// Check device for Play Services APK.
		// If check succeeds, proceed with GCM registration.
		GCMRegistrar.checkPlayServices(context);
		// The token is saved before platform registration, so it stays stored even if a later step
		// throws.
		String gcmRegistrationToken = GCMRegistrar.registerDevice(context,
				gcmSenderID);
		PelvoniaPreferences.getInstance(context).savegcmToken(
				gcmRegistrationToken);

		// Application info is fetched only while chat is still considered enabled (true until a
		// response says otherwise) and no valid chat URL is stored.
		if (needsChatInfo(context) && !hasChatUrl(context)) {
			getApplicationInfo(context);
			RestClient.resetRestClient();
		}
		// Now register device with PelvoNia
		String pushDeviceID = registerDeviceOnPelvoniaPlatform(context,
				gcmRegistrationToken);
		return new Pair<String, String>(gcmRegistrationToken, pushDeviceID);
	}

	/**
	 * The listener is read when the runnable runs on the main thread, so a later start() call
	 * replaces the target of callbacks still pending.
	 */
	private synchronized void notifyError(final Exception e) {
		MAIN_THREAD.post(new Runnable() {

			@Override
			public void run() {
				if (hasListener()) {
					listener.onError(e);
				}
			}
		});
	}

	private synchronized void notifySetupComplete(final boolean success,
			final String regId, final String pushDeviceID) {
		MAIN_THREAD.post(new Runnable() {

			@Override
			public void run() {
				if (hasListener()) {
					listener.onSetupComplete(success, regId, pushDeviceID);
				}
			}
		});
	}

	private static boolean needsChatInfo(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				GCM_PREFERENCES, Context.MODE_PRIVATE);
		// Defaults to true when nothing has been stored yet.
		return prefs.getBoolean(CHAT_ENABLED, true);
	}

	private static void setNeedsChatInfo(Context context, boolean needsChatInfo) {
		final SharedPreferences prefs = context.getSharedPreferences(
				GCM_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(CHAT_ENABLED, needsChatInfo);
		editor.commit();
	}

	private static boolean hasChatUrl(Context context) {
		PelvoniaPreferences.getInstance(context);
		return PelvoniaPreferences.isValidChatUrl();
	}

	private String registerDeviceOnPelvoniaPlatform(Context ctx,
			String gcmRegID) throws RestException,
			PackageManager.NameNotFoundException {
		// A stored device ID is reused; the platform is asked for one only when the stored value
		// is empty.
		String result = getPushDeviceId(ctx);
		if (result.isEmpty()) {
			RestAdapter restAdapter = PlatformRestClient.getRestAdapter(ctx);
			PlatformServices.SetGCMDeviceToken service = restAdapter
					.create(PlatformServices.SetGCMDeviceToken.class);
			
			String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The device is identified to the platform by ANDROID_ID together with the GCM token.
			SetGCMDeviceTokenResponse response = service.setGcmDeviceToken("android", androidId, gcmRegID);
			result = response.getId();
			storePushDeviceId(ctx, result);
		}

		return result;
	}


	private void getApplicationInfo(Context ctx) throws RestException,
			ChatNotProvisionedException, PackageManager.NameNotFoundException {
		RestAdapter restAdapter = PlatformRestClient.getRestAdapter(ctx);
		PlatformServices.GetApplicationInfoRequest service = restAdapter
				.create(PlatformServices.GetApplicationInfoRequest.class);
		GetApplicationInfoResponse response = service.getApplicationInfo();

		PushLog.d("Retrofit_new",
				"chat url: " + response.getChatUniverseUrl());
		saveChatUrl(ctx, response);
	}

	private boolean saveChatUrl(Context ctx, GetApplicationInfoResponse response)
			throws ChatNotProvisionedException {
		boolean saved = false;
		// When chat is enabled, a chat URL is required; when disabled, the flag turns false so
		// later setups skip getApplicationInfo.
		if (response.isChatEnabled()) {
			setNeedsChatInfo(ctx, true);
			final String chatUniverseUrl = response.getChatUniverseUrl();
			// The literal string "null" counts as missing, the same as an empty value.
			if (TextUtils.isEmpty(chatUniverseUrl)
					|| chatUniverseUrl.equals("null")) {
				// Throwing here aborts performRegistration before the device is registered with
				// the platform.
				throw new ChatNotProvisionedException("Chat url not found.");
			}

			saved = PelvoniaPreferences.getInstance(ctx).saveChatUrl(ctx,
					chatUniverseUrl);

		} else {
			setNeedsChatInfo(ctx, false);
		}
		return saved;
	}

	private boolean hasListener() {
		return listener != null;
	}

	private static void storePushDeviceId(Context context, String pushDeviceId) {
		PelvoniaPreferences.getInstance(context).saveAppDeviceId(pushDeviceId);
	}

	private static String getPushDeviceId(Context context) {
		return PelvoniaPreferences.getInstance(context)
				.getAppDeviceId();
	}

}
