/*
 * Builds one log entry per app event by copying the fixed app and device properties taken at
 * construction, then adding the event type, name and caller data. A count of started activities
 * turns the per-activity start and stop calls into one appStart when the first activity becomes
 * visible and one appStop when the last goes away, so these calls must arrive in pairs.
 */
package com.garrobex.metrics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.garrobex.mobile.utils.Utils;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Agent for the data layer: the app's start and stop, each page view, event and click is pushed as
 * one entry of key/value pairs that also carries the app's base properties (package, version,
 * device, OS), the shape a tag manager reads. No tag manager is in the app, so each entry goes to
 * the log (tag "aim", debug).
 */
public class DataLayerMetricsAgent implements AOLMetrics.AOLMetricsAgent
{
	/**
	 * Filled once in the constructor and only read after that; push() copies it, so entries never
	 * change it.
	 */
	private final Map<String, String> mBaseProperties = new LinkedHashMap<String, String>();
	private int mStartedActivities;

	public DataLayerMetricsAgent(Context context)
	{
		mBaseProperties.put("app", context.getPackageName());
		mBaseProperties.put("appVersion", Utils.getClientVersion(context));
		mBaseProperties.put("device", Build.MANUFACTURER + " " + Build.MODEL);
		mBaseProperties.put("os", "Android " + Build.VERSION.RELEASE);
	}

	@Override
	public void init()
	{
		push("init", null, null);
	}

	/** The first visible activity starts the app's visit. */
	@Override
	public void start(Context context)
	{
		if (mStartedActivities++ == 0)
			push("appStart", null, null);
	}

	/** The last visible activity ends it. */
	@Override
	public void stop(Context context)
	{
		// Checking the count first means a stop without a matching start neither goes below zero
		// nor pushes appStop.
		if (mStartedActivities > 0 && --mStartedActivities == 0)
			push("appStop", null, null);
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
		push("event", name, null);
	}

	@Override
	public void event(String name, Map<String, String> data)
	{
		push("event", name, data);
	}

	@Override
	public void pageview(String name)
	{
		push("pageview", name, null);
	}

	@Override
	public void pageview(String name, Map<String, String> data)
	{
		push("pageview", name, data);
	}

	@Override
	public void click(String name)
	{
		push("click", name, null);
	}

	@Override
	public void click(String name, Map<String, String> data)
	{
		push("click", name, data);
	}

	@Override
	public String getAgentName()
	{
		return DataLayerMetricsAgent.class.getSimpleName();
	}

	private void push(String type, String name, Map<String, String> data)
	{
		AOLMetrics.log();
		Map<String, String> entry = new LinkedHashMap<String, String>(mBaseProperties);
		entry.put("event", type);
		if (name != null)
			entry.put("name", name);
		// Caller data is added after the base properties and the event and name keys, so it can
		// replace any of them.
		if (data != null)
			entry.putAll(data);
		// The timestamp is put last, so caller data never overrides it.
		entry.put("timestamp", String.valueOf(System.currentTimeMillis()));
		Log.d("aim", "dataLayer.push " + new JSONObject(entry));
	}
}
