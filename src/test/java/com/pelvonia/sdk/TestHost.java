package com.pelvonia.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Starts the example host under Robolectric as Android starts an app process: the SDK's
 * singletons and cached connections of an earlier test are dropped and the manifest's providers
 * are created.
 */
public final class TestHost {

	private static final String[] SINGLETONS = {
			"com.pelvonia.sdk.restclient.PlatformRestClient",
			"com.pelvonia.sdk.restclient.RestClient",
			"com.pelvonia.sdk.task.queue.RestTaskQueue",
			"com.pelvonia.sdk.task.queue.PlatformRestTaskQueue",
			"com.pelvonia.sdk.chat.restclient.ChatRestClient",
			"com.pelvonia.sdk.chat.task.queue.SyncTaskQueue",
			"com.pelvonia.sdk.chat.task.queue.MessagingQueue",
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

	private TestHost() {
	}

	public static Context start() throws Exception {
		for (String name : SINGLETONS) {
			for (Field field : Class.forName(name).getDeclaredFields()) {
				int modifiers = field.getModifiers();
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
			context.getContentResolver().acquireContentProviderClient(provider.authority).close();
		}
		return context;
	}

	/**
	 * Runs the main looper until the condition holds, failing after ten seconds.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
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
