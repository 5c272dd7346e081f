/*
 * Carries a member-directory request or reply holding a first and last name. The name constructor
 * stores the names directly. The result constructor marks success from the status code and reads
 * the names from the converted reply data.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.utils.AIMUtils;

import org.json.JSONObject;

public class MemberDirEvent extends BaseEvent {

	public static final String SET_DIR = "setMemberDir";
	public static final String GET_DIR = "getMemberDir";

	private boolean mSucceeded;
	private String mLastName;
	private String mFirstName;

	private JSONObject mEventData;

	public MemberDirEvent(String eventType, String firstName, String lastName) {
		super(eventType);
		setLastName(lastName);
		setFirstName(firstName);
	}

	public MemberDirEvent(String eventType, int aimResultCode, String logMessage,
			int debugResultCode, JSONObject eventData) {

		super(eventType, aimResultCode, logMessage, debugResultCode);

		// Success means mStatusCode equals 200 at this point; any other value, such as 404, gives
		// false.
		setSucceeded(mStatusCode == 200);

		mEventData = AIMUtils.convertJSONObject(eventData);
		
		// Names are read only when the converted data is non-null; otherwise both stay null.
		// optString returns an empty string for a missing key.
		if (mEventData != null) {
			setLastName(mEventData.optString("lastName"));
			setFirstName(mEventData.optString("firstName"));
		}
	}

	public void setSucceeded(boolean succeeded) {
		mSucceeded = succeeded;
	}

	public boolean getSucceeded() {
		return mSucceeded;
	}

	public JSONObject getEventData() {
		return mEventData;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getFirstName() {
		return mFirstName;
	}
}
