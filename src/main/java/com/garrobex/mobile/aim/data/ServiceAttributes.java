/*
 * Holds three per-service boolean preferences with defaults: auto-login on, the promo shown, and
 * the hide-promo timestamp flag false. The getter for that last flag uses the get prefix instead
 * of is.
 */
package com.garrobex.mobile.aim.data;

public class ServiceAttributes
{

	private boolean	mAutoLogin			= true;
	private boolean	mHidePromo			= false;
	private boolean	mHidePromoTimestamp	= false;

	public boolean isAutoLogin()
	{
		return mAutoLogin;
	}

	public void setAutoLogin(boolean autoLogin)
	{
		this.mAutoLogin = autoLogin;
	}

	public boolean isHidePromo()
	{
		return mHidePromo;
	}

	public void setHidePromo(boolean hidePromo)
	{
		this.mHidePromo = hidePromo;
	}

	public boolean getHidePromoTimestamp()
	{
		return mHidePromoTimestamp;
	}

	public void setHidePromoTimestamp(boolean hidePromoTimestamp)
	{
		this.mHidePromoTimestamp = hidePromoTimestamp;
	}

}
