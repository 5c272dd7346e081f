/*
 * Carries a typing notification, naming the event type, the typing status for one id and the
 * request status.
 */
package com.garrobex.mobile.aim.events;

public class TypingEvent extends BaseEvent
{
	private String			mTypingStatus;
	private String			mAimId;

	// Events
	public static final String	TYPING_STATUS_SEND_RESULT	= "typingStatusSendResult";
	public static final String	TYPING_STATUS_RECEIVED		= "typingStatusReceived";
	public static final String	TYPING_STATUS_SENDING		= "typingStatusSending";

	// Status
	public static final String	STATUS_TYPING				= "typing";
	/**
	 * The status is kept as a plain string, and nothing here checks it against these three values.
	 */
	public static final String	STATUS_TYPED				= "typed";
	public static final String	STATUS_NONE					= "none";

	/**
	 * Status and id are stored as given. Null is accepted for either one and returned unchanged by
	 * the getters.
	 */
	public TypingEvent(String type, String status, String aimId, int statusCode, String statusText, int statusDetailCode)
	{
		super(type, statusCode, statusText, statusDetailCode);
		mTypingStatus = status;
		mAimId = aimId;
	}

	public String getTypingStatus()
	{
		return mTypingStatus;
	}

	public String getAimId()
	{
		return mAimId;
	}
}
