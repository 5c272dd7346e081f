/*
 * Shows a confirmation screen whose one text view acts as a button that closes the screen with
 * finish(), returning to the activity beneath it. Once the screen is attached to a window, the
 * window's pixel format is switched to translucent.
 */
package com.garrobex.mobile.aim.ui;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;

public class CreateAccountConfirmationActivity extends MetricsNoActionBarActivity
{
    private TextView mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_confirmation);

        mButton = (TextView)findViewById(R.id.go_to_signin);
        mButton.setOnClickListener(new View.OnClickListener()
        {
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
        // Setting the format in onAttachedToWindow rather than onCreate means it is applied once
        // the window exists.
        window.setFormat(PixelFormat.TRANSLUCENT);
    }
}
