/*
 * Reports a sign-off and derives a success flag from the status code it carries.
 */
package com.garrobex.mobile.aim.events;

public class SignOffEvent extends BaseEvent
{
	private boolean				mSucceeded;

	// Events
	public static final String	SIGN_OFF		= "signOff";

	// response codes
	public static final int		RESPONSE_CODE	= 200;

	/**
	 * Leaves the success flag false.
	 */
	public SignOffEvent(String inType)
	{
		super(inType);
	}

	public SignOffEvent(String inType, int statusCode, String statusText, int statusDetailCode)
	{
		super(inType, statusCode, statusText, statusDetailCode);
		// Reads mStatusCode only after super has run, so success is true only for exactly 200. Any
		// other code, including other 2xx values, gives false.
		setSucceeded(mStatusCode == 200);
	}

	public void setSucceeded(boolean mSucceeded)
	{
		this.mSucceeded = mSucceeded;
	}

	public boolean getSucceeded()
	{
		return mSucceeded;
	}
}
