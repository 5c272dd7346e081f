/*
 * Activity base without an action bar that inherits metrics handling from MetricsActivity. On one
 * manufacturer's devices at Jelly Bean or lower, it consumes menu key-down and opens the options
 * menu on key-up.
 */
package com.garrobex.mobile.aim;

import android.os.Build;
import android.view.KeyEvent;

import com.garrobex.metrics.activity.MetricsActivity;

public class MetricsNoActionBarActivity extends MetricsActivity
{
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 82 is key code of menu button
		if (keyCode == 82){

			// compareTo returning 0 means an exact, case-sensitive manufacturer match; other
			// devices fall through to the superclass.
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
