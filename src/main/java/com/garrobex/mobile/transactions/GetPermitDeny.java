/*
 * Fetches the session's permit/deny settings from the preference/getPermitDeny API as JSON.
 * processResponse wraps the reply's data object in a PermitDenyEvent, and onResponseComplete
 * dispatches that event only when there was no error and the request was not cancelled.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.events.PermitDenyEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPermitDeny extends AsyncTransaction {

	private static final String GET_PERMIT_DENY_METHOD = "preference/getPermitDeny";

	/**
	 * Read from Globals when the transaction object is constructed.
	 */
	private Session mSession = Globals.getSession();
	
	private PermitDenyEvent mEvent;

	@Override
	public StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
		return getPermitDeny();

	}

	private StringBuffer getPermitDeny() throws MalformedURLException, IOException {

		String requestURLParams;
		requestURLParams = "aimsid=" + mSession.getSessionId();
		requestURLParams = requestURLParams + "&f=json";
		// Unlike GetBuddyList, the URL is rebuilt on every run from the current base API URL.
		String urlString = Session.getBaseApiUrl() + GET_PERMIT_DENY_METHOD + "?" + requestURLParams;
		StringBuffer xmlResponse = HttpRequest.sendGetRequest(urlString);

		return xmlResponse;

	}

	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {

		super.processResponse(response);

		// Without "data" in the reply, mEvent is left unset.
		if(mResponseObject.has("data")) {
			JSONObject dataObject = mResponseObject.getJSONObject("data");
			if(dataObject != null) {
				mEvent = new PermitDenyEvent(dataObject);
			}
		}
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);
		// There is no fallback event here, so an error or a cancel dispatches nothing.
		if(mError == null && !cancelled) {
			mEventManager.dispatchEvent(mEvent);
		}
	}

}
