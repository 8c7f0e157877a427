/*
 * Gives one UserManager per process, built lazily under a lock. Its registration check reads
 * UserPreferences each time, with the context kept from the first getInstance call.
 */
package com.pelvonia.sdk.chat.manager;

import android.content.Context;

import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;

/**
 * Entry point for the current user's account state.
 */
public final class UserManager extends BaseManager {

	private static UserManager instance;

	/**
	 * Created on first use. The context given on that first call is the one kept.
	 */
	public static synchronized UserManager getInstance(Context context) {
		// The method is synchronized on the class, so two threads making the first call at once
		// still share a single instance.
		if (instance == null)
			instance = new UserManager(context);
		return instance;
	}

	private UserManager(Context context) {
		super(context);
	}

	/**
	 * Asks UserPreferences each time, so a logout is seen even though it sends no data change.
	 */
	public boolean isUserRegistered() {
		return UserPreferences.isUserRegistered(mContext);
	}

}
