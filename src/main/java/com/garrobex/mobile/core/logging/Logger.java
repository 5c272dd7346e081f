/*
 * Static log calls that pass messages through String.valueOf, so a null message logs as "null".
 * The one-argument d() uses the fixed tag.
 */
package com.garrobex.mobile.core.logging;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. D and E are the debug and error switches that callers test
 * before building a message.
 */
public final class Logger
{
	private static final String TAG = "aim";

	/**
	 * Public and not final, so the switches can be changed at run time.
	 */
	public static boolean D = false;
	public static boolean E = true;

	private Logger()
	{
	}

	public static void d(String msg)
	{
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t)
	{
		Log.e(tag, String.valueOf(msg), t);
	}
}
