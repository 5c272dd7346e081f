/*
 * Opens the main activity at a requested tab when a session is established, then always finishes
 * itself. The tab index comes from an intent extra and is handed over through Globals temp state.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.models.Session;

public class NotifyActivity extends Activity {

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    
		    Session session = Globals.getSession();
			if (session != null) {
				if (session.isEstablished()) {
					int tabIndex_temp = -1;
					Bundle extras = getIntent().getExtras();
					if(extras != null && extras.containsKey("aol.client.CURRENT_TAB")) {
						tabIndex_temp = extras.getInt("aol.client.CURRENT_TAB");			
					}
				    // A missing extra, or an explicit -1, falls back to
				    // TabHostActivity.INITIAL_TAB_INDEX.
				    if(tabIndex_temp == -1) tabIndex_temp = TabHostActivity.INITIAL_TAB_INDEX;
				    // Stored where AimActivity can read it, since the new intent carries no
				    // extras.
				    Globals.putTempStateInt("aol.client.CURRENT_TAB", tabIndex_temp);
					Intent activity = new Intent(Globals.sContext, AimActivity.class);
					startActivity(activity);
				}
			}
			
		    finish();
	  }
}
