/*
 * Lazily builds one Retrofit RestAdapter for the chat server. The endpoint URL comes from
 * PelvoniaPreferences, and a Gson converter maps camelCase fields to lower_case_with_underscores
 * JSON keys. The URL is read only once, on first use.
 */
package com.pelvonia.sdk.chat.restclient;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ChatRestClient {

	public static final int CONNECTION_TIMEOUT = 35;
	public static final int RESPONSE_READING_TIMEOUT = 40;
	private static ChatRestClient instance;
	private static RestAdapter restAdapter;
	private static boolean enableLog = false;
	
    /**
     * For example, a field friendPicture is read from and written to the JSON key friend_picture.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	
	
	/**
	 * Synchronized so that only one instance and one adapter are ever built; later calls ignore
	 * their Context and return the first instance.
	 */
	public static synchronized ChatRestClient getInstance(Context context) {
		if (instance == null) {
			String serverURL = getServerFromPreferences(context);
			instance = new ChatRestClient(serverURL);
		}
		return instance;
	}

	/**
	 * Assigns the static adapter, so getRestAdapter depends on this constructor having run at
	 * least once.
	 */
	private ChatRestClient(String serverURL) {		
		restAdapter = new RestAdapter.Builder()
		.setLogLevel(enableLog ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
		.setEndpoint(serverURL).setConverter(new GsonConverter(GSON)).build();
	}

	public static String getServerFromPreferences(Context context) {
		PelvoniaPreferences.getInstance(context);
		return PelvoniaPreferences.getChatUrl(true);
	}

	/**
	 * Calls getInstance first because restAdapter stays null until the first instance is
	 * constructed.
	 */
	public static RestAdapter getRestAdapter(Context context) {
		getInstance(context); //initializes rest adapter
		return restAdapter;
	}
}
