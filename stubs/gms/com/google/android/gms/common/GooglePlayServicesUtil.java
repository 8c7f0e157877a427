package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' availability check. Play services count as available when
 * the device has the package com.google.android.gms installed and enabled (a run installs it
 * through the package manager); missing is SERVICE_MISSING, disabled is SERVICE_DISABLED.
 */
public final class GooglePlayServicesUtil {

	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Unlike Play services, which also checks the installed version, this stub never returns
		// SERVICE_VERSION_UPDATE_REQUIRED: only presence and the enabled flag count.
		try {
			boolean enabled = context.getPackageManager()
					.getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
			return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/**
	 * Missing, outdated and disabled services can be fixed by the user from the store.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (!isUserRecoverableError(errorCode)) {
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.create();
	}
}
