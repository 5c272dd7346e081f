/*
 * Declares two no-argument callbacks, onViewDisplayed and onViewAway, for implementing views.
 */
package com.garrobex.mobile.aim.ui;

public interface ViewPagerViewContract
{
	public void onViewDisplayed();
	
	public void onViewAway();
}
