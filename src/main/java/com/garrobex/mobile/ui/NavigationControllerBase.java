/*
 * Holds the Context given at construction for subclasses and declares the screens they must be
 * able to start, so callers can navigate without knowing the concrete activity classes.
 */
package com.garrobex.mobile.ui;

import android.content.Context;

public abstract class NavigationControllerBase {

	protected Context mContext;
	
	public NavigationControllerBase(Context packageContext) {
		mContext = packageContext;
	}

	public abstract void startMainActivity();
	public abstract void startCreateAccountActivity();
	public abstract void startAimSignInActivity();
	public abstract void startFacebookSignInActivity();
	public abstract void startAccountActivity();

	public abstract void startHelpActivity();
	
	public abstract void startSplashActivity();

	public abstract void startOrganizeLifestreamActivity();

}
