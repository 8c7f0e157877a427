package com.pelvonia.sdk.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelvonia.sdk.restclient.bean.DeviceTokenRegistrationToAppResponse;
import com.pelvonia.sdk.utils.AppUtils;

import java.io.IOException;

import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Caches the GCM registration id in private preferences together with the app version code it was
 * obtained for.
 */
public final class GCMRegistrar {
	
	private static final String GCM_PREFERENCES = "com.pelvonia.sdk.GCM_PREFERENCES";
	private static final String PROPERTY_GCM_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	/**
	 * Returns the cached id when it belongs to the current app version; otherwise it registers
	 * over the network. That call blocks, so it must not run on the main thread.
	 */
	public static String registerDevice(Context ctx, String... senderIDs) throws IOException {
		String gcmRegID = getGcmRegistrationId(ctx);
		
		if (TextUtils.isEmpty(gcmRegID)) {
			
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
			// On failure this throws IOException and nothing is stored.
			gcmRegID = gcm.register(senderIDs);

            // Persist the regID - no need to register again.
            storeRegistrationId(ctx, gcmRegID);

		}
		
		return gcmRegID;
	}
	
	/**
	 * Never returns false: it either returns true or throws. A recoverable error carries its code
	 * for getErrorDialog; any other error means the device is unsupported.
	 */
	public static boolean checkPlayServices(Context context) throws GooglePlayServicesRegistrationException,UnsupportedDeviceException {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
        	if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        		throw new GooglePlayServicesRegistrationException(resultCode);
        	} else {
        		throw new UnsupportedDeviceException();
        	}
        }
        return true;
	}

	/**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private static String getGcmRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_GCM_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
        	return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = AppUtils.getApplicationVersionCode(context);
        if (registeredVersion != currentVersion) {
        	return "";
        }
        return registrationId;
    }

	/**
	 * @param context application's context.
	 * @return shared preferences holding the GCM registration data.
	 */
	private static SharedPreferences getGcmPreferences(Context context) {
		return context.getSharedPreferences(GCM_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private static void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    int appVersion = AppUtils.getApplicationVersionCode(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_GCM_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // The id and the version are written in one synchronous commit, so they stay in step.
	    editor.commit();
	}
	
	/**
	 * This request code comes back in onActivityResult of the activity that shows the dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	public static Dialog getErrorDialog(Activity activity, int resultCode) {
		return GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST);
	}
	
	public static final class GooglePlayServicesRegistrationException 
		extends Exception {
		
		private static final String REGISTRATION_ERROR = "There was a problem during Google Play Services Registration. If you want to solve the problem, please try again or call GCMRegistrar.getErrorDialog() with the error code you can find by calling getErrorCode() in this exception";
		
		private final int errorCode;
		
		public GooglePlayServicesRegistrationException(int errorCode) {
			super(REGISTRATION_ERROR);
			this.errorCode = errorCode;
		}
		
		public int getErrorCode() {
			return errorCode;
		}
	}
	
	public static final class UnsupportedDeviceException
		extends Exception {
		
		private static final String UNSUPPORTED_DEVICE_EXCEPTION = "This device does not support Google Play services, so it cannot receive push notifications";
		public UnsupportedDeviceException() {
			super(UNSUPPORTED_DEVICE_EXCEPTION);
		}
	}
	
	/**
	 * Retrofit interface; app_id is substituted into the path.
	 */
	public interface pelvoniaRegisterDevice {
		@POST("/api/v1/apps/{app_id}/devices")
		DeviceTokenRegistrationToAppResponse registerDevice(
				@Path("app_id") String appId);
	}
	
}
