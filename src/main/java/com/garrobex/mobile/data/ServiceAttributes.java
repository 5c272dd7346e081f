/*
 * Per-service preference flags for auto-login, hiding the promo and a promo-hide marker, each with
 * a getter and setter.
 */
package com.garrobex.mobile.data;

public class ServiceAttributes {
	private boolean mAutoLogin;
	private boolean mHidePromo;
	private boolean mHidePromoTimestamp;
	
	/**
	 * Auto-login starts enabled and both promo flags start disabled.
	 */
	public ServiceAttributes() {
		super();
		mAutoLogin = true;
		mHidePromo = false;
		mHidePromoTimestamp = false;
	}

	public boolean isAutoLogin() {
		return mAutoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.mAutoLogin = autoLogin;
	}

	public boolean isHidePromo() {
		return mHidePromo;
	}

	public void setHidePromo(boolean hidePromo) {
		this.mHidePromo = hidePromo;
	}

	public boolean getHidePromoTimestamp() {
		return mHidePromoTimestamp;
	}

	public void setHidePromoTimestamp(boolean hidePromoTimestamp) {
		this.mHidePromoTimestamp = hidePromoTimestamp;
	}
	
}
