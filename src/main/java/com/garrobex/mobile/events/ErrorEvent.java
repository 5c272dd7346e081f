/*
 * Event pairing a type string, such as IOErrorEvent or Exception, with an Error; status fields
 * keep their defaults.
 */
package com.garrobex.mobile.events;

public class ErrorEvent extends BaseEvent {
	private Error mError;
	public static final String IOErrorEvent = "IOError";
	public static final String Exception = "exception";

	public ErrorEvent(String type, Error error) {
		super(type);
		mError  = error;
	}
	
	public Error getError(){
		return mError;
	}
}
