/*
 * Reads the host app's PackageInfo on each call and takes one field from it, falling back to a
 * default when the package cannot be found.
 */
package com.pelvonia.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version code and name of the host app, as its package manifest gives them.
 */
public final class AppUtils {

	private AppUtils() {
	}

	public static int getApplicationVersionCode(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		// 0 stands for a version code that could not be read.
		return packageInfo != null ? packageInfo.versionCode : 0;
	}

	public static String getApplicationVersionName(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		return packageInfo != null ? packageInfo.versionName : null;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 asks for no extra data; only versionCode and versionName are needed.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Logs and returns null, so callers get 0 or null instead of an exception.
			PushLog.e("AppUtils", "package not found: " + context.getPackageName());
			return null;
		}
	}
}
