/*
 * Handles the options menu for the lifestream tab. Each known item id maps to starting an
 * activity, showing dialog 100 on the main activity, signing out, opening the post screen or
 * refreshing. Unknown items are ignored, and the method returns false in every case.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MenuItem;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.ui.LifestreamTabBase;
import com.garrobex.mobile.ui.MeTabStatusView;

public class LifestreamTab extends LifestreamTabBase
{
    
	public LifestreamTab(Context context) {
		super(context);
	}

	public LifestreamTab(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == R.id.menu_settings) 
		{
			Intent i = new Intent(mMainActivity,AIMPreferencesActivity.class);
	    	mMainActivity.startActivity(i);
		}
		else if (item.getItemId() == R.id.menu_help) 
		{
			Intent i = new Intent(mMainActivity, HelpActivity.class);
	    	mMainActivity.startActivity(i);
		}
		else if (item.getItemId() == R.id.menu_show)
		{
			mMainActivity.showDialog(100);
		}
		else if (item.getItemId() == R.id.menu_signout)
		{
			MenuHandler.signOut(mMainActivity);
		}
		else if (item.getItemId() == R.id.menu_post)
		{
			launchPostScreen();
		}
		else if (item.getItemId() == R.id.menu_refresh)
		{
			refresh();
		}
		
		// Returns false even when an item was handled.
		return false;
	}

	@Override
	protected void launchPostScreen()
	{
		// The post screen is the status view, started as an activity from the main activity.
		Intent i = new Intent(mMainActivity, MeTabStatusView.class);
		mMainActivity.startActivity(i);
	}

}
