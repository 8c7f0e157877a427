/*
 * start first waits out and empties CommunicationService's task queues. It then nulls the static
 * non-final reference fields of each listed class, so the next getInstance builds them afresh, and
 * finally opens and closes a client on each manifest provider so that each is created. setUpDevice
 * runs PushSetup.start to completion against a Backend, run waits on a task's listener, and
 * registerUser combines the two. await is the polling loop they all share, idling the main looper
 * so callbacks posted there are delivered.
 */
package com.pelvonia.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvonia.sdk.chat.db.agent.ChatsDBAgent;
import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.model.factory.ChatMessageFactory;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.restclient.bean.UserDataResponse;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.chat.task.rest.user.UserRegistrationTask;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.task.RestServiceTask;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;
import com.pelvonia.sdk.utils.task.TaskQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * Starts the example host under Robolectric as Android starts an app process: the SDK's
 * singletons and cached connections of an earlier test are dropped and the manifest's providers
 * are created.
 */
public final class TestHost {

	/**
	 * Classes whose static state start clears by reflection; a new class that caches state in a
	 * static field must be listed here, or its state carries into the next test.
	 */
	private static final String[] SINGLETONS = {
			"com.pelvonia.sdk.restclient.PlatformRestClient",
			"com.pelvonia.sdk.restclient.RestClient",
			"com.pelvonia.sdk.task.queue.RestTaskQueue",
			"com.pelvonia.sdk.task.queue.PlatformRestTaskQueue",
			"com.pelvonia.sdk.chat.restclient.ChatRestClient",
			"com.pelvonia.sdk.chat.task.queue.SyncTaskQueue",
			// MessagingQueue is kept: CommunicationService holds it in a final field, its listener set once.
			"com.pelvonia.sdk.chat.manager.UserManager",
			"com.pelvonia.sdk.chat.manager.ContactsManager",
			"com.pelvonia.sdk.chat.manager.MessagingManager",
			"com.pelvonia.sdk.chat.manager.ChatsManager",
			"com.pelvonia.sdk.chat.db.agent.UsersDBAgent",
			"com.pelvonia.sdk.chat.db.agent.ChatsDBAgent",
			"com.pelvonia.sdk.chat.db.DatabaseOpenHelper",
			"com.pelvonia.sdk.chat.utils.preferences.UserPreferences",
			"com.pelvonia.sdk.db.agent.MetricDBAgent",
			"com.pelvonia.sdk.db.agent.PushDeliveriesDBAgent",
			"com.pelvonia.sdk.db.DatabaseOpenHelper",
			"com.pelvonia.sdk.utils.preferences.PelvoniaPreferences",
	};

	/**
	 * The credentials setUpDevice registers with the Backend and passes to PushSetup.start; a
	 * start with any other secret is refused.
	 */
	public static final String APP_ID = "app-1";
	public static final String APP_SECRET = "secret-1";
	/**
	 * An environment code other than -1, 0 and 1 keeps the stored platform URL.
	 */
	public static final int KEEP_STORED_URL = 2;

	private TestHost() {
	}

