package com.pelvonia.sdk.restclient;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Singleton for the chat API, rooted at the chat URL plus "/api", with no auth interceptor.
 */
public class RestClient
{
	public static final int CONNECTION_TIMEOUT = 35;
	public static final int RESPONSE_READING_TIMEOUT = 40;

	private static RestClient instance = null;
	private static RestAdapter restAdapter;

	private static boolean enableLog;

	/**
	 * Same naming and date rules as the platform client: snake_case JSON keys and dates with a
	 * numeric zone offset.
	 */
	private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy
			(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
			.create();


	/**
	 * Returns a RestClient singleton
	 * @return a instance of the RestClient
	 */
	public static synchronized RestClient getInstance()
	{
		if(instance == null)
		{
			instance = new RestClient();
		}
		return instance;
	}

	/**
	 * Resets an instance of the RestClient
	 */
	public static synchronized void resetRestClient()
	{
		// Rebuilds the adapter, so a changed chat URL takes effect.
		instance = new RestClient();
	}

	/**
	 * Creates an instance of the RestClient with the URL retrieved from the configuration
	 * @return a instance of the RestClient
	 */
	private RestClient()
	{
		// Logging is fixed off here. When true, full request and response bodies would be logged.
		enableLog = false;
		/**
		 * Restadapter build
		 */
		restAdapter = new RestAdapter.Builder()
				.setLogLevel(enableLog ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
				.setEndpoint(PelvoniaPreferences.getChatUrl(true) + "/api")
				.setConverter(new GsonConverter(GSON))
				.build();
	}

	/**
	 * Ensures the singleton exists, so the static adapter has been built before it is returned.
	 */
	public static RestAdapter getRestAdapter()
	{
		RestClient.getInstance();
		return restAdapter;
	}
}
