/*
 * Signs in with a screen name containing a plus sign, to check that the request carries the name
 * so that the server finds the account.
 */
package com.garrobex.mobile.aim.jobs;

import com.garrobex.mobile.aim.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * An e-mail address with a plus sign is a valid screen name: the sign-in request carries it
 * URL-encoded, so the server finds the account.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInNameWithPlusTest
{
	@Test
	public void plusSignInTheName()
	{
		Host.server().addAccount("al+ice@mail.example", "pw-alice", "Alice");
		// The test has no assertion of its own, so it passes only if signIn returns without
		// throwing.
		Host.boot().signIn("al+ice@mail.example", "pw-alice");
	}
}
