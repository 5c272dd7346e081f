/*
 * Sends a map of named integer preferences to the server in one GET request. run appends each
 * entry as name=value after the session id and format, and the response handling adds nothing
 * beyond the base class.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class SetPreference extends AsyncTransaction
{
	private static final String					SET_PREFERENCE_METHOD	= "preference/set";

	private HashMap<String, Integer>	mPrefsToReturn			= null;
	private Session								mSession					= Globals.getSession();

	public SetPreference(HashMap<String, Integer> prefsToReturn)
	{
		mPrefsToReturn = prefsToReturn;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
	{
		StringBuilder requestURLParams = new StringBuilder("aimsid=").append(mSession.getSessionId())
				.append("&f=json");

		if (mPrefsToReturn != null)
		{
			// Keys and values go into the query unencoded, in the map's iteration order; for
			// example, {sound=1} adds "&sound=1". A null map sends only the session id and format.
			for (String pref : mPrefsToReturn.keySet())
			{
				requestURLParams.append("&").append(pref).append("=").append(mPrefsToReturn.get(pref).toString());
			}
		}

		return executeGetRequest(Session.getBaseApiUrl() + SET_PREFERENCE_METHOD + "?" + requestURLParams.toString());
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException
	{
		super.processResponse(response);
	}

	@Override
	public void onResponseComplete(boolean isCancelled)
	{
		super.onResponseComplete(isCancelled);
	}
}
