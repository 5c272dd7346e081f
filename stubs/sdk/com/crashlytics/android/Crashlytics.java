// Stand-in for the Crashlytics SDK (com.crashlytics.android), which no package registry serves:
// only what the app calls. Nothing is reported; logged exceptions go to the local log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
	/**
	 * Unlike this stub, the real SDK records the throwable as a non-fatal event for upload to the
	 * Crashlytics service.
	 */
	public static void logException(Throwable throwable)
	{
		Log.w("Crashlytics", "non-fatal", throwable);
	}
}