	public static Context start() throws Exception {
		// Queues are drained before any field is cleared, so a task an earlier test left running
		// ends before the singletons it may use are reset.
		drainQueues();
		for (String name : SINGLETONS) {
			for (Field field : Class.forName(name).getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Only static reference fields that are not final can be set to null: Field.set
				// refuses final fields and cannot store null in a primitive one, so those keep
				// their values.
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
						&& !field.getType().isPrimitive()) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		Context context = RuntimeEnvironment.getApplication();
		ProviderInfo[] providers = context.getPackageManager().getPackageInfo(
				context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
		for (ProviderInfo provider : providers) {
			// Acquiring a provider client makes Robolectric create the provider, as a new process
			// would; the client is closed at once.
			context.getContentResolver().acquireContentProviderClient(provider.authority).close();
		}
		return context;
	}

	/**
	 * CommunicationService keeps its task queues from one test to the next: a task of an earlier
	 * test that still runs is waited for, and what that test left queued is dropped, so that no
	 * sync of it reconciles this test's chats against an earlier roster.
	 */
	private static void drainQueues() throws Exception {
		// Private fields of TaskQueue, read reflectively: whether a task is running, and the
		// pending list.
		Field running = TaskQueue.class.getDeclaredField("taskRunning");
		Field elements = TaskQueue.class.getDeclaredField("elements");
		running.setAccessible(true);
		elements.setAccessible(true);
		for (String name : new String[] {"restTaskQueue", "syncQueue"}) {
			Field field = CommunicationService.class.getDeclaredField(name);
			field.setAccessible(true);
			TaskQueue<?, ?> queue = (TaskQueue<?, ?>) field.get(null);
			// Waits at most ten seconds per queue for a running task; after that the pending list
			// is cleared anyway.
			long end = System.currentTimeMillis() + 10_000;
			while (running.getBoolean(queue) && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			// The clear is done while holding the queue's own monitor.
			synchronized (queue) {
				((List<?>) elements.get(queue)).clear();
			}
		}
	}

	/**
	 * Puts Play services on the device, which the GCM and location stand-ins ask for.
	 */
	public static void installPlayServices(Context context) {
		// A minimal enabled package record under the Play services package name is enough for it
		// to be found installed.
		PackageInfo gms = new PackageInfo();
		gms.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		gms.applicationInfo.enabled = true;
		Shadows.shadowOf(context.getPackageManager()).installPackage(gms);
	}

	/**
	 * Device setup as a host runs it against the stand-in: the app APP_ID is created there, its URL
	 * stored, and PushSetup.start completed. Gives the device id.
	 */
	public static String setUpDevice(Context context, Backend backend) throws Exception {
		installPlayServices(context);
		backend.platform().addApp(APP_ID, APP_SECRET);
		// Saved before start because KEEP_STORED_URL keeps the stored platform URL.
		PelvoniaPreferences.getInstance(context).savePlatformUrl(backend.platformUrl());
		final AtomicReference<String> deviceId = new AtomicReference<>();
		new PushSetup().start(context, KEEP_STORED_URL, new PushSetup.SetupCompleteListener() {
			@Override
			public void onSetupComplete(boolean success, String regId, String pushDeviceID) {
				deviceId.set(pushDeviceID);
			}

			@Override
			public void onError(Exception exception) {
			}
		}, APP_ID, APP_SECRET, "sender-1");
		// Waits only for completion, and onError is ignored. A failed setup completes with an
		// empty device id, so that empty id is what gets returned.
		await(() -> deviceId.get() != null);
		return deviceId.get();
	}

	/**
	 * Runs a task through CommunicationService.addNewTask; gives the response or the exception.
	 */
	public static Object run(RestServiceTask task) throws Exception {
		// Holds the response or the exception; a success with a null response leaves it null, and
		// await then fails after ten seconds.
		final AtomicReference<Object> result = new AtomicReference<>();
		CommunicationService.addNewTask(task, new CommunicationService.OnRequestFinishedListener<Object>() {
			@Override
			public void onSuccess(Object response) {
				result.set(response);
			}

			@Override
			public void onError(Exception e) {
				result.set(e);
			}
		});
		await(() -> result.get() != null);
		return result.get();
	}

	/**
	 * A set-up device with a chat user registered by phone and kept in UserPreferences.
	 */
	public static UserData registerUser(Context context, Backend backend, String name, String phone)
			throws Exception {
		setUpDevice(context, backend);
		UserData user = ((UserDataResponse) run(new UserRegistrationTask(
				name, phone, null, 34, "ES", "Spain", null))).getUserData();
		// Stored so that the chat managers and later tasks see a registered user.
		UserPreferences.storeUserData(user, context);
		return user;
	}

	/**
	 * The messages stored for a chat, oldest first.
	 */
	public static List<ChatMessage> storedMessages(Context context, String chatJid) {
		List<ChatMessage> messages = new ArrayList<>();
		Cursor c = ChatsDBAgent.getInstance(context).getChatMessagesFromChat(chatJid);
		while (c.moveToNext()) {
			messages.add(ChatMessageFactory.createFromCursor(c));
		}
		c.close();
		return messages;
	}

	/**
	 * Runs the main looper until the condition holds, failing after ten seconds.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, so one that already holds returns at once.
		// Each round idles the main looper so posted callbacks run, then sleeps briefly for
		// background threads.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			ShadowLooper.shadowMainLooper().idle();
			Thread.sleep(10);
		}
	}
}
