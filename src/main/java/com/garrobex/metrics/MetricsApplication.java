/*
 * Holds the agent list in a static field and passes each static call to every agent in turn. Until
 * setAgents() runs the list is empty and every call does nothing. Activities report through
 * MetricsActivity, which calls start, stop, pause and resume.
 */
package com.garrobex.metrics;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Application base and static front of the metrics library: every call goes to each agent set with
 * setAgents(), in list order.
 */
public class MetricsApplication extends Application
{
	private static List<AOLMetrics.AOLMetricsAgent> sAgents = new ArrayList<AOLMetrics.AOLMetricsAgent>();

	public static void setAgents(List<AOLMetrics.AOLMetricsAgent> agents)
	{
		// Copies the list, so later changes to the caller's list do not change which agents are
		// called.
		sAgents = new ArrayList<AOLMetrics.AOLMetricsAgent>(agents);
	}

	public static void init()
	{
		for (AOLMetrics.AOLMetricsAgent agent : sAgents)
			agent.init();
	}

	/** An activity became visible. */
	public static void start(Activity activity)
	{
		for (AOLMetrics.AOLMetricsAgent agent : sAgents)
			agent.start(activity);
	}

	/** An activity is no longer visible. */
	public static void stop(Activity activity)
	{
		for (AOLMetrics.AOLMetricsAgent agent : sAgents)
			agent.stop(activity);
	}

	public static void pause()
	{
		for (AOLMetrics.AOLMetricsAgent agent : sAgents)
			agent.paused();
	}

	public static void resume()
	{
		for (AOLMetrics.AOLMetricsAgent agent : sAgents)
			agent.resume();
	}

	public static void event(String name)
	{
		for (AOLMetrics.AOLMetricsAgent agent : sAgents)
			agent.event(name);
	}

	public static void pageview(String name)
	{
		for (AOLMetrics.AOLMetricsAgent agent : sAgents)
			agent.pageview(name);
	}
}
