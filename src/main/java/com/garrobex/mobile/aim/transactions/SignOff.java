/*
 * Ends a server session by sending a signed GET request for the given session id and key. It then
 * dispatches a signOff event with the status code, text and detail code. The event is marked
 * succeeded only when no error was recorded, and nothing is dispatched if the transaction was
 * cancelled.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.events.SignOffEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SignOff extends AsyncTransaction
{
	private static final String	SIGN_OFF_METHOD	= "aim/endSession";
	private static final String	SIGN_OFF_URL	= Session.getBaseApiUrl() + SIGN_OFF_METHOD;

	private String				mSessionId;
	private String				mSessionKey;

	public SignOff(String sessionId, String sessionKey)
	{
		mSessionId = sessionId;
		mSessionKey = sessionKey;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSessionId);
		requestURLParams.append("&f=json");

		// The query is passed through signRequest with the stored session key, and the string it
		// returns becomes the whole query, so the key must be set before run.
		String signedParams = signRequest("GET", SIGN_OFF_URL, requestURLParams.toString(), mSessionKey);

		return executeGetRequest(SIGN_OFF_URL + "?" + signedParams.toString());
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, NoSuchAlgorithmException, IOException, JSONException
	{
		super.processResponse(response);
	}

	@Override
	public void onResponseComplete(boolean isCancelled)
	{
		super.onResponseComplete(isCancelled);

		if (!isCancelled)
		{
			SignOffEvent mEvent = new SignOffEvent("signOff", mStatusCode, mStatusText, mStatusDetailCode);
			if (mEvent != null)
			{
				if (mError == null)
				{
					mEvent.setSucceeded(true);
				}

				mEventManager.dispatchEvent(mEvent);
			}
		}
	}

	public String getSessionId()
	{
		return mSessionId;
	}

	public void setSessionId(String sessionId)
	{
		mSessionId = sessionId;
	}
}
