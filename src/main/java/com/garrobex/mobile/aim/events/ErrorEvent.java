/*
 * Wraps an Error under a type string such as "exception" or "IOError"; the status fields stay
 * zero.
 */
package com.garrobex.mobile.aim.events;

public class ErrorEvent extends BaseEvent
{
	public static final String Exception = "exception";
	public static final String IOErrorEvent = "IOError";

	private Error mError;

	public ErrorEvent(String type, Error error)
	{
		super(type);
		mError = error;
	}

	public Error getError()
	{
		return mError;
	}
}
