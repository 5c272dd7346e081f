/*
 * Shows the license text and waits for the user's choice. Accepting stores a persistent
 * eula_accepted flag through Globals, asks the navigation controller to start the main activity,
 * and closes this screen; declining closes it with RESULT_CANCELED.
 */
package com.garrobex.mobile.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.models.Session2Base;

public class EULAActivity extends MetricsActivity {
	protected NavigationControllerBase mNavigationController;

	Button mButtonYay;
	Button mButtonNay;
	TextView mTextEULA;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.setContentView(R.layout.eula);
		// The navigation controller is bound to this activity, and the accept button uses it to
		// launch the main screen.
		mNavigationController = ((Session2Base) Globals.getSession2()).getNavigationController(this);
		
		mButtonYay = (Button)findViewById(R.id.yay_button);
		mButtonNay = (Button)findViewById(R.id.nay_button);

		mButtonYay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEULAAccepted(true);
				mNavigationController.startMainActivity();
				finish();
			}			
		});

		mButtonNay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mTextEULA = (TextView)findViewById(R.id.eula_text);
		// Lets links inside the license text be tapped.
		mTextEULA.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private void setEULAAccepted(boolean eulaAccepted) 
	{
		Globals.putPermState("eula_accepted", eulaAccepted);
	}
}
