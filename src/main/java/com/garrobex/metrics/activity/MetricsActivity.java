/*
 * Forwards the four lifecycle callbacks to MetricsApplication after the platform's own handling,
 * so every started activity is matched by a stop and the agents' foreground counts stay balanced.
 */
package com.garrobex.metrics.activity;

import android.app.Activity;

import com.garrobex.metrics.MetricsApplication;

/**
 * Activity base that reports its visibility and focus to the metrics library.
 */
public class MetricsActivity extends Activity
{
	@Override
	protected void onStart()
	{
		super.onStart();
		MetricsApplication.start(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		MetricsApplication.stop(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MetricsApplication.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MetricsApplication.resume();
	}
}
