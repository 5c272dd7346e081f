/*
 * Defines the interface every analytics back end implements and a static trace helper that the
 * agents call at the top of their reporting methods. MetricsApplication calls the same interface
 * method on each agent in turn.
 */
package com.garrobex.metrics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The metrics library's agent contract and its trace helper.
 */
public final class AOLMetrics
{
	private static final String TAG = "AOLMetrics";

	/**
	 * One analytics back end. MetricsApplication hands every call to each agent it was given.
	 */
	public interface AOLMetricsAgent
	{
		void init();

		void start(Context context);

		void stop(Context context);

		void resume();

		void paused();

		void event(String name);

		void event(String name, Map<String, String> data);

		void pageview(String name);

		void pageview(String name, Map<String, String> data);

		void click(String name);

		void click(String name, Map<String, String> data);

		String getAgentName();
	}

	private AOLMetrics()
	{
	}

	/**
	 * Logs the calling class and method when the "AOLMetrics" log tag is enabled for VERBOSE.
	 */
	public static void log()
	{
		if (Log.isLoggable(TAG, Log.VERBOSE))
		{
			// Index 0 of a new Throwable's stack trace is log() itself, so index 1 is the method
			// that called it.
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
		}
	}
}
