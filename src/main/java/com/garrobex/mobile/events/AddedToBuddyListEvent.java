/*
 * Event about an aim id added to a buddy list, carrying the id, a message and whether
 * authorization was requested, with status fields passed to BaseEvent; service and display name
 * stay null until their setters run.
 */
package com.garrobex.mobile.events;

public class AddedToBuddyListEvent extends BaseEvent {

	/**
	 * Its text differs from FetchEventType.ADDED_TO_LIST ("userAddedToBuddyList"), so the two are
	 * not interchangeable.
	 */
	public static final String ADDED_TO_LIST = "addedToList";

	private String mAimId;
	private String mMessage;
	private Boolean mAuthorizationRequested;

	private String mService;
	private String mDisplayName;

	public AddedToBuddyListEvent(String type, String aimId, String message,
			boolean authorizationRequested, int statusCode, String statusText,
			int statusDetailCode) {
		super(type, statusCode, statusText, statusDetailCode);

		mAimId = aimId;
		mMessage = message;
		mAuthorizationRequested = authorizationRequested;
	}

	public String getAimId() {
		return mAimId;
	}

	public String getMessage() {
		return mMessage;
	}

	public Boolean getAuthorizationRequested() {
		return mAuthorizationRequested;
	}

	public String getService() {
		return mService;
	}

	public void setService(String service) {
		mService = service;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
}
