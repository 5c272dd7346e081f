package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.events.DatabaseUpgradeCompleteEvent;
import com.garrobex.mobile.aim.models.EventListener;

/**
 * Shows a splash screen while a database upgrade is in progress,
 * waits for the upgrade to complete,
 * and then proceeds with the next activity.
 */

public class AppUpdatingActivity extends Activity {
	/**
	 * Extra holding the Intent to start once this screen goes away.
	 */
	public static final String EXTRA_NEXT_INTENT = "AppUpdatingActivity.extraNextIntent";
	private Intent mNextIntent;
	private EventListener<DatabaseUpgradeCompleteEvent> mMigrationCompleteListener;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.app_updating_splash);
            
        // Cache the next intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mNextIntent = (Intent) extras.get(EXTRA_NEXT_INTENT);
        }

        mMigrationCompleteListener = new EventListener<DatabaseUpgradeCompleteEvent>() {
			@Override
			public boolean onEvent(DatabaseUpgradeCompleteEvent event) {
				//migration is complete, not our job anymore.
				finish();
				return false;
			}
        };
        
        // Registered before the flag check, so an upgrade that ends in between still finishes this
        // screen.
        Globals.getSession().getEventManager().addEventListener(mMigrationCompleteListener);
        
        // Nothing to wait for. Finishing here still starts the next intent from onDestroy.
        if (!Globals.sDatabaseUpgradeInProgress) {
        	finish();
        }
    }
     
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Starting it here covers both exits: the upgrade-complete event and no upgrade in
    	// progress. Not on a configuration change: the recreated screen starts it.
    	if (mNextIntent != null && !isChangingConfigurations()) {
    		startActivity(mNextIntent);
    	}
    	
        Globals.getSession().getEventManager().removeEventListener(mMigrationCompleteListener);
    	finish();
    }
}
