/*
 * Writes one info line describing the app's build and the device, which helps match log output to
 * a build.
 */
package com.garrobex.mobile.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public final class LoggingUtil
{
	private LoggingUtil()
	{
	}

	/**
	 * Logs the package, its version name and code, the device and the OS under the given tag.
	 */
	public static void logAppBuildInfo(String tag, Context context)
	{
		// Stays "?" when the package manager does not know the package, so a failed lookup still
		// logs the device line.
		String version = "?";
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Gives, for example, "3.1.2 (312)": the version name, then the version code in
			// parentheses.
			version = info.versionName + " (" + info.versionCode + ")";
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// logged as "?"
		}

		Log.i(tag, "App: " + context.getPackageName() + " " + version + ", device: " + Build.MANUFACTURER + " "
				+ Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
	}
}
