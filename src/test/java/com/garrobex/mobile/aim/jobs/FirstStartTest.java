/*
 * Boots a fresh host and launches twice. The first launch returns the EULA; after it is accepted,
 * the sign-in screen must be on top. After back, a second launch must skip the EULA, which shows
 * the acceptance is kept between launches.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.AimSignInActivity;
import com.garrobex.mobile.aim.ui.EULAActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The launcher intent shows the EULA on the first start; once accepted, the sign-in screen
 * follows, and a later start goes straight to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FirstStartTest
{
	@Test
	public void eulaOnceThenSignIn()
	{
		Host host = Host.boot();
		EULAActivity eula = (EULAActivity) host.launch();
		assertEquals("Terms of use", ((TextView) eula.findViewById(R.id.eula_title)).getText().toString());

		host.click(R.id.yay_button);
		host.top(AimSignInActivity.class);

		host.back();
		host.launch();
		host.top(AimSignInActivity.class);
	}
}
