package com.pelvonia.sdk.chat.utils.preferences;

import android.content.Context;
import android.text.TextUtils;

import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.utils.AppUtils;

/** Class designed to manage the user preferences */
public final class UserPreferences
{
	private static final String TAG = UserPreferences.class.getName();

	private SecurePreferences mSecurePreferences;
	private static UserPreferences instance;
	private UserData userData;

	private static OnDataChangedListener listener;

	/**
	 * Builds the single shared instance on first use. It is synchronized so concurrent first calls
	 * create only one.
	 */
	private static synchronized UserPreferences getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new UserPreferences(context);
		}

		return instance;
	}

	private UserPreferences(Context context)
	{
		mSecurePreferences = new SecurePreferences(context, "pustechUserPreferences", "YOUR_PREFERENCES_KEY", true);

		// User data is read from storage once, here. Later reads use this cached object.
		UserData.Builder builder = new UserData.Builder();
		userData = builder.buildFromPreferences(mSecurePreferences);
	}

	/**
	 * Removes all Pustech RTC preferences, usually after the logout
	 *
	 * @param context The context of the application
	 */
	public static void removeALlPreferences(Context context)
	{
		// The cache and the stored fields are first overwritten with an empty UserData, and then
		// storage is cleared. Dropping the instance last makes the next getInstance reload from
		// the now-empty preferences.
		getInstance(context).userData = new UserData();
		getInstance(context).storeInPreferences(new UserData(), context);
		getInstance(context).mSecurePreferences.clear();
		instance = null;
	}

	/**
	 * Checks if the current user is register and store onto the userPreferences
	 *
	 * @param context the {@link Context} of the application.
	 * @return true if the user is registered, false otherwise
	 */
	public static boolean isUserRegistered(Context context)
	{
		UserData userData = getInstance(context).userData;
		return userData != null && !TextUtils.isEmpty(userData.getJid());
	}

	/**
	 * Checks if the current user is register if the registration into GCM is done succesfull,
	 * @param context the {@link Context} of the application.
	 * @return returns true if the current user is registered and in GCM
	 * false otherwise.
	 */
	public static boolean isUserRegisteredIntoGCM(Context context){
		// Unlike isUserRegistered, this does not check userData for null.
		return !TextUtils.isEmpty(getInstance(context).userData.getRegistrationId());
	}

	/**
	 * Gets the stored {@link UserData}
	 *
	 * @param context the {@link Context} of the application.
	 * @return the stored user data
	 */
	public static UserData getUserData(Context context)
	{
		// Returns the cached object itself. Changes to it are persisted only through
		// storeUserData.
		return getInstance(context).userData;
	}

	/**
	 * Stores the param {@link UserData} into preferences.
	 *
	 * @param userData the user data to store
	 * @param context  the {@link Context} of the application.
	 */
	public static void storeUserData(UserData userData, Context context)
	{
		// Notifies the listener only after the data has been written and cached.
		getInstance(context).storeInPreferences(userData, context);

		if (listener != null)
		{
			listener.userDataHasChanged();
		}
	}

	/**
	 * Stores into shared preferences the GCM ID
	 *
	 * @param context        the {@link Context} of the application.
	 * @param registrationID The registration ID of GCM
	 */
	public static void setGCMRegistration(Context context, String registrationID)
	{
		// Edits the cached object in place, then persists it and notifies the listener.
		UserData userData = getUserData(context);
		userData.setRegistrationId(registrationID);
		userData.setApplicationVersion(AppUtils.getApplicationVersionName(context));
		storeUserData(userData, context);
	}

	/**
	 * Method to check if the current user has a password. It is true if the stored user data
	 * exists and its password field isn't empty, otherwise is false
	 *
	 * @return true if the user has password, false otherwise.
	 */
	public static boolean userHasPassword(Context context)
	{
		UserData userData = getInstance(context).userData;
		return userData != null && !TextUtils.isEmpty(userData.getPassword());
	}

	/**
	 * Stores the field values of the param object into secure preferences
	 *
	 * @param userData The userData to store
	 * @param context  The {@link Context} of the application.
	 */
	private void storeInPreferences(UserData userData, Context context)
	{
		SecurePreferences preferences = getInstance(context).mSecurePreferences;
		preferences.put(UserDataRequestParams.USER_JID, userData.getJid());
		preferences.put(UserDataRequestParams.USER_NAME, userData.getName());
		preferences.put(UserDataRequestParams.USER_PICTURE, userData.getAvatarPicture());
		preferences.put(UserDataRequestParams.USER_PASSWORD, userData.getPassword());
		preferences.put(UserDataRequestParams.USER_TOKEN, userData.getApiToken());
		preferences.put(UserDataRequestParams.REGISTRATION_ID, userData.getRegistrationId());
		preferences.put(UserDataRequestParams.APPLICATION_VERSION, userData.getApplicationVersion());
		preferences.put(UserDataRequestParams.LAST_EVENT_SYNC, userData.getLastEventSync());
		preferences.put(UserDataRequestParams.AVATAR_ICONS, userData.getAvatarIcon());
		preferences.put(UserDataRequestParams.PHONE_NUMBER, userData.getPhoneNumber());
		// The calling code is stored as text, for example 34 becomes "34".
		preferences.put(UserDataRequestParams.CALLING_CODE, userData.getCallingCode() + "");
		preferences.put(UserDataRequestParams.CUSTOM, userData.getCustom());

		// The cache is replaced only after every field has been written.
		this.userData = userData;
	}

	/**
	 * The request params used to transform and recover the UserData from user preferences.
	 */
	private static final class UserDataRequestParams
	{
		/**
		 * These strings are the storage keys. Changing one leaves data already stored under the
		 * old key unread.
		 */
		private static final String USER_JID = "userJit";
		private static final String USER_NAME = "userName";
		private static final String USER_PICTURE = "userPicture";
		private static final String USER_TOKEN = "userToken";
		private static final String USER_PASSWORD = "userPassword";
		private static final String REGISTRATION_ID = "registrationId";
		private static final String APPLICATION_VERSION = "applicationVersion";
		private static final String LAST_EVENT_SYNC = "lastEventSync";
		private static final String AVATAR_ICONS = "avatarIcons";
		private static final String PHONE_NUMBER="phoneNumber";
		private static final String CALLING_CODE="callingCode";
		private static final String CUSTOM="custom";
	}

	/**
	 * The user preferences have changed interface
	 */
	public interface OnDataChangedListener
	{
		void userDataHasChanged();
	}

	/**
	 * Registers the param listener to communicate that the user data has changed.
	 *
	 * @param userDataChangedListener the listener to be notified of userDataChanged.
	 */
	public static void setOnUserDataChangedListener(OnDataChangedListener userDataChangedListener)
	{
		// A null argument is ignored, so an existing listener cannot be cleared this way. A new
		// listener replaces the previous one.
		if (userDataChangedListener != null)
		{
			UserPreferences.listener = userDataChangedListener;
		}
	}
}
