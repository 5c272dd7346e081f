/*
 * Result of adding temporary buddies. The buddy names and status text are public fields that the
 * constructor leaves null, so the sender assigns them directly.
 */
package com.garrobex.mobile.aim.events;

import java.util.List;

public class TempBuddyEvent extends BaseEvent
{
	public List<String>	mBuddyNames;
	public String		mStatusText;

	// Events
	public static String	TEMP_ADD_RESULT	= "tempBuddyAdded";

	public TempBuddyEvent(String type, int statusCode, String statusText, int statusDetailCode)
	{
		super(type, statusCode, statusText, statusDetailCode);
	}
}
