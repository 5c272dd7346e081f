/*
 * Identifies the device by Build's manufacturer, matched case-insensitively, and by model prefix;
 * the null check on the model guards the startsWith calls.
 */
package com.garrobex.mobile.core.util;

import android.os.Build;

/**
 * Device quirks.
 */
public final class Helper
{
	private Helper()
	{
	}

	/**
	 * True on Amazon Kindle Fire tablets (models "Kindle Fire" and "KF..."), which have no
	 * notification LED.
	 */
	public static boolean isKindleFire()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null
				&& (Build.MODEL.startsWith("Kindle") || Build.MODEL.startsWith("KF"));
	}
}
