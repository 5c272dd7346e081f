/*
 * Reports a temporary buddy add result; the public fields mBuddyNames and mStatusText are never
 * set here and are written directly by whoever builds the event.
 */
package com.garrobex.mobile.events;

import java.util.List;

/**
 * TempBuddy event
 */
public class TempBuddyEvent extends BaseEvent {
	public static String TEMP_ADD_RESULT = "tempBuddyAdded";

	public List<String> mBuddyNames;
	public String mStatusText;

	public TempBuddyEvent(String type, int statusCode, String statusText, int statusDetailCode) {
		super(type, statusCode, statusText, statusDetailCode);
	}
}
