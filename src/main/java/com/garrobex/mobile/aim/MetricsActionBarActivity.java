/*
 * Base AppCompat activity that forwards its lifecycle callbacks to MetricsApplication. When the QA
 * flag resource is true, it registers for update checks on create and runs crash reporting on
 * every resume. On one manufacturer's devices at Jelly Bean or lower, it also consumes menu
 * key-down and opens the options menu on key-up.
 */
package com.garrobex.mobile.aim;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.models.HockeyAppCrashManagerListener;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class MetricsActionBarActivity extends AppCompatActivity
{

	@Override
	protected void onStart()
	{
		super.onStart();
		// Each metrics call follows the matching super call.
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
		// Runs on every resume, not once per activity.
		if(this.getResources().getBoolean(R.bool.bool_qa_settings)) {
			CrashManager.execute(this, new HockeyAppCrashManagerListener(this));
			Log.d("HOCKEYAPP", "CrashManager.execute with new HockeyAppCrashManagerListener");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(this.getResources().getBoolean(R.bool.bool_qa_settings)) {
			UpdateManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 82 is key code of menu button
		if (keyCode == 82){

			// compareTo returning 0 means an exact, case-sensitive match on the manufacturer
			// string.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
				if (Build.MANUFACTURER.compareTo("LGE") == 0) {
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// 82 is key code of menu button
		if (keyCode == 82){

				// Key-up opens the menu only under the same conditions as the consumed key-down;
				// otherwise the framework handles the key.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
					if (Build.MANUFACTURER.compareTo("LGE") == 0) {
						openOptionsMenu();
						return true;
					}
				}
		}

		return super.onKeyUp(keyCode, event);
	}
}
