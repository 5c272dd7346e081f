/*
 * Result of an authentication step, carrying status fields, an AuthToken and a session key; the
 * eight-argument constructor also stores challenge context, challenge URL and an info text.
 * Neither constructor sets a type, so getType returns null until setType is called, for example
 * with one of the ERROR, LOGOUT, LOGIN or CHALLENGE strings declared here.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.AuthToken;

public class AuthEvent extends BaseEvent {

    private String mChallengeUrl;
    private String mInfo;
    private String mSessionKey;
    private String mChallengeContext;	
    private AuthToken mToken;
    public static final String ERROR = "error";
    public static final String LOGOUT = "logout";
    public static final String LOGIN = "login";
    public static final String CHALLENGE = "challenge";
    
	public AuthEvent(int statusCode, String statusText, int statusDetailCode, AuthToken token, String authSessionKey, String context, String url, String info)
	{
		super(statusCode, statusText, statusDetailCode);
        mToken = token;
        mSessionKey = authSessionKey;
        mChallengeContext = context;
        mChallengeUrl = url;
        mInfo = info;
	}

	/**
	 * Leaves challenge context, challenge URL and info null.
	 */
	public AuthEvent(int statusCode, String statusText, int statusDetailCode, AuthToken token, String sessionKey)
	{
		super(statusCode, statusText, statusDetailCode);
        mToken = token;
        mSessionKey = sessionKey;
	}

	public AuthToken getToken() {
		return mToken;
	}

	public String getSessionKey() {
		return mSessionKey;
	}
	
	public String getChallengeContext() {
		return mChallengeContext;
	}

	public String getChallengeUrl() {
		return mChallengeUrl;
	}

	public String getInfo() {
		return mInfo;
	}  
}
