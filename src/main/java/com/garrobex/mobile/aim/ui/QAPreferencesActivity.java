/*
 * Shows the QA preferences screen and reacts to its toggles. When the toggle with key
 * qapreferences_use_qaadmanifest changes, QAPreferencesManager points ads at the QA ad manifest
 * server if it was turned on, or at the production server if it was turned off.
 */
package com.garrobex.mobile.aim.ui;

import android.os.Bundle;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.QAPreferencesManager;
import com.garrobex.mobile.core.qa.QAPreferencesLayout;
import com.garrobex.mobile.core.util.StringUtil;

public class QAPreferencesActivity extends MetricsNoActionBarActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.qa_preferences_activity);
		
		QAPreferencesLayout qaPrefsLayout = (QAPreferencesLayout) findViewById(R.id.qaPreferencesLayout);
		qaPrefsLayout.setOnPrefChangedListener(new QAPreferencesLayout.QAPreferencesListenerInterface() {

			@Override
			public void onPrefChanged(String key, boolean boolValue) {
				// A null or empty key is ignored. Any key other than the ad manifest one also
				// falls through with no effect.
				if (StringUtil.isNullOrEmpty(key)) {
					return;
				}
				
				// The key is matched ignoring case. The boolean is used only for this key.
				if (StringUtil.equalsIgnoreCase(key, "qapreferences_use_qaadmanifest")) {
					if (boolValue) {
						if (Globals.tracing()) {
							Log.d("aim", "QAPreferencesActivity: setting QA AD Manifest server");
						}
						
						QAPreferencesManager.setQAAdServer();
					}
					else {
						if (Globals.tracing()) {
							Log.d("aim", "QAPreferencesActivity: setting Prod AD Manifest server");
						}
						
						QAPreferencesManager.setProductionAdServer();
					}
				}
				
			}
		});	
	}
}
