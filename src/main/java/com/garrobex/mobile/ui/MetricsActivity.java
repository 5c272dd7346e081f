/*
 * Activity base that starts metrics collection in onStart and stops it in onStop.
 */
package com.garrobex.mobile.ui;

import android.app.Activity;

import com.garrobex.mobile.core.metrics.Metrics;

public class MetricsActivity extends Activity {
	@Override
	protected void onStart() {
		super.onStart();
		Metrics.start(this.getApplicationContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Metrics.stop();
	}
}
