/*
 * Tells whether the Ftux has already been seen; the no-argument form leaves the type null and the
 * flag false.
 */
package com.garrobex.mobile.aim.events;

public class FtuxEvent extends BaseEvent
{
	public static final String FTUX_INFO_AVAILABLE = "ftuxInfoAvailable";

	private boolean mIsFtuxAlreadySeen = false;
	
	public FtuxEvent()
	{
		super(null);
	}
	
	public FtuxEvent(String type, boolean isFtuxAlreadySeen)
	{
		super(type);
		mIsFtuxAlreadySeen = isFtuxAlreadySeen;
	}

	public boolean getIsFtuxAlreadySeen()
	{
		return mIsFtuxAlreadySeen;
	}
}
