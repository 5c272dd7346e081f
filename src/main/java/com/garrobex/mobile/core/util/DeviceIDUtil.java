/*
 * Reads the ANDROID_ID secure setting through the context's content resolver and returns it
 * unchanged, without caching it.
 */
package com.garrobex.mobile.core.util;

import android.content.Context;
import android.provider.Settings;

public final class DeviceIDUtil
{
	private DeviceIDUtil()
	{
	}

	/**
	 * The device's Settings.Secure.ANDROID_ID. It may be null, and some devices all share one
	 * value; callers decide whether to send it.
	 */
	public static String getDeviceId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
