/*
 * Sends changes to the user's allow, block and ignore lists, and optionally the privacy mode, in
 * one GET request, then announces the result as events. The constructor reads the PermitDenyEvent
 * once to learn whether a mode change and a block or an unblock were asked for. run turns each
 * list into a comma-separated query parameter through createParamString. onResponseComplete
 * dispatches the result events only when no error was recorded and the transaction was not
 * cancelled.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.events.PermitDenyEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SetPermitDeny extends AsyncTransaction
{
	private static final String	SET_PERMIT_DENY_METHOD		= "preference/setPermitDeny";
	private static final String	SET_PERMIT_DENY_URL			= Session.getBaseApiUrl() + SET_PERMIT_DENY_METHOD;

	private PermitDenyEvent		mPermitDenyEvent			= null;
	/**
	 * Set when the event carries a pdMode, so that a privacyUpdateResult event is also sent on
	 * success.
	 */
	private boolean				setting_preference			= false;
	private boolean				blocked						= false;
	private String				mUser						= null;

	public SetPermitDeny(PermitDenyEvent permitDenyEvent, String userid)
	{
		mPermitDenyEvent = permitDenyEvent;
		mUser = userid;

		if (mPermitDenyEvent.getPdMode() != null)
			setting_preference = true;
		// We use the same api to both block and unblock buddies, this
		// flag is used to determine which
		// was requested
		if (mPermitDenyEvent.getPdBlockRemove() != null)
		{
			// A block-remove list wins over a block list when both are present; with neither,
			// blocked stays false.
			blocked = false;
		}
		else if (mPermitDenyEvent.getPdBlock() != null)
		{
			blocked = true;
		}
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&k=");
		requestURLParams.append(Session.getDevID());

		requestURLParams.append(createParamString("pdAllow", mPermitDenyEvent.getPdAllow()));
		requestURLParams.append(createParamString("pdBlock", mPermitDenyEvent.getPdBlock()));
		requestURLParams.append(createParamString("pdIgnore", mPermitDenyEvent.getPdIgnore()));

		requestURLParams.append(createParamString("pdAllowRemove", mPermitDenyEvent.getPdAllowRemove()));
		requestURLParams.append(createParamString("pdBlockRemove", mPermitDenyEvent.getPdBlockRemove()));
		requestURLParams.append(createParamString("pdIgnoreRemove", mPermitDenyEvent.getPdIgnoreRemove()));

		String pdMode = mPermitDenyEvent.getPdMode();
		if (pdMode != null)
		{
			requestURLParams.append("&pdMode=" + pdMode);
		}

		return executeGetRequest(SET_PERMIT_DENY_URL + "?" + requestURLParams.toString());
	}

	/**
	 * Joins the URL-encoded values with commas and prefixes them with the key, so {"a","b"} under
	 * pdBlock gives "&pdBlock=a,b". A null or empty array, or a single empty value, yields an
	 * empty string, so the parameter is left out.
	 */
	private String createParamString(String key, String[] values)
	{
		StringBuffer result = new StringBuffer();

		if (values != null)
		{
			int len = values.length;
			for (int i = 0; i < len; i++)
			{
				if (i > 0)
					result.append(",");

				result.append(URLEncoder.encode(values[i]));
			}
		}

		if (result.length() > 0)
			result = new StringBuffer("&" + key + "=" + result.toString());

		return result.toString();
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException
	{
		super.processResponse(response);
		throwOnError();
	}

	@Override
	public void onResponseComplete(boolean isCancelled)
	{
		super.onResponseComplete(isCancelled);

		// If there wasn't an error then send a an
		// event
		if (mError == null && !isCancelled)
		{
			// If a PD mode was set, inform listeners
			// of its completion
			if (setting_preference)
			{
				PermitDenyEvent confirmation = new PermitDenyEvent("privacyUpdateResult", mUser);
				mEventManager.dispatchEvent(confirmation);
			}

			// Now dispatch our event based on whether
			// this was a Block or Unblock
			PermitDenyEvent event = null;
			// Requests that only allow, ignore or change the mode also end here with an unblock
			// result, since blocked defaults to false.
			if (blocked)
			{
				event = new PermitDenyEvent("buddyBlockedResult", mUser);
			}
			else
			{
				event = new PermitDenyEvent("buddyUnblockedResult", mUser);
			}
			mEventManager.dispatchEvent(event);
		}
	}
}
