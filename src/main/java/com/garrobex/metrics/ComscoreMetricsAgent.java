/*
 * Counts started activities to know whether the app is in the foreground and for how long, and
 * turns every report into one flat label map that it writes as JSON to the debug log. start() and
 * stop() must come in pairs for each activity, as MetricsActivity sends them. Events, page views
 * and clicks all go through measure(), which reads that state without changing it.
 */
package com.garrobex.metrics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.garrobex.mobile.utils.Utils;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * comScore audience measurement, done without the comScore SDK (no registry serves it): the agent
 * keeps the app's foreground state (visible activities) and forms one measurement with comScore-style
 * labels for the application start, each page view ("view") and each event or click ("hidden"),
 * including the time the app has been in the foreground. There is no comScore collector to reach,
 * so the measurements go to the log (tag "aim", debug).
 */
public class ComscoreMetricsAgent implements AOLMetrics.AOLMetricsAgent
{
	private final String mAppName;
	private final String mAppVersion;
	/**
	 * Number of activities between start and stop; any value above zero means the app is in the
	 * foreground.
	 */
	private int mStartedActivities;
	private long mForegroundSince;
	/**
	 * Foreground milliseconds of earlier visits; measure() adds the running visit. Example: a 10 s
	 * visit, then 5 s into the next one, gives ns_ap_ft 15000.
	 */
	private long mForegroundTime;
	/**
	 * The start measurement goes out once per agent, not on every return to the foreground.
	 */
	private boolean mStartSent;

	public ComscoreMetricsAgent(Context context)
	{
		mAppName = context.getPackageName();
		mAppVersion = Utils.getClientVersion(context);
	}

	@Override
	public void init()
	{
	}

	@Override
	public void start(Context context)
	{
		if (mStartedActivities++ == 0)
		{
			mForegroundSince = SystemClock.elapsedRealtime();
			if (!mStartSent)
			{
				mStartSent = true;
				measure("start", null, null);
			}
		}
	}

	@Override
	public void stop(Context context)
	{
		// Checking the count first keeps an unpaired stop from driving the count below zero.
		if (mStartedActivities > 0 && --mStartedActivities == 0)
			mForegroundTime += SystemClock.elapsedRealtime() - mForegroundSince;
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void paused()
	{
	}

	@Override
	public void event(String name)
	{
		measure("hidden", name, null);
	}

	@Override
	public void event(String name, Map<String, String> data)
	{
		measure("hidden", name, data);
	}

	@Override
	public void pageview(String name)
	{
		measure("view", name, null);
	}

	@Override
	public void pageview(String name, Map<String, String> data)
	{
		measure("view", name, data);
	}

	@Override
	public void click(String name)
	{
		measure("hidden", name, null);
	}

	@Override
	public void click(String name, Map<String, String> data)
	{
		measure("hidden", name, data);
	}

	@Override
	public String getAgentName()
	{
		return ComscoreMetricsAgent.class.getSimpleName();
	}

	private void measure(String type, String name, Map<String, String> labels)
	{
		AOLMetrics.log();
		long foreground = mForegroundTime;
		if (mStartedActivities > 0)
			foreground += SystemClock.elapsedRealtime() - mForegroundSince;

		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("ns_ap_an", mAppName);
		m.put("ns_ap_ver", mAppVersion);
		m.put("ns_type", type);
		if (name != null)
			m.put("name", name);
		m.put("ns_ap_fg", String.valueOf(mStartedActivities > 0 ? 1 : 0));
		m.put("ns_ap_ft", String.valueOf(foreground));
		m.put("ns_ts", String.valueOf(System.currentTimeMillis()));
		// Caller labels go in last, so a label named like a base key, for example ns_type,
		// replaces it.
		if (labels != null)
			m.putAll(labels);
		Log.d("aim", "comScore " + new JSONObject(m));
	}
}
