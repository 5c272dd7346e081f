/*
 * Describes one session step such as starting, authenticating, ending or fetching events, with its
 * type and optional status values passed to BaseEvent. The User, fetch session id, fetch base URL,
 * time to next fetch and well-known URLs are mutable fields left null until their setters run, so
 * the code building the event must fill the ones its readers need.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.User;

import org.json.JSONObject;

/**
 * Session event
 *
 */
public class SessionEvent extends BaseEvent {

	public static final String SESSION_STARTING = "sessionStarting";
	public static final String SESSION_AUTHENTICATING = "sessionAuthenticating";
	public static final String SESSION_ENDING = "sessionEnding";
	public static final String STATE_CHANGED = "stateChanged";
	public static final String EVENTS_FETCHED = "eventsFetched";
	public static final String EVENTS_FETCHING = "eventsFetching";

	// Session response
	private User mUser;
	/**
	 * Session id used for fetching, paired with mFetchBaseUrl.
	 */
	private String mAimSid;// for fetch
	private String mFetchBaseUrl;// fetch
	/**
	 * Kept as a String rather than a number, so readers must parse it themselves.
	 */
	private String mTimeToNextFetch;
	private JSONObject mWellKnownUrls;
	
	public SessionEvent(String type) {
		super(type);
	}

	public SessionEvent(String type, int statusCode, String statusText, int statusDetailCode) {
		super(type, statusCode, statusText, statusDetailCode);
	}

	public void setFetchBaseUrl(String fetchBaseUrl){ 
		mFetchBaseUrl = fetchBaseUrl;	
	}

	/**
	 * @return the mTimeToNextFetch
	 */
	public String getTimeToNextFetch() {
		return mTimeToNextFetch;
	}
	/**
	 * @param timeToNextFetch the mTimeToNextFetch to set
	 */
	public void setTimeToNextFetch(String timeToNextFetch) {
		this.mTimeToNextFetch = timeToNextFetch;
	}	

	
	/**
	 * @return the mAimSid
	 */
	public String getAimSid() {
		return mAimSid;
	}

	/**
	 * @param aimSid the mAimSid to set
	 */
	public void setAimSid(String aimSid) {
		this.mAimSid = aimSid;
	}
	
	public String getFetchBaseUrl(){
		return mFetchBaseUrl;
	}

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public void setWellKnownUrls(JSONObject wellKnownUrls){
        mWellKnownUrls = wellKnownUrls;
    }

    public JSONObject getWellKnownUrls(){
        return mWellKnownUrls;
    }
}
