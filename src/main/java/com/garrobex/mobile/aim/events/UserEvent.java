/*
 * Carries user presence and status-message events. Each one holds the affected User, optional raw
 * JSON data, and a list of status media ids that is set only after construction. The two full
 * constructors differ only in whether a status code, text and detail code are passed to the base
 * class.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.User;

import java.util.List;

import org.json.JSONObject;

public class UserEvent extends BaseEvent
{
	// Events
	public static final String	BUDDY_PRESENCE_RESULT		= "buddyPresenceResult";
	public static final String	PRESENCE_STATE_UPDATING		= "presenceStateUpdating";
	public static final String	PRESENCE_STATE_UPDATE_RESULT = "presenceStateUpdateResult";
	/**
	 * The constant's name and its string value differ, so listeners must compare against the
	 * constant and not a string built from its name.
	 */
	public static final String	MY_INFO_UPDATED				= "myInfoUpdateResult";
	public static final String	BUDDY_PRESENCE_UPDATED		= "buddyPresenceUpdated";
	public static final String	STATUS_MSG_UPDATING			= "statusMsgUpdating";
	public static final String	STATUS_MSG_UPDATE_RESULT	= "statusMsgUpdateResult";
	public static final String	STATUS_MSG_CLEAR_RESULT		= "statusMsgClearResult";

	private JSONObject			mEventData;
	private List<String>		mStatusMediaIds;
	private User				mUser;

	/**
	 * Passes a null type. User and event data also start null, and there is no setter for the
	 * event data, so on this instance it stays null.
	 */
	public UserEvent()
	{
		super(null);
	}

	public UserEvent(String inType, User inUser, JSONObject inEventData)
	{
		super(inType);
		mUser = inUser;
		mEventData = inEventData;
	}

	public UserEvent(String inType, User inUser, int statusCode, String statusText, int statusDetailCode, JSONObject inEventData)
	{
		super(inType, statusCode, statusText, statusDetailCode);
		mUser = inUser;
		mEventData = inEventData;
	}

	public List<String> getStatusMediaIds()
	{
		return mStatusMediaIds;
	}

	/**
	 * Stores the given list reference as it is. No constructor sets this field, so it stays null
	 * until this is called.
	 */
	public void setStatusMediaIds(List<String> mMediatorMediaIds)
	{
		this.mStatusMediaIds = mMediatorMediaIds;
	}

	public User getUser()
	{
		return mUser;
	}

	public void setUser(User mUser)
	{
		this.mUser = mUser;
	}

	public JSONObject getEventData()
	{
		return mEventData;
	}

}
