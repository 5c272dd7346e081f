/*
 * Describes one step of the session lifecycle (starting, ending, authenticating, a state change,
 * or fetching events) and carries the session values known at that point. These are the current
 * User, session id, fetch base URL, time to next fetch, well-known URLs, and the user's own info
 * as JSON. The constructors set only the type and the status, and every session value stays null
 * until its setter is called.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.User;

import org.json.JSONObject;

public class SessionEvent extends BaseEvent
{
	// Events
	public static final String				SESSION_STARTING					= "sessionStarting";
	public static final String				SESSION_ENDING						= "sessionEnding";
	public static final String				SESSION_AUTHENTICATING				= "sessionAuthenticating";
	public static final String				STATE_CHANGED						= "stateChanged";
	public static final String				EVENTS_FETCHING						= "eventsFetching";
	public static final String				EVENTS_FETCHED						= "eventsFetched";

	// current user
	private User							mUser;

	// Session informations are available through public access rather than through a model object
	private String							mAimSid;
	private String							mFetchBaseUrl;
	/**
	 * Held as text, so any reader that needs it as a number must parse it.
	 */
	private String							mTimeToNextFetch;

	private JSONObject						mWellKnownUrls;
	private JSONObject						mMyInfo;

	/**
	 * Leaves the status fields to the base class's single-argument constructor, and every session
	 * value is null.
	 */
	public SessionEvent(String inType)
	{
		super(inType);
	}

	public SessionEvent(String inType, int statusCode, String statusText, int statusDetailCode)
	{
		super(inType, statusCode, statusText, statusDetailCode);
	}

	/**
	 * The parameter named mHostURL is what getFetchBaseUrl later returns.
	 */
	public void setFetchBaseUrl(String mHostURL)
	{
		this.mFetchBaseUrl = mHostURL;
	}

	public String getTimeToNextFetch()
	{
		return mTimeToNextFetch;
	}

	public void setTimeToNextFetch(String mTimeToNextFetch)
	{
		this.mTimeToNextFetch = mTimeToNextFetch;
	}

	public String getAimSid()
	{
		return mAimSid;
	}

	public void setAimSid(String mAimSid)
	{
		this.mAimSid = mAimSid;
	}

	public String getFetchBaseUrl()
	{
		return mFetchBaseUrl;
	}

	public User getUser()
	{
		return mUser;
	}

	public void setUser(User user)
	{
		mUser = user;
	}

	public void setWellKnownUrls(JSONObject wellKnownUrls)
	{
		mWellKnownUrls = wellKnownUrls;
	}

	public JSONObject getWellKnownUrls()
	{
		return mWellKnownUrls;
	}

	public JSONObject getMyInfo()
	{
		return mMyInfo;
	}

	public void setMyInfo(JSONObject mMyInfo)
	{
		this.mMyInfo = mMyInfo;
	}

}
