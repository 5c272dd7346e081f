/*
 * Carries the notice that another user added this account to their buddy list. The constructor
 * fixes the sender's id, the message, the authorization flag and the status triple passed to
 * BaseEvent. Service and display name stay null until their setters are called.
 */
package com.garrobex.mobile.aim.events;

public class AddedToBuddyListEvent extends BaseEvent
{
	public static final String ADDED_TO_LIST = "addedToList";
	private String mService;
	private String mAimId;
	private String mMessage;
	private String mDisplayName;
	/**
	 * Boxed, but the constructor fills it from a primitive, so it is non-null once the object is
	 * built.
	 */
	private Boolean mAuthorizationRequested;

	public AddedToBuddyListEvent(String type, String aimId, String message, boolean authRequested, int statusCode, String statusText, int statusDetailCode)
	{
		super(type, statusCode, statusText, statusDetailCode);
		mAimId = aimId;
		mMessage = message;
		mAuthorizationRequested = authRequested;
	}

	public String getAimId()
	{
		return mAimId;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public Boolean getAuthorizationRequested()
	{
		return mAuthorizationRequested;
	}
	
	public String getService() {
        return mService;
    }

    public void setService(String s) {
        mService = s;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String s) {
        mDisplayName = s;
    }
}
