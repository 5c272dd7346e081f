/*
 * Passes a user-details reply to listeners as the raw JSONObject, alongside the result codes given
 * to BaseEvent. With the short constructor getResultData returns null, so listeners must check it
 * before parsing.
 */
package com.garrobex.mobile.aim.events;

import org.json.JSONObject;

public class LifestreamUserDetailsEvent extends BaseEvent {

	public static final String USER_DETAILS_LIFESTREAM_RESULT = "userDetailsLifestreamResult";

	private JSONObject mRawData;


	public LifestreamUserDetailsEvent(String eventType, int aimResultCode,
						  String logMessage, int debugResultCode) {
		super(eventType, aimResultCode, logMessage, debugResultCode);
	}

	public LifestreamUserDetailsEvent(String eventType, int aimResultCode,
								String logMessage, int debugResultCode,
								JSONObject rawData) {

		super(eventType, aimResultCode, logMessage, debugResultCode);

		mRawData = rawData;
	}

	public JSONObject getResultData() {
		return mRawData;
	}
}
