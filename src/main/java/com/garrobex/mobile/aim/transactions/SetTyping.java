package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Tells one target whether the user is typing. The response gets only the base class handling.
 */
public class SetTyping extends AsyncTransaction
{
	private static final String	SET_TYPING_METHOD	= "im/setTyping";
	private static final String	SET_TYPING_URL	= Session.getBaseApiUrl() + SET_TYPING_METHOD;

	private String							mTarget;
	private String							mTypingStatus;

	/**
	 ** Constructor for a Set Typing Status service request to default to "Typing"
	 ** 
	 ** @param targetAimId
	 ** Request's target
	 */
	public SetTyping(String targetAimId)
	{
		mTarget = targetAimId;
		mTypingStatus = "typing";
	}

	/**
	 ** Constructor for a Set Typing Status service to specify the state of the typing status
	 ** 
	 ** @param targetAimId
	 ** Request's target
	 ** 
	 ** @param typingStatus
	 ** Either "typing" or "typed"
	 */
	public SetTyping(String targetAimId, String typingStatus)
	{
		mTarget = targetAimId;
		// Anything other than exactly "typed", null included, falls back to "typing", so only
		// these two values ever reach the server.
		if ("typed".equals(typingStatus))
			mTypingStatus = "typed";
		else
			mTypingStatus = "typing";
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		// cookie
		String url1 = "aimsid=" + mSession.getSessionId();
		url1 += "&f=json";
		// target
		url1 += "&t=" + URLEncoder.encode(mTarget);
		// typing status
		url1 += "&typingStatus=" + mTypingStatus;

		return executeGetRequest(SET_TYPING_URL + "?" + url1);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException
	{
		super.processResponse(response);
	}
}
