/*
 * Lets the user choose how to create an account: with an email address, by picking a username, or
 * cancel. Each choice starts the matching activity, if there is one, and finishes this screen.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;

public class CreateAccountActivity extends MetricsNoActionBarActivity
{
    private Button mUsingEmailButton;
    private Button mCreateUsernameButton;
    private Button mCancelButton;

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.create_account);

        mUsingEmailButton = (Button) findViewById(R.id.use_email_button);
        mUsingEmailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
		    public void onClick(View v)
			{
				startActivity(new Intent(CreateAccountActivity.this, CreateAccountUsingEmailActivity.class));
				// Finishing right after startActivity removes this chooser from the back stack, so
				// pressing Back on the next screen does not return here.
				finish();
			}
		});

        mCreateUsernameButton = (Button) findViewById(R.id.create_username_button);
        mCreateUsernameButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
		    public void onClick(View v)
			{
				startActivity(new Intent(CreateAccountActivity.this, CreateAccountAndUserNameActivity.class));
				finish();
			}
		});

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
		    public void onClick(View v)
			{
				finish();
			}
		});
    }
    
    @Override
	public void onAttachedToWindow()
    {
    	super.onAttachedToWindow();
	    Window window = getWindow();
	    // Sets the window pixel format to translucent each time the window is attached, after the
	    // superclass has run.
	    window.setFormat(PixelFormat.TRANSLUCENT);
	}
}
