/*
 * Builds and caches the Retrofit adapter for the platform API from stored preferences:
 * getRestAdapter creates the singleton on first use, which builds the shared static adapter, and
 * resetRestClient rebuilds it unconditionally. Every request gets the application id as the appId
 * path parameter plus auth and client headers, and error responses are mapped through
 * RetrofitErrorHandler.
 */
package com.pelvonia.sdk.restclient;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class PlatformRestClient
{
	public static final int CONNECTION_TIMEOUT = 35;
	public static final int RESPONSE_READING_TIMEOUT = 40;

	private static PlatformRestClient instance = null;
	private static RestAdapter restAdapter;

	private static boolean enableLog;

	private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy
			.LOWER_CASE_WITH_UNDERSCORES).setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

	/**
	 * Returns a RestClient singleton
	 * @param ctx a context
	 * @return a instance of the RestClient
	 * @throws PackageManager.NameNotFoundException
	 */
	public static synchronized PlatformRestClient getInstance(Context ctx)
			throws PackageManager.NameNotFoundException {
		// While no platform URL is stored, createRestClient returns null, so instance stays null
		// and each call retries the build.
		if (instance == null) {
			instance = createRestClient(ctx);
		}
		return instance;
	}

	/**
	 * Resets an instance of the RestClient
	 * @param ctx a context
	 */
	public static synchronized void resetRestClient(Context ctx) {
		instance = createRestClient(ctx);
	}

	/**
	 * Creates an instance of the RestClient with the URL retrieved from the configuration
	 * @param ctx a context
	 * @return a instance of the RestClient
	 */
	private static synchronized PlatformRestClient createRestClient(Context ctx) {
		// Logging is forced off here, so the adapter's log level is always NONE.
		enableLog = false;

		String applicationSecret = PelvoniaPreferences.getInstance(ctx).getApplicationSecret();
		// The secret is wrapped into the Authorization header value, e.g. a secret abc gives
		// "Token token=abc".
		String applicationToken
				= String.format("Token token=%s", applicationSecret);

		String appId = PelvoniaPreferences.getInstance(ctx).getApplicationId();

		String serverUrl = PelvoniaPreferences.getInstance(ctx).getPlatformUrl();

		// Without an endpoint URL no client is built; getRestAdapter then returns whatever adapter
		// was built earlier, or null.
		if(TextUtils.isEmpty(serverUrl)) {
			return null;
		}

		return new PlatformRestClient(applicationToken, appId, serverUrl, enableLog);
	}


	/**
	 * RestAdapter Init
	 *
	 * @param url
	 */
	private PlatformRestClient(final String token, final String appId, final String url, boolean
			enableLog)
	{
		RequestInterceptor authTokenInterceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {

				// Fills the {appId} placeholder of endpoint paths on every request.
				request.addPathParam("appId", appId);
				request.addHeader("Authorization", token);
				request.addHeader("Accept","application/json");
				request.addHeader("sdk_version", "1.0");
				request.addHeader("device_type", "android");
			}
		};

		// The adapter is stored in a static field, so constructing any instance replaces the
		// adapter every caller gets.
		restAdapter = new RestAdapter.Builder()
				.setLogLevel(enableLog ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
				.setEndpoint(url)
				.setConverter(new GsonConverter(GSON))
				.setRequestInterceptor(authTokenInterceptor)
				.setErrorHandler(new RetrofitErrorHandler())
				.build();
	}

	public static RestAdapter getRestAdapter(Context ctx) {
		try {
			PlatformRestClient.getInstance(ctx);
			return restAdapter;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
