/*
 * Shows the license agreement with accept and decline buttons. Accepting writes a persistent
 * "eula_accepted" flag through Globals, asks the session's navigation controller to start the main
 * activity, and finishes this screen. Declining sets result 0, which is RESULT_CANCELED, and
 * finishes without writing anything. The license text view makes its links tappable.
 */
package com.garrobex.mobile.aim.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;

public class EULAActivity extends MetricsNoActionBarActivity
{

	Button mButtonYay;
	Button mButtonNay;
	TextView mTextEULA;

	protected NavigationController mNavigationController;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.eula);

        mNavigationController = Globals.getSession().getNavigationController(this);

        mButtonYay = (Button)findViewById(R.id.yay_button);
        mButtonNay = (Button)findViewById(R.id.nay_button);


        mButtonYay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag is written before navigation starts, so it is already stored when the
                // main activity is launched.
                setEULAAccepted(true);

                mNavigationController.startMainActivity();

                EULAActivity.this.finish();
            }
        });
        mButtonNay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Declining stores nothing, so the caller can tell from the result that the
                // agreement was not accepted.
                setResult(0);
                finish();
            }
        });


        ((TextView)findViewById(R.id.eula_title)).setTypeface(Globals.sAdelleSans_SemiBold);
        mButtonYay.setTypeface(Globals.sAdelleSans_SemiBold);
        mButtonNay.setTypeface(Globals.sAdelleSans_SemiBold);

        mTextEULA = (TextView)findViewById(R.id.eula_text);
        // Without a movement method, links in the license text would show but not respond to taps.
        mTextEULA.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }

    private void setEULAAccepted(boolean value)
    {
    	Globals.putPermState("eula_accepted", value);
    }
}
