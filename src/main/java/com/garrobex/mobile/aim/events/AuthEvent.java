/*
 * Reports an authentication outcome: the status triple goes to BaseEvent, and the token and
 * session key ride alongside. For a challenge, the event also carries the challenge context, URL
 * and info.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.AuthToken;

public class AuthEvent extends BaseEvent
{
	/**
	 * Neither constructor sets the type, so getType returns null until setType is called with one
	 * of these.
	 */
	public final static String LOGIN = "login";
	public final static String CHALLENGE = "challenge";
	public final static String ERROR = "error";
    public final static String LOGOUT = "logout";
	private AuthToken mToken;
	private String mChallengeUrl;
	private String mInfo;
	private String mSessionKey;
	private String mChallengeContext;

	public AuthEvent(int statusCode, String statusText, int statusDetailCode, AuthToken token, String authSessionKey, String context, String url, String info)
	{
		super(statusCode, statusText, statusDetailCode);
		mToken = token;
		// This is the "key" to then go log a user in.
		mSessionKey = authSessionKey;
		mChallengeContext = context;
		mChallengeUrl = url;
		mInfo = info;
	}
	
    /**
     * Short form for results without a challenge: context, URL and info stay null.
     */
    public AuthEvent(int statusCode, String statusText, int statusDetailCode, AuthToken token, String sessionKey)
    {
        super(statusCode, statusText, statusDetailCode);
        mToken = token;
        // This is the "key" to then go log a user in.
        mSessionKey = sessionKey;
    }

	public AuthToken getToken()
	{
		return mToken;
	}

	public String getSessionKey()
	{
		return mSessionKey;
	}

	public String getChallengeContext()
	{
		return mChallengeContext;
	}

	public String getChallengeUrl()
	{
		return mChallengeUrl;
	}

	public String getInfo()
	{
		return mInfo;
	}
}
